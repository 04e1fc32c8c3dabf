/*
 * Shows a drill-down restaurant menu in a three-column grid, from departments to categories to
 * courses, for picking courses into a cart. MenuPresenter does the loading and calls back through
 * the MenuView methods. showDepartments, showCategories and showCourses refill the grid, and
 * updateNavigationView drives the breadcrumb TextViews at the top, which jump back to a higher
 * level when tapped. Cart state arrives as Intent extras through initCartValues and is applied on
 * the first pass of setUserVisibleHint that sees the fragment visible. createResultIntent reads
 * the cart back out of the presenter. Grid taps and action-dialog choices are routed to the
 * presenter, and cart totals go to the host activity through OnFragmentInteractionListener.
 */
package com.lorletor.waiter.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.db_models.InfoCourseCount;
import com.lorletor.waiter.presenter.MenuPresenter;
import com.lorletor.waiter.ui.adapter.MenuAdapter;
import com.lorletor.waiter.ui.dialog.ActionListDialog;
import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.ui_models.UIActionCourse;
import com.lorletor.waiter.ui_models.UICategory;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UICourseInCart;
import com.lorletor.waiter.ui_models.UIDepartment;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.Utils;
import com.lorletor.waiter.view_interactor.MenuView;
import com.lorletor.waiter.views.SpacesItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CourseMenuFragment extends BaseFragment implements MenuView, RecyclerViewItemClickListener, DialogCallback {
    private static final String TAG = "CourseMenuFragment";

    /**
     * Host activity, set in onAttach and cleared in onDetach; it receives the cart total from
     * updateCartView.
     */
    private OnFragmentInteractionListener mListener;
    private MenuAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView mMenuView;
    private TextView mDepartmentView;
    private TextView mCategoryView;
    private TextView mSubCategoryView;
    private TextView mSubSubCategoryView;
    /**
     * Built lazily by showActionSelectDialog and reused for later action lists; cleared on detach
     * so the next dialog is built with the current activity.
     */
    private ActionListDialog mActionListDialog;
    private MenuPresenter mPresenter;
    /**
     * Only ever set to false here, so the load branch in onActivityCreated stays closed and the
     * first load happens in setUserVisibleHint.
     */
    private boolean mShouldLoadAtOnce;
    /**
     * Becomes true after the first departments load; once true, becoming visible only refreshes
     * the last shown level instead of resetting the cart.
     */
    private boolean mIsDataLoaded;
    /**
     * Extras from the latest initCartValues call, kept until the fragment next becomes visible
     * before any load, then applied again and set to null.
     */
    private Intent mArgs;

    /**
     * Number of grid columns used by the GridLayoutManager in setAdapter.
     */
    private static final int COLUMN_COUNT = 3;

    public CourseMenuFragment() {
        // Required empty public constructor
    }

    public static CourseMenuFragment newInstance() {
        return new CourseMenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, with its presenter and flags, survives configuration changes while the
        // views are rebuilt, which is why setAdapter also checks whether the RecyclerView already
        // has an adapter.
        setRetainInstance(true);
        mShouldLoadAtOnce = false;
        mIsDataLoaded = false;
        mPresenter = new MenuPresenter(getRepositoryFactory(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogManager.print(TAG, "onCreateView");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_course_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogManager.print(TAG, "onViewCreated");
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mMenuView = view.findViewById(R.id.menuView);
        mDepartmentView = view.findViewById(R.id.departmentView);
        mCategoryView = view.findViewById(R.id.categoryView);
        mSubCategoryView = view.findViewById(R.id.subCategoryView);
        mSubSubCategoryView = view.findViewById(R.id.subSubCategoryView);

        // When the back menu item is clicked, reload the departments
        mMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.returnToDepartments(getWaiterId());
            }
        });

        // When the department item is clicked, reload the categories
        mDepartmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.returnToCategories();
            }
        });

        // When the category item is clicked, return to the top-level courses
        mCategoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.returnToTopCourses();
            }
        });

        // When the sub-category item is clicked, return to the sub-category
        mSubCategoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.returnToSubCategory();
            }
        });

        // When the sub-sub-category item is clicked, return to that level.
        mSubSubCategoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.returnToSubSubCategory();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogManager.print(TAG, "onActivityCreated");
        // Loads departments with an empty cart (null lists, not client bound), guarded by
        // mIsDataLoaded so it runs at most once per instance.
        if (mShouldLoadAtOnce && !mIsDataLoaded) {
            mPresenter.initCartValues(null, null,
                    null, false,
                    null);
            mPresenter.loadDepartments(getWaiterId());
            mIsDataLoaded = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.destroy();
        // Closes the action dialog if it is still on screen once the presenter has been torn down.
        dismissAnyOpenDialogs();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogManager.print(TAG, "onAttach");
        // The host activity must implement the listener; attaching to anything else fails fast
        // with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogManager.print(TAG, "onDetach");
        mListener = null;
        dismissAnyOpenDialogs();
        // Drops the dialog, which was built with the old activity, so a later action list creates
        // a fresh one.
        mActionListDialog = null;
    }

    @Override
    public void updateContent() {
        LogManager.print(TAG, "updateContent");
    }

    @Override
    public boolean shouldCreateFragment() {
        // True while any of these four views is unbound, i.e. before onViewCreated has run for the
        // current view.
        return mRecyclerView == null || mDepartmentView == null
                || mCategoryView == null || mSubCategoryView == null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogManager.print(TAG, "setUserVisibleHint");
        // The hint can arrive before the fragment is attached; in that case nothing is loaded and
        // the work waits for a later visible call.
        if (isVisibleToUser && getActivity() != null) {
            // Already loaded: ask the presenter to redraw whatever level was last shown rather
            // than reset the cart.
            if (mShouldLoadAtOnce || mIsDataLoaded) {
                mPresenter.updateLastShownView(getWaiterId());
                return;
            }

            String actionId = null;
            boolean isClientBound = false;
            ArrayList<String> ignoredActionIds = null;
            ArrayList<UICourseInCart> coursesInCart = null;
            ArrayList<UIActionCourse> actionCourses = null;
            // Extras saved by initCartValues are applied after a presenter reset so they replace
            // any cart state set earlier; without saved extras all values stay null and
            // isClientBound stays false.
            if (mArgs != null) {
                mPresenter.resetValues();
                actionId = mArgs.getStringExtra("action_id");
                isClientBound = mArgs.getBooleanExtra("is_client_bound", false);
                ignoredActionIds = mArgs.getStringArrayListExtra("ignored_action_ids");
                coursesInCart = mArgs.getParcelableArrayListExtra("cart_courses");
                actionCourses = mArgs.getParcelableArrayListExtra("action_courses");
            }
            mPresenter.loadDepartments(getWaiterId());
            mPresenter.initCartValues(coursesInCart, actionCourses,
                    actionId, isClientBound, ignoredActionIds);
            mIsDataLoaded = true;
            // Extras are consumed once; a later initCartValues call stores new ones.
            mArgs = null;
        }

    }

    @Override
    public void exitView(ArrayList<UICourseInCart> updatedCourseInCartList) {

    }

    @Override
    public void updateNavigationView(String title, int type) {
        LogManager.print(TAG, "updateNavigationView");
        handleNavigationView(title, type);
    }

    @Override
    public void showDepartments(ArrayList<UIDepartment> departments) {
        LogManager.print(TAG, "showDepartments");
        showLoading(false);
        // Only the departments list is non-null, and an empty count list is passed because
        // departments carry no course counts; showCategories does the same for categories.
        setAdapter(departments, null, null,
                null, new ArrayList<InfoCourseCount>());
    }

    @Override
    public void showCategories(ArrayList<UICategory> categories) {
        LogManager.print(TAG, "showCategories");
        showLoading(false);
        setAdapter(null, categories, null,
                null, new ArrayList<InfoCourseCount>());
    }

    @Override
    public void showCourses(ArrayList<UICourse> courses, HashMap<String, UICourseInCart> coursesInCart,
                            List<InfoCourseCount> countList) {
        LogManager.print(TAG, "showCourses");
        showLoading(false);
        // Course level: coursesInCart and countList let the adapter show what is already in the
        // cart next to each course.
        setAdapter(null, null, courses,
                coursesInCart, countList);
    }

    @Override
    public void showActivatedActions(ArrayList<UIAction> actionList) {
        LogManager.print(TAG, "showActivatedActions");
        showActionSelectDialog(actionList);
    }

    @Override
    public void showLoading(boolean loading) {

    }

    @Override
    public void updateCartView(float totalAmount) {
        if (mListener != null) {
            // Ignored while detached, since the listener is null between onDetach and the next
            // onAttach.
            mListener.onFragmentMenuUpdateCourse(totalAmount);
        }
    }

    @Override
    public void showError(int errorCode) {

    }

    /**
     * Exactly one of departments, categories or courses is expected to be non-null per call; the
     * adapter decides what to draw from which list it gets.
     */
    public void setAdapter(ArrayList<UIDepartment> departments, ArrayList<UICategory> categories,
                           ArrayList<UICourse> courses, HashMap<String, UICourseInCart> coursesInCart,
                           List<InfoCourseCount> countList) {

        // Layout manager, decoration and adapter are set up only once per view. Adding the
        // decoration again would stack the spacing on every refresh.
        if (mAdapter == null || mRecyclerView.getAdapter() == null) {
            mAdapter = new MenuAdapter(this);
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), COLUMN_COUNT));
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.addItemDecoration(
                    new SpacesItemDecoration(Utils.dpToPx(1)));
            mRecyclerView.setAdapter(mAdapter);
        }
        // The RecyclerView is passed along so the adapter can work on it during the refresh.
        mAdapter.updateContent(mRecyclerView, departments, categories,
                courses, coursesInCart, countList);
    }

    private void showActionSelectDialog(ArrayList<UIAction> actionList) {
        if (mActionListDialog == null) {
            mActionListDialog = new ActionListDialog(getActivity(), this);
        }

        // Values are set before show so a reused dialog lists the new actions rather than the
        // previous ones.
        mActionListDialog.setValues(actionList);
        mActionListDialog.show();
    }

    /**
     * type is the navigation depth: 0 hides every breadcrumb, and 1 to 4 show the view for that
     * level with title while hiding only the deeper ones, leaving shallower ones as they were. For
     * example, type 3 with "Soups" hides the sub-sub-category view and shows "Soups" in the
     * sub-category view, while the department and category views keep their state.
     */
    private void handleNavigationView(String title, int type) {
        if (type == 0) {
            // Hide all top navigation views
            // i.e. When returning to the departments
            mDepartmentView.setVisibility(View.GONE);
            mCategoryView.setVisibility(View.GONE);
            mSubCategoryView.setVisibility(View.GONE);
            mSubSubCategoryView.setVisibility(View.GONE);
        }

        if (type == 1) {
            // Show the department (and hide all other views).
            mCategoryView.setVisibility(View.GONE);
            mSubCategoryView.setVisibility(View.GONE);
            mSubSubCategoryView.setVisibility(View.GONE);
            mDepartmentView.setVisibility(View.VISIBLE);
            mDepartmentView.setText(title);
        } else if (type == 2) {
            // Show the category (and hide all other level views).
            mSubCategoryView.setVisibility(View.GONE);
            mSubSubCategoryView.setVisibility(View.GONE);
            mCategoryView.setText(title);
            mCategoryView.setVisibility(View.VISIBLE);
        } else if (type == 3) {
            // Show the sub-category (and hide the sub-sub-category views).
            mSubSubCategoryView.setVisibility(View.GONE);
            mSubCategoryView.setText(title);
            mSubCategoryView.setVisibility(View.VISIBLE);
        } else if (type == 4) {
            // Show the sub-sub-category
            mSubSubCategoryView.setText(title);
            mSubSubCategoryView.setVisibility(View.VISIBLE);
        }
    }

    private void dismissAnyOpenDialogs() {
        if (mActionListDialog != null && mActionListDialog.isShowing()) {
            mActionListDialog.dismiss();
        }
    }

    public void initCartValues(Intent args) {
        // Skip when the fragment is not attached to an activity yet
        if (getActivity() == null) {
            return;
        }
        // Clears earlier presenter state so values from a previous order do not mix with these
        // extras; args must be non-null.
        mPresenter.resetValues();

        String actionId = args.getStringExtra("action_id");
        boolean isClientBound = args.getBooleanExtra("is_client_bound", false);
        ArrayList<String> ignoredActionIds = args.getStringArrayListExtra("ignored_action_ids");
        ArrayList<UICourseInCart> coursesInCart = args.getParcelableArrayListExtra("cart_courses");
        ArrayList<UIActionCourse> actionCourses = args.getParcelableArrayListExtra("action_courses");

        mPresenter.initCartValues(coursesInCart, actionCourses,
                actionId, isClientBound, ignoredActionIds);
        // Kept so setUserVisibleHint can reset and apply the same extras again together with the
        // first departments load.
        mArgs = args;
    }

    /**
     * Returns null when detached, and also when both the cart and the action-course list are
     * empty, so callers get an Intent only when there is something to hand back.
     */
    public Intent createResultIntent() {
        if (getActivity() == null) {
            return null;
        }

        UIAction action = mPresenter.getSelectedAction();
        ArrayList<UICourseInCart> coursesInCart = mPresenter.getCoursesFromCart();
        ArrayList<UIActionCourse> actionCourses = mPresenter.getActionCourses();
        ArrayList<String> ignoredActionIds = mPresenter.getIgnoredActionId();

        Intent intent = null;
        if (coursesInCart.size() != 0 || actionCourses.size() != 0) {
            intent = new Intent();
            // With no selected action, action_id is stored as null.
            intent.putExtra("action_id", action != null ? action.id : null);
            intent.putExtra("cart_courses", coursesInCart);
            intent.putExtra("action_courses", actionCourses);
            intent.putExtra("ignored_action_ids", ignoredActionIds);
        }

        return intent;
    }

    @Override
    public void onRecyclerViewItemClick(View view, int position, int parentType, Bundle arg) {
        // parentType: 1 = department, 2 = category, 3 = course level
        if (parentType == 1) {
            // Department tapped: its id loads that department's categories.
            mPresenter.loadCategories(arg.getString("id"));
        } else if (parentType == 2) {
            // Category tapped: loads its courses plus any child categories, which come back as
            // items at parentType 3.
            mPresenter.loadCoursesAndChildCategories(arg.getString("id"));
        } else if (parentType == 3) {
            // If the item clicked is a category, then change the view
            // according to user selection.
            boolean isCategory = arg.getBoolean("is_category", false);
            if (isCategory) {
                mPresenter.loadCoursesAndChildCategories(arg.getString("id"));
            } else {
                // A course is added by its position in the current list, not by id.
                mPresenter.addCourseToCart(position);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentMenuUpdateCourse(float totalAmount);
    }

    @Override
    public void onDialogCallback(int callbackId, Bundle values) {
        LogManager.print(TAG, "onDialogCallback => " + callbackId);

        // Action selected in the action list dialog
        if (callbackId == RequestCodes.ACTION_LIST_DIALOG) {
            String actionId = values.getString("action_id");
            ArrayList<String> ignoredActionIds = values.getStringArrayList("ignored_action_ids");
            mPresenter.handleActionSelection(actionId, ignoredActionIds);
        }
    }
}
