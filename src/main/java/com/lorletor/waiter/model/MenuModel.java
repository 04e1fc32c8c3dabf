/*
 * Loads the three menu levels from the local database: the departments of a restaurant, the top
 * categories of a department, and the courses with inner categories of a category. Each method
 * runs synchronously on the caller's thread and calls onStart, then onSuccess with a UIMenuHolder
 * whose flag names the level. Every holder also carries the full course count list from
 * loadCourseCounts.
 */
package com.lorletor.waiter.model;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.db_models.InfoCourseCount;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UICategory;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UIDepartment;
import com.lorletor.waiter.ui_models.UIMenuHolder;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.SortManager;

import java.util.ArrayList;

public class MenuModel extends BaseModel {

    private static final String TAG = "MenuModel";

    public MenuModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);

        LogManager.print(TAG, "new instance");
    }


    /**
     * Departments are sorted through SortManager before they are returned; returnAsResult is never
     * read here and is only passed back on the holder.
     */
    public void loadDepartmentsAndCourseCounts(String restaurantId, boolean returnAsResult, AsyncCallback<UIMenuHolder> callback) {

        callback.onStart();

        ArrayList<UIDepartment> departments = SortManager.sortDepartments(mRepositoryFactory.getDbManager().loadDepartments(restaurantId), 0);
        // Course counts are loaded without any restaurant or parent filter, so every level
        // receives the same whole list.
        ArrayList<InfoCourseCount> courseCounts = mRepositoryFactory.getDbManager().loadCourseCounts();

        UIMenuHolder data = new UIMenuHolder();

        data.isDepartment = true;
        data.departments = departments;
        data.courseCounts = courseCounts;

        data.returnAsResult = returnAsResult;

        callback.onSuccess(data);
    }


    public void loadTopCategories(String departmentId, boolean returnAsResult, AsyncCallback<UIMenuHolder> callback) {

        callback.onStart();

        ArrayList<UICategory> categories = mRepositoryFactory.getDbManager().loadCategories(departmentId);
        ArrayList<InfoCourseCount> courseCounts = mRepositoryFactory.getDbManager().loadCourseCounts();

        UIMenuHolder data = new UIMenuHolder();
        data.isCategory = true;
        data.categories = categories;
        // parentId carries the departmentId that the categories were loaded for.
        data.parentId = departmentId;
        data.courseCounts = courseCounts;

        data.returnAsResult = returnAsResult;

        callback.onSuccess(data);
    }


    /**
     * Courses and the inner categories of categoryId come back in one list, exactly as
     * loadCoursesAndInnerCategories returns them.
     */
    public void loadCoursesAndChildCategories(String categoryId, boolean returnAsResult, AsyncCallback<UIMenuHolder> callback) {

        callback.onStart();

        ArrayList<UICourse> courses = mRepositoryFactory.getDbManager().loadCoursesAndInnerCategories(categoryId);
        ArrayList<InfoCourseCount> courseCounts = mRepositoryFactory.getDbManager().loadCourseCounts();

        UIMenuHolder data = new UIMenuHolder();
        data.isCourse = true;
        data.courses = courses;
        data.courseCounts = courseCounts;
        data.parentId = categoryId;

        data.returnAsResult = returnAsResult;

        callback.onSuccess(data);
    }

}
