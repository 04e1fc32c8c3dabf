/*
 * Parcelable course granted by an action, with its own percentage discount applied to courseSale.
 * Two instances count as equal by course id and action id alone. writeToParcel and the Parcel
 * constructor move the six fields in one fixed order.
 */
package com.lorletor.waiter.ui_models;

import android.os.Parcel;
import android.os.Parcelable;

public class UIActionCourse implements Parcelable {

    public UICourse course;
    public String actionId;
    public float count;
    public String type;
    public int discount;
    public double courseSale;

    public double getCourseSale() {
        // Takes discount percent off courseSale in double arithmetic: courseSale 200, discount 15
        // gives 200 - 200*15/100 = 170. A zero discount returns courseSale unchanged.
        return discount != 0 ? courseSale - courseSale * discount / 100 : courseSale;
    }

    /**
     * Count, type, discount and price are ignored. Both sides need a non-null course, course id
     * and actionId, or equals throws NullPointerException.
     */
    public boolean isEqual(UIActionCourse comparable) {
        if (!course.id.equals(comparable.course.id)) return false;
        if (!actionId.equals(comparable.actionId))return false;

        return true;
    }

    public UIActionCourse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in the Parcel constructor; changing one side alone
        // shifts every later field.
        dest.writeParcelable(this.course, flags);
        dest.writeString(this.actionId);
        dest.writeFloat(this.count);
        dest.writeString(this.type);
        dest.writeInt(this.discount);
        dest.writeDouble(this.courseSale);
    }

    protected UIActionCourse(Parcel in) {
        // UICourse's class loader is passed so the nested parcelable can be rebuilt.
        this.course = in.readParcelable(UICourse.class.getClassLoader());
        this.actionId = in.readString();
        this.count = in.readFloat();
        this.type = in.readString();
        this.discount = in.readInt();
        this.courseSale = in.readDouble();
    }

    public static final Parcelable.Creator<UIActionCourse> CREATOR = new Parcelable.Creator<UIActionCourse>() {
        @Override
        public UIActionCourse createFromParcel(Parcel source) {
            return new UIActionCourse(source);
        }

        @Override
        public UIActionCourse[] newArray(int size) {
            return new UIActionCourse[size];
        }
    };
}
