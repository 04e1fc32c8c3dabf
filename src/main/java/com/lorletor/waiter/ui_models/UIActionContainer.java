/*
 * Groups what one action produced: its event type, a percent rule, the courses it adds, the cart
 * lines involved, a bonus count and a marketing id.
 */
package com.lorletor.waiter.ui_models;

import java.util.ArrayList;

public class UIActionContainer {

    public int eventType;
    public UIActionPercent percent;
    public ArrayList<UIActionCourse> coursesInAction;
    public ArrayList<UICourseInCart> courseInCarts;
    public int bonusCount;
    public String marketingId;
}
