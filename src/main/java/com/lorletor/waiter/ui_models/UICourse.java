/*
 * Parcelable menu course with price, sale price, tax, remaining count, category, department,
 * marketing id and colors. Flags mark category entries, piece items and exceptions. writeToParcel
 * and the protected constructor exchange fields in one fixed order unrelated to declaration order.
 */
package com.lorletor.waiter.ui_models;

import android.os.Parcel;
import android.os.Parcelable;

public class UICourse implements Parcelable {

    public boolean isException; // наценка и комиссия отменена, если да то равна 0, если нет то не 0
    public boolean isCategory;
    public boolean isPiece;

    public String id;
    public String title;
    public String departmentId; // отдел
    public String categoryId; // категория
    public String marketingId;

    public int textColor;
    public int buttonColor;

    public int tax;
    /**
     * Float, so fractional quantities can be held.
     */
    public float countLeft;

    public double coursePrice; // цена / стоимость

    public double courseSale;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is id, title, courseSale, coursePrice, tax, categoryId, three flags as bytes,
        // countLeft, marketingId, departmentId, textColor, buttonColor. The two doubles and the
        // flag bytes sit next to each other, so swapping one side alone goes unnoticed by type
        // checks and silently mixes values.
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeDouble(this.courseSale);
        dest.writeDouble(this.coursePrice);
        dest.writeInt(this.tax);
        dest.writeString(this.categoryId);
        // Each flag is written as byte 1 or 0 and read back as true when non-zero.
        dest.writeByte(isException ? (byte) 1 : (byte) 0);
        dest.writeByte(isPiece ? (byte) 1 : (byte) 0);
        dest.writeByte(isCategory ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.countLeft);
        dest.writeString(this.marketingId);
        dest.writeString(this.departmentId);
        dest.writeInt(this.textColor);
        dest.writeInt(this.buttonColor);
    }

    public UICourse() {
    }

    /**
     * Reads must follow the write order in writeToParcel exactly.
     */
    protected UICourse(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.courseSale = in.readDouble();
        this.coursePrice = in.readDouble();
        this.tax = in.readInt();
        this.categoryId = in.readString();
        this.isException = in.readByte() != 0;
        this.isPiece = in.readByte() != 0;
        this.isCategory = in.readByte() != 0;
        this.countLeft = in.readFloat();
        this.marketingId = in.readString();
        this.departmentId = in.readString();
        this.textColor = in.readInt();
        this.buttonColor = in.readInt();
    }

    /**
     * CREATOR is what readParcelable in the cart and action models uses to rebuild a course.
     */
    public static final Parcelable.Creator<UICourse> CREATOR = new Parcelable.Creator<UICourse>() {
        @Override
        public UICourse createFromParcel(Parcel source) {
            return new UICourse(source);
        }

        @Override
        public UICourse[] newArray(int size) {
            return new UICourse[size];
        }
    };
}
