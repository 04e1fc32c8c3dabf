/*
 * Parcelable menu category with id, title, department id and text and button colors. Fields are
 * written and read in one order, with departmentId ahead of title.
 */
package com.lorletor.waiter.ui_models;

import android.os.Parcel;
import android.os.Parcelable;

public class UICategory implements Parcelable {

    public String id;
    public String title;
    public String departmentId; // отдел

    public int textColor;
    public int buttonColor;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        // departmentId precedes title here and in the constructor; swapping only one side would
        // put the department id into title.
        dest.writeString(this.departmentId);
        dest.writeString(this.title);
        dest.writeInt(this.textColor);
        dest.writeInt(this.buttonColor);
    }

    public UICategory() {
    }

    protected UICategory(Parcel in) {
        this.id = in.readString();
        this.departmentId = in.readString();
        this.title = in.readString();
        this.textColor = in.readInt();
        this.buttonColor = in.readInt();
    }

    /**
     * CREATOR rebuilds a category through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<UICategory> CREATOR = new Parcelable.Creator<UICategory>() {
        @Override
        public UICategory createFromParcel(Parcel source) {
            return new UICategory(source);
        }

        @Override
        public UICategory[] newArray(int size) {
            return new UICategory[size];
        }
    };
}
