/*
 * Table image placed on a hall plan, with its status, service percent, deposit, minimum time and
 * per-minute price. isSelected hit-tests a touch point against the image after the caller's scale
 * and offset are applied. The constructor takes number, bitmap and position before the table data.
 */
package com.lorletor.waiter.ui_models;

import android.graphics.Bitmap;

public class UIBitmap {

    private String id;
    private String number;
    private int tableStatus;
    private int servicePercent;
    private double deposit;
    private int minTime;
    private double priceForMinute;

    /**
     * Plan coordinates before scaling; isSelected multiplies them by changeX and changeY.
     */
    private float x;
    private float y;
    private Bitmap bitmap;

    public UIBitmap(String id, String number, Bitmap bitmap, float x, float y, int tableStatus,
                    int servicePercent, double deposit, int minTime, double priceForMinute) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.number = number;
        this.bitmap = bitmap;
        this.tableStatus = tableStatus;
        this.servicePercent = servicePercent;
        this.deposit = deposit;
        this.minTime = minTime;
        this.priceForMinute = priceForMinute;
    }

    /**
     * The rectangle starts at changeX*x+offsetX and is bitmap width*changeX wide, with the same
     * rule vertically; edges are inclusive. For x=10, changeX=2, offsetX=5 and width 40 the
     * horizontal span is 25 to 105. bitmap must be non-null.
     */
    public boolean isSelected(float xPosition, float yPosition, float offsetX, float offsetY, float changeX, float changeY) {
        return xPosition >= changeX * x + offsetX
                && yPosition >= changeY * y + offsetY
                && xPosition <= changeX * x + offsetX + bitmap.getWidth() * changeX
                && yPosition <= changeY * y + offsetY + bitmap.getHeight() * changeY;
    }

    public String getId() {
        return id;
    }

    public int getStatus() {
        return tableStatus;
    }

    public int getServicePercent() {
        return servicePercent;
    }

    public double getDeposit() {
        return deposit;
    }

    public int getMinimumTime() {
        return minTime;
    }

    public double getPriceForMinute() {
        return priceForMinute;
    }

    public void setServicePercent(int servicePercent) {
        this.servicePercent = servicePercent;
    }

    public void setStatus(int status) {
        this.tableStatus = status;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns number; this field acts as the name through getName and setName.
     */
    public String getName() {
        return number;
    }

    public void setName(String name) {
        this.number = name;
    }
}
