/*
 * Parcelable client card: code, number, restaurant, validity, holder name, discount, accumulation
 * account and deposit with its flag. writeToParcel and the protected constructor move fields in
 * one fixed sequence that differs from declaration order.
 */
package com.lorletor.waiter.ui_models;

import android.os.Parcel;
import android.os.Parcelable;

public class UICard implements Parcelable {

    public String id;
    public String clientId;
    public String cardCode;
    public String cardNumber;
    public String restaurantId;
    public String restaurantTitle;
    public String validTo;
    public String clientFullName;

    public boolean isDeposit;

    public int discount;
    public int accumulationAccount;

    public double deposit;

    public UICard() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Sequence is id, clientId, cardCode, cardNumber, discount, accumulationAccount, validTo,
        // restaurantId, restaurantTitle, clientFullName, deposit, isDeposit. The constructor reads
        // it the same way, so reordering one side alone corrupts every following field.
        dest.writeString(this.id);
        dest.writeString(this.clientId);
        dest.writeString(this.cardCode);
        dest.writeString(this.cardNumber);
        dest.writeInt(this.discount);
        dest.writeInt(this.accumulationAccount);
        dest.writeString(this.validTo);
        dest.writeString(this.restaurantId);
        dest.writeString(this.restaurantTitle);
        dest.writeString(this.clientFullName);
        dest.writeDouble(this.deposit);
        // The boolean goes out as byte 1 or 0 and comes back as true for any non-zero byte.
        dest.writeByte(isDeposit ? (byte) 1 : (byte) 0);
    }

    protected UICard(Parcel in) {
        this.id = in.readString();
        this.clientId = in.readString();
        this.cardCode = in.readString();
        this.cardNumber = in.readString();
        this.discount = in.readInt();
        this.accumulationAccount = in.readInt();
        this.validTo = in.readString();
        this.restaurantId = in.readString();
        this.restaurantTitle = in.readString();
        this.clientFullName = in.readString();
        this.deposit = in.readDouble();
        isDeposit = in.readByte() != 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild cards and arrays of cards.
     */
    public static final Parcelable.Creator<UICard> CREATOR = new Parcelable.Creator<UICard>() {
        @Override
        public UICard createFromParcel(Parcel source) {
            return new UICard(source);
        }

        @Override
        public UICard[] newArray(int size) {
            return new UICard[size];
        }
    };
}
