/*
 * A parcelable value holding an id, a title and an active flag, so it can travel between Android
 * components inside a Parcel.
 */
package com.lorletor.waiter.ui_models;

import android.os.Parcel;
import android.os.Parcelable;

public class UIModifier implements Parcelable {
    public String id;
    public String title;
    public boolean isActive;

    public UIModifier() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        // The boolean goes out as one byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte(this.isActive ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later field.
     */
    protected UIModifier(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.isActive = in.readByte() != 0;
    }

    /**
     * Android looks up this static field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<UIModifier> CREATOR = new Parcelable.Creator<UIModifier>() {
        @Override
        public UIModifier createFromParcel(Parcel source) {
            return new UIModifier(source);
        }

        @Override
        public UIModifier[] newArray(int size) {
            return new UIModifier[size];
        }
    };
}
