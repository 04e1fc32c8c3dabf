/*
 * Links one modifier, by modifierId and title, to a bill course through billCourseId.
 */
package com.lorletor.waiter.ui_models;

public class UIBillCourseModifier {

    public String id;
    public String modifierId;
    public String billCourseId;
    public String title;
}
