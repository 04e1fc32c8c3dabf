/*
 * Cart line: one course, a count, a condition flag and its modifiers. Helpers list modifier ids,
 * sort them, join titles, merge new modifiers without duplicate ids and compare lines. Parceling
 * writes the course, flag, count and modifiers as a typed list.
 */
package com.lorletor.waiter.ui_models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;

public class UICourseInCart implements Parcelable {

    public UICourse course;
    /**
     * Starts empty, but setModifiers can replace it with the caller's list and parceling can
     * replace it with null, which is why the helpers check for null.
     */
    public ArrayList<UIModifier> modifiers = new ArrayList<UIModifier>();

    public float count;
    public boolean isCondition;

    public UICourseInCart() {
    }

    /**
     * A null list gives a new empty list; otherwise ids come in modifier order.
     */
    public ArrayList<String> getModifierIds() {
        if(modifiers == null) return new ArrayList<String>();

        ArrayList<String> ids = new ArrayList<String>(modifiers.size());
        for (UIModifier modifier : modifiers) {
            ids.add(modifier.id);
        }

        return ids;
    }

    /**
     * A single modifier is appended alone; several are joined with ", ", so titles A, B, C give
     * "A, B, C". An empty or null list gives "". trim removes surrounding whitespace only.
     */
    public String concatenateModifierTitles() {
        if (modifiers == null) return "";

        StringBuilder builder = new StringBuilder();
        if (modifiers.size() == 1) {
            builder.append(modifiers.get(0).title);
        } else {
            for (int i = 0; i < modifiers.size(); i++) {
                builder.append(modifiers.get(i).title);
                if (i != modifiers.size() - 1) builder.append(", ");
            }
        }

        return builder.toString().trim();
    }

    /**
     * Sorts in natural String order. getModifierIds builds a new list, so modifiers keeps its
     * order.
     */
    public ArrayList<String> getSortedModifiersIds() {
        ArrayList<String> modifierIds = getModifierIds();
        if (modifierIds == null) return new ArrayList<String>();
        Collections.sort(modifierIds);
        return modifierIds;
    }

    /**
     * When the current list is null or empty, the caller's list object itself is adopted, not
     * copied, so later changes to either show in both. Otherwise each incoming modifier is
     * appended only if no existing id matches: current [a,b] plus [b,c] gives [a,b,c]. The
     * incoming list must be non-null when the current one has entries.
     */
    public void setModifiers(ArrayList<UIModifier> modifiers) {
        if (this.modifiers == null || this.modifiers.size() == 0) {
            this.modifiers = modifiers;
        } else {
            for (int i = 0; i < modifiers.size(); i++) {
                UIModifier modifier = modifiers.get(i);
                boolean isExist = false;
                for (int j = 0; j < this.modifiers.size(); j++) {
                    if (this.modifiers.get(j).id.equals(modifier.id)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) this.modifiers.add(modifier);
            }
        }
    }

    /**
     * Requires the same course id, and that both lines have modifiers or both have none. The ids
     * are not compared, so a line with [a] equals one with [b]; count and isCondition are ignored.
     */
    public boolean isEqual(UICourseInCart comparable) {
        if (!course.id.equals(comparable.course.id)) return false;

        if (getSortedModifiersIds().isEmpty() && !comparable.getSortedModifiersIds().isEmpty()) return false;
        if (!getSortedModifiersIds().isEmpty() && comparable.getSortedModifiersIds().isEmpty()) return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.course, flags);
        dest.writeByte(isCondition ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.count);
        // Android's Parcel writes a null list as a marker, and createTypedArrayList then returns
        // null.
        dest.writeTypedList(modifiers);
    }

    protected UICourseInCart(Parcel in) {
        this.course = in.readParcelable(UICourse.class.getClassLoader());
        this.isCondition = in.readByte() != 0;
        this.count = in.readFloat();
        // UIModifier.CREATOR rebuilds each modifier in written order.
        this.modifiers = in.createTypedArrayList(UIModifier.CREATOR);
    }

    public static final Parcelable.Creator<UICourseInCart> CREATOR = new Parcelable.Creator<UICourseInCart>() {
        @Override
        public UICourseInCart createFromParcel(Parcel source) {
            return new UICourseInCart(source);
        }

        @Override
        public UICourseInCart[] newArray(int size) {
            return new UICourseInCart[size];
        }
    };
}
