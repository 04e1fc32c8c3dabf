/*
 * Sorts UI model lists in place by a text key and returns the same list. The title and name sorts
 * use ASC for ascending and treat any other value as descending; the entrance sorts put items
 * whose lowercased key starts with a search word first. Collections.sort is stable, so equal keys
 * keep their relative order, and a null key in any compared item throws NullPointerException.
 */
package com.lorletor.waiter.utils;

import com.lorletor.waiter.ui_models.UICategory;
import com.lorletor.waiter.ui_models.UIClient;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UIDepartment;
import com.lorletor.waiter.ui_models.UIHall;
import com.lorletor.waiter.ui_models.UIModifier;
import com.lorletor.waiter.ui_models.UIUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortManager {
    /**
     * Only ASC is tested; DESC and any other int both give descending order.
     */
    public final static int ASC = 0;
    public final static int DESC = 1;

    public static ArrayList<UIDepartment> sortDepartments(ArrayList<UIDepartment> departmentList, final int sortType) {
        Collections.sort(departmentList, new Comparator<UIDepartment>() {
            @Override
            public int compare(final UIDepartment object1, final UIDepartment object2) {
                // Ascending compares case-insensitively, so "apple" precedes "Banana"; descending
                // swaps the operands rather than negating the result.
                if (sortType == ASC)
                    return object1.title.compareToIgnoreCase(object2.title);
                else
                    return object2.title.compareToIgnoreCase(object1.title);
            }
        });
        return departmentList;
    }

    public static ArrayList<UICategory> sortCategories(ArrayList<UICategory> categoryList, final int sortType) {
        Collections.sort(categoryList, new Comparator<UICategory>() {
            @Override
            public int compare(final UICategory object1, final UICategory object2) {
                // Same title rule as departments, applied to categories.
                if (sortType == ASC)
                    return object1.title.compareToIgnoreCase(object2.title);
                else
                    return object2.title.compareToIgnoreCase(object1.title);
            }
        });
        return categoryList;
    }

    public static ArrayList<UICourse> sortCourses(ArrayList<UICourse> courseList, final int sortType) {
        Collections.sort(courseList, new Comparator<UICourse>() {
            @Override
            public int compare(final UICourse object1, final UICourse object2) {
                // Same title rule, applied to courses.
                if (sortType == ASC)
                    return object1.title.compareToIgnoreCase(object2.title);
                else
                    return object2.title.compareToIgnoreCase(object1.title);
            }
        });
        return courseList;
    }

    public static ArrayList<UIUser> sortUsers(ArrayList<UIUser> userList, final int sortType) {
        Collections.sort(userList, new Comparator<UIUser>() {
            @Override
            public int compare(final UIUser object1, final UIUser object2) {
                // Users are keyed on name instead of title, with the same ASC or descending rule.
                if (sortType == ASC)
                    return object1.name.compareToIgnoreCase(object2.name);
                else
                    return object2.name.compareToIgnoreCase(object1.name);
            }
        });
        return userList;
    }

    public static ArrayList<UIClient> sortClients(ArrayList<UIClient> clientList, final int sortType) {
        return clientList;
    }

    public static ArrayList<UIHall> sortHalls(ArrayList<UIHall> hallList, final int sortType) {
        Collections.sort(hallList, new Comparator<UIHall>() {
            @Override
            public int compare(final UIHall object1, final UIHall object2) {
                // Halls follow the same title rule.
                if (sortType == ASC)
                    return object1.title.compareToIgnoreCase(object2.title);
                else
                    return object2.title.compareToIgnoreCase(object1.title);
            }
        });
        return hallList;
    }

    public static ArrayList<UIModifier> sortModifiers(ArrayList<UIModifier> modifierList, final int sortType) {
        Collections.sort(modifierList, new Comparator<UIModifier>() {
            @Override
            public int compare(final UIModifier object1, final UIModifier object2) {
                // Modifiers follow the same title rule.
                if (sortType == ASC)
                    return object1.title.compareToIgnoreCase(object2.title);
                else
                    return object2.title.compareToIgnoreCase(object1.title);
            }
        });
        return modifierList;
    }

    /**
     * Titles starting with the search word come first, ordered among themselves, then the rest
     * case-insensitively. With "pi", [Salad, Pizza, Pie] becomes [Pie, Pizza, Salad], since "pie"
     * precedes "pizza" and Salad does not match. An empty search word matches every title, giving
     * a plain alphabetical sort.
     */
    public static ArrayList<UICourse> sortCoursesByEntrance(ArrayList<UICourse> courseList, final String searchWord) {
        Collections.sort(courseList, new Comparator<UICourse>() {
            @Override
            public int compare(final UICourse object1, final UICourse object2) {
                String word = searchWord.toLowerCase();
                String o1 = object1.title.toLowerCase();
                String o2 = object2.title.toLowerCase();

                // Two matches compare by compareTo on the lowercased copies; two non-matches fall
                // back to compareToIgnoreCase on the original titles.
                if (o1.startsWith(word) && o2.startsWith(word)) {
                    return o1.compareTo(o2);
                } else if (o1.startsWith(word)) {
                    return -1;
                } else if (o2.startsWith(word)) {
                    return 1;
                } else {
                    return object1.title.compareToIgnoreCase(object2.title);
                }
            }
        });
        return courseList;
    }

    /**
     * Same prefix-first order keyed on fullName as a whole, not per word. With "green",
     * [Evergreen, Greenhouse, Green Hall] becomes [Green Hall, Greenhouse, Evergreen], because a
     * space sorts before "h" and Evergreen does not start with the word.
     */
    public static ArrayList<UIClient> sortClientsByEntrance(ArrayList<UIClient> clientList, final String searchWord) {
        Collections.sort(clientList, new Comparator<UIClient>() {
            @Override
            public int compare(final UIClient object1, final UIClient object2) {
                String word = searchWord.toLowerCase();
                String o1 = object1.fullName.toLowerCase();
                String o2 = object2.fullName.toLowerCase();

                if (o1.startsWith(word) && o2.startsWith(word)) {
                    return o1.compareTo(o2);
                } else if (o1.startsWith(word)) {
                    return -1;
                } else if (o2.startsWith(word)) {
                    return 1;
                } else {
                    return object1.fullName.compareToIgnoreCase(object2.fullName);
                }
            }
        });
        return clientList;
    }
}
