/*
 * Drives a menu screen that moves from departments to categories to courses and keeps the cart a
 * waiter is building. Loads go through MenuModel with an AsyncCallback, and every result ends in
 * handleResult or handleError. Those two either update the view or, while the view is inactive,
 * cache the result or error in the inherited fields so resume can replay it. Navigation depth is
 * held in three parallel lists (position, id, title) that must stay the same length. handleResult
 * pushes onto them when a result has returnAsResult set, and the return* methods pop them before
 * reloading. Cart state lives in a per-course-id total map, a per-entry list and a bonus-course
 * list that ActionManager recomputes when an action is selected.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.db_models.InfoCourseCount;
import com.lorletor.waiter.marketing.ActionManager;
import com.lorletor.waiter.model.MenuModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.ui_models.UIActionContainer;
import com.lorletor.waiter.ui_models.UIActionCourse;
import com.lorletor.waiter.ui_models.UICategory;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UICourseInCart;
import com.lorletor.waiter.ui_models.UIDepartment;
import com.lorletor.waiter.ui_models.UIMenuHolder;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.MenuView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MenuPresenter extends BasePresenter<UIMenuHolder> {

    private static final String TAG = "MenuPresenter";
    /**
     * Depth levels stored in mNavigationPositionQueue and sent to updateNavigationView. After a
     * department result empties the queue, index i holds level i + 1, so the return* loops also
     * use these values as the last index to keep.
     */
    public static final int POSITION_MENU = 0;
    public static final int POSITION_DEPARTMENT = 1;
    public static final int POSITION_CATEGORY = 2;
    public static final int POSITION_SUB_CATEGORY = 3;
    public static final int POSITION_SUB_SUB_CATEGORY = 4;

    private MenuView mView;
    private MenuModel mModel;
    private ActionManager mActionManager;

    /**
     * Replaced by reference on each department result; getDepartmentTitle searches it.
     */
    private ArrayList<UIDepartment> mDepartments;
    private ArrayList<UICategory> mCategories;
    private ArrayList<UICourse> mCourses;

    /**
     * Per-course availability from the latest result. addCourseToCart refuses a course whose entry
     * has countLeft == 0, and a course with no entry is allowed.
     */
    private ArrayList<InfoCourseCount> mCourseCounts;

    /**
     * Top of the stack is the last element; all three lists are pushed and popped together.
     */
    private ArrayList<Integer> mNavigationPositionQueue;
    private ArrayList<String> mNavigationIdQueue;
    private ArrayList<String> mNavigationTitleQueue;

    /**
     * Total count per course id across all modifier variants; this is what showCourses receives to
     * mark courses already in the cart.
     */
    private HashMap<String, UICourseInCart> mCoursesInCart;
    /**
     * One entry per course and modifier combination, so the same course id may appear more than
     * once; this is the list handed to ActionManager and returned by getCoursesFromCart.
     */
    private ArrayList<UICourseInCart> mCartCourses;
    /**
     * Bonus courses granted by the selected action, kept apart from the entries the waiter added.
     */
    private ArrayList<UIActionCourse> mActionCourses;
    private UIAction mSelectedAction;

    private boolean mIsClientBoundToBill;

    public MenuPresenter(RepositoryFactory repositoryFactory, MenuView view) {
        super(repositoryFactory);

        LogManager.print(TAG, "new instance");

        this.mView = view;
        this.mModel = new MenuModel(repositoryFactory);
        this.mActionManager = repositoryFactory.getActionManager();

        mDepartments = new ArrayList<>();
        mCategories = new ArrayList<>();
        mCourses = new ArrayList<>();
        mCourseCounts = new ArrayList<>();

        mNavigationPositionQueue = new ArrayList<>();
        mNavigationIdQueue = new ArrayList<>();
        mNavigationTitleQueue = new ArrayList<>();

        mCoursesInCart = new HashMap<>();
        mCartCourses = new ArrayList<>();
        mActionCourses = new ArrayList<>();
    }

    @Override
    public void resume() {
        LogManager.print(TAG, "resume");

        // The cached values below are replayed only after the first department load has finished,
        // because the loadDepartments callbacks are the only place that clear mIsFirstTime.
        mIsViewActive = true;

        if (mIsFirstTime) {
            return;
        }

        // A cached error of -1 and a cached result of null are both ignored by the handlers, so
        // replaying when nothing was cached does nothing.
        handleLastError(mLastCachedError);
        handleLastResult(mLastCachedResult);
    }

    @Override
    public void pause() {
        LogManager.print(TAG, "pause");

        mIsViewActive = false;
    }

    @Override
    public void destroy() {
        LogManager.print(TAG, "destroy");

        mIsViewActive = false;
        // Stops the model's running load so its callbacks do not reach a destroyed view.
        mModel.stopTask();
    }

    @Override
    protected void handleLastError(int lastError) {
        LogManager.print(TAG, "handleLastError");

        handleError(mLastCachedError);
    }

    @Override
    protected void handleLastResult(UIMenuHolder result) {
        LogManager.print(TAG, "handleLastResult");

        handleResult(mLastCachedResult);
    }

    public void loadDepartments(String clientId) {
        // Unlike the other loaders, this one clears mIsFirstTime on success or failure, which lets
        // resume start replaying cached output. The public loaders pass true as the model's second
        // argument, and the internal loaders further down pass false.
        mModel.loadDepartmentsAndCourseCounts(clientId, true, new AsyncCallback<UIMenuHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void showProgress(int progress) {
                // Do nothing
            }

            @Override
            public void onSuccess(UIMenuHolder result) {
                handleResult(result);
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int errorResourceId) {
                handleError(errorResourceId);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }
        });
    }

    public void loadCategories(String departmentId) {
        mModel.loadTopCategories(departmentId, true, new AsyncCallback<UIMenuHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void showProgress(int progress) {
                // Do nothing
            }

            @Override
            public void onSuccess(UIMenuHolder result) {
                handleResult(result);
            }

            @Override
            public void onFailure(int errorResourceId) {
                handleError(errorResourceId);
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }
        });
    }

    public void loadCoursesAndChildCategories(String categoryId) {
        mModel.loadCoursesAndChildCategories(categoryId, true, new AsyncCallback<UIMenuHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void showProgress(int progress) {
                // Do nothing
            }

            @Override
            public void onSuccess(UIMenuHolder result) {
                handleResult(result);
            }

            @Override
            public void onFailure(int errorResourceId) {
                handleError(errorResourceId);
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }
        });
    }

    /**
     * Entries are appended to whatever the lists already hold; resetValues empties them. Each
     * entry is copied into a new object, so count changes made here do not touch the caller's
     * entries, while course and modifiers references stay shared. The map sums counts per id; for
     * example, entries for one course with counts 2 and 1 give a map count of 3.
     */
    public void initCartValues(ArrayList<UICourseInCart> coursesInCart, ArrayList<UIActionCourse> actionCourses, String selectedActionId, boolean isClientBoundToBill, ArrayList<String> ignoredActionIds) {
        mIsClientBoundToBill = isClientBoundToBill;

        if (selectedActionId != null) {
            mSelectedAction = mActionManager.getAction(selectedActionId);
        }

        // The ignore list is handed over before the cart is rebuilt; ActionManager keeps it until
        // resetValues.
        mActionManager.addToIgnoreList(ignoredActionIds);

        if (coursesInCart != null) {
            for (int i = 0; i < coursesInCart.size(); i++) {
                UICourseInCart temp = coursesInCart.get(i);

                UICourseInCart item = new UICourseInCart();
                item.count = temp.count;
                item.course = temp.course;
                item.modifiers = temp.modifiers;

                mCartCourses.add(item);

                UICourseInCart counted = mCoursesInCart.get(temp.course.id);
                if (counted == null) {
                    counted = new UICourseInCart();
                    counted.course = temp.course;
                    counted.count = temp.count;
                    mCoursesInCart.put(temp.course.id, counted);
                } else {
                    counted.count += temp.count;
                }
            }
        }

        if (actionCourses != null) {
            for (int i = 0; i < actionCourses.size(); i++) {
                UIActionCourse temp = actionCourses.get(i);

                UIActionCourse item = new UIActionCourse();
                item.count = temp.count;
                item.course = temp.course;
                item.actionId = temp.actionId;
                item.courseSale = temp.courseSale;
                item.discount = temp.discount;
                item.type = temp.type;

                mActionCourses.add(item);
            }
        }
    }

    /**
     * Sums counts per course id for action checks. For example, a course held as a plain entry of
     * 2 and a modified entry of 1 maps to 3.0. With the flag set, a bonus copy of that course with
     * count 1 raises it to 4.0.
     */
    private HashMap<String, Double> getNonBonusCoursesMap(boolean acceptActionBonusCourses) {
        HashMap<String, Double> coursesInCart = new HashMap<>();

        for (int i = 0; i < mCartCourses.size(); i++) {
            UICourseInCart temp = mCartCourses.get(i);

            double count = temp.count;
            if (coursesInCart.get(temp.course.id) != null) {
                count = count + coursesInCart.get(temp.course.id);
            }

            coursesInCart.put(temp.course.id, count);
        }

        if (acceptActionBonusCourses) {
            for (int i = 0; i < mActionCourses.size(); i++) {
                UIActionCourse temp = mActionCourses.get(i);

                double count = temp.count;
                if (coursesInCart.get(temp.course.id) != null) {
                    count = count + coursesInCart.get(temp.course.id);
                }

                coursesInCart.put(temp.course.id, count);
            }
        }

        return coursesInCart;
    }

    /**
     * Adds up the unit price times the count of each cart entry. Example: an entry of 3 at price
     * 10 adds 30.
     */
    private double getNonBonusCourseSum() {
        double sum = 0;

        for (int i = 0; i < mCartCourses.size(); i++) {
            sum += mCartCourses.get(i).course.coursePrice * mCartCourses.get(i).count;
        }

        return sum;
    }

    /**
     * Returns the live list, not a copy, so ActionManager sees the same objects the presenter
     * later clears and refills.
     */
    private ArrayList<UICourseInCart> getNonBonusCourses() {
        return mCartCourses;
    }

    /**
     * With a null id only the ignore list and the cart counter are updated. Otherwise the action
     * is looked up and prizes are recomputed from the current cart.
     */
    public void handleActionSelection(String selectedActionId, ArrayList<String> ignoredActionIds) {
        if (selectedActionId != null) {
            // The action is looked up again when nothing is selected yet or another id is chosen.
            if (mSelectedAction == null || !mSelectedAction.id.equals(selectedActionId)) {
                mSelectedAction = mActionManager.getAction(selectedActionId);
            }

            // For an action with eventType 2, bonus courses count toward the totals passed to
            // addPrizes; for other types only the waiter's own entries count.
            boolean acceptActionBonusCourses = mSelectedAction.eventType == 2;
            UIActionContainer container = mActionManager.addPrizes(selectedActionId, getNonBonusCoursesMap(acceptActionBonusCourses), getNonBonusCourseSum(), getNonBonusCourses(), getActionCourses());

            // eventType 1 replaces only the bonus list. eventType 2 replaces both the cart entries
            // and the bonus list with the container's lists. Any other type leaves both lists as
            // they were.
            if (mSelectedAction.eventType == 1) {
                mActionCourses.clear();
                mActionCourses.addAll(container.coursesInAction);
            } else if (mSelectedAction.eventType == 2) {
                mCartCourses.clear();
                mCartCourses.addAll(container.courseInCarts);

                mActionCourses.clear();
                mActionCourses.addAll(container.coursesInAction);
            }
        }

        mActionManager.addToIgnoreList(ignoredActionIds);
        mView.updateCartView(getAllCoursesCount());
    }

    /**
     * coursePosition indexes mCourses, the courses currently shown; out-of-range positions and
     * sold-out courses are ignored without any view update.
     */
    public void addCourseToCart(int coursePosition) {
        if (coursePosition < 0 || coursePosition >= mCourses.size()) {
            return;
        }

        UICourse course = mCourses.get(coursePosition);

        // Check whether the course is available anymore
        for (InfoCourseCount iCount : mCourseCounts) {
            if (iCount.courseId.equals(course.id) && iCount.countLeft == 0) {
                return;
            }
        }

        // courseExists raises the map count as a side effect; only an id not yet in the map gets a
        // new entry with count 1.
        if (!courseExists(course)) {
            UICourseInCart item = convert(course);
            mCoursesInCart.put(course.id, item);
        }

        addToFinalList(course);

        // Actions are checked against the waiter's own entries only (bonus courses excluded) and
        // their price sum.
        ArrayList<UIAction> validActions = mActionManager.getAllActivatedActions(getNonBonusCoursesMap(false), getNonBonusCourseSum(), true, mIsClientBoundToBill);

        if (validActions.size() > 0) {
            if (mSelectedAction != null) {
                // An already selected action that is still valid has its prizes recomputed for the
                // new cart. If it is no longer valid the selection is kept without recomputing,
                // and the action list is offered only when nothing is selected.
                if (isActionValid(mSelectedAction, validActions)) {
                    handleActionSelection(mSelectedAction.id, new ArrayList<String>());
                }

                mView.updateCartView(getAllCoursesCount());
                mView.showCourses(mCourses, mCoursesInCart, mCourseCounts);
            } else {
                mView.updateCartView(getAllCoursesCount());
                mView.showCourses(mCourses, mCoursesInCart, mCourseCounts);
                mView.showActivatedActions(validActions);
            }
        } else {
            mView.updateCartView(getAllCoursesCount());
            mView.showCourses(mCourses, mCoursesInCart, mCourseCounts);
        }
    }

    /**
     * A click adds a course without modifiers, so it merges only into an entry of the same id
     * whose modifier list is empty. For example, a cart holding just a modified version of the
     * course gains a separate plain entry with count 1.
     */
    private void addToFinalList(UICourse course) {
        if (!mCartCourses.isEmpty()) {
            boolean exists = false;
            for (int i = 0; i < mCartCourses.size(); i++) {
                UICourseInCart existing = mCartCourses.get(i);
                if (existing.course.id.equals(course.id)) {
                    ArrayList<String> existingModifiersIds = existing.getSortedModifiersIds();
                    if (isModifierEqual(existingModifiersIds, new ArrayList<String>())) {
                        exists = true;
                        existing.count++;
                        mCartCourses.set(i, existing);
                        break;
                    }
                }
            }

            if (!exists) {
                mCartCourses.add(convert(course));
            }
        } else {
            mCartCourses.add(convert(course));
        }
    }

    /**
     * Compares element by element, so order matters; the callers pass ids from
     * getSortedModifiersIds. Two empty lists are equal, and lists of different lengths are not.
     */
    private boolean isModifierEqual(ArrayList<String> oldList, ArrayList<String> newList) {
        if (oldList.size() != newList.size()) {
            return false;
        } else {
            for (int i = 0; i < oldList.size(); i++) {
                if (!oldList.get(i).equals(newList.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Matches by id only, so a fresh UIAction object from the server list counts as the same
     * action.
     */
    private boolean isActionValid(UIAction action, ArrayList<UIAction> serverActions) {
        if (action == null) {
            return false;
        }

        for (UIAction validAction : serverActions) {
            if (validAction.id.equals(action.id)) {
                return true;
            }
        }

        return false;
    }

    public UIAction getSelectedAction() {
        return mSelectedAction;
    }

    /**
     * These getters return the live lists, so callers see and can change presenter state.
     */
    public ArrayList<UICourseInCart> getCoursesFromCart() {
        return mCartCourses;
    }

    public ArrayList<UIActionCourse> getActionCourses() {
        return mActionCourses;
    }

    /**
     * Reads the ignore list from ActionManager; the presenter holds no copy of it.
     */
    public ArrayList<String> getIgnoredActionId() {
        return mActionManager.getIgnoredActionIds();
    }

    /**
     * Clears cart and action state but leaves the navigation stack and the loaded menu lists as
     * they are.
     */
    public void resetValues() {
        mSelectedAction = null;

        mActionCourses.clear();
        mCartCourses.clear();
        mCoursesInCart.clear();

        mActionManager.resetValues();
    }

    /**
     * Has a side effect despite its name: when the id is present it raises that map entry's count
     * by one before returning true.
     */
    private boolean courseExists(UICourse course) {
        UICourseInCart item = mCoursesInCart.get(course.id);
        if (item != null) {
            item.count++;
            mCoursesInCart.put(course.id, item);
            return true;
        }

        return false;
    }

    private UICourseInCart convert(UICourse course) {
        UICourseInCart item = new UICourseInCart();
        item.count = 1;
        item.course = course;

        return item;
    }

    /**
     * Counts bonus courses too; for example, entries of 2 and 1 plus one bonus course give 4 for
     * the cart badge.
     */
    private float getAllCoursesCount() {
        float allCoursesCount = 0;

        for (UICourseInCart item : mCartCourses) {
            allCoursesCount += item.count;
        }

        for (UIActionCourse item : mActionCourses) {
            allCoursesCount += item.count;
        }

        return allCoursesCount;
    }

    /**
     * Builds a snapshot list from the map values, skipping null values; the order follows HashMap
     * iteration and is not stable.
     */
    private ArrayList<UICourseInCart> getCoursesInCart() {
        ArrayList<UICourseInCart> items = new ArrayList<>();

        for (Map.Entry<String, UICourseInCart> entry : mCoursesInCart.entrySet()) {
            if (entry.getValue() != null) {
                items.add(entry.getValue());
            }
        }

        return items;
    }

    /**
     * Linear search by id that returns null when the id is not found; that null then becomes the
     * navigation title.
     */
    private String getDepartmentTitle(String departmentId) {
        for (UIDepartment department : mDepartments) {
            if (department.id.equals(departmentId)) {
                return department.title;
            }
        }
        return null;
    }

    private String getCategoryTitle(String categoryId) {
        for (UICategory category : mCategories) {
            if (category.id.equals(categoryId)) {
                return category.title;
            }
        }
        return null;
    }

    /**
     * Searches mCourses, not mCategories. handleResult calls it before replacing mCourses, so it
     * finds the title of the child category tapped in the previous course list.
     */
    private String getSubCategoryTitle(String categoryId) {
        for (UICourse course : mCourses) {
            if (course.id.equals(categoryId)) {
                return course.title;
            }
        }
        return null;
    }

    /**
     * Internal reloads for back navigation; they pass false where the public loaders pass true.
     */
    private void loadCoursesFromInternal(String categoryId) {
        mModel.loadCoursesAndChildCategories(categoryId, false, new AsyncCallback<UIMenuHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void showProgress(int progress) {
                // Do nothing
            }

            @Override
            public void onSuccess(UIMenuHolder result) {
                handleResult(result);
            }

            @Override
            public void onFailure(int errorResourceId) {
                handleError(errorResourceId);
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }
        });
    }

    private void loadCategoriesFromInternal(String departmentId) {
        mModel.loadTopCategories(departmentId, false, new AsyncCallback<UIMenuHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void showProgress(int progress) {
                // Do nothing
            }

            @Override
            public void onSuccess(UIMenuHolder result) {
                handleResult(result);
            }

            @Override
            public void onFailure(int errorResourceId) {
                handleError(errorResourceId);
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }
        });
    }

    private void loadDepartmentsFromInternal(String clientId) {
        mModel.loadDepartmentsAndCourseCounts(clientId, false, new AsyncCallback<UIMenuHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void showProgress(int progress) {
                // Do nothing
            }

            @Override
            public void onSuccess(UIMenuHolder result) {
                handleResult(result);
            }

            @Override
            public void onFailure(int errorResourceId) {
                handleError(errorResourceId);
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }
        });
    }

    /**
     * Reuses the department load but takes only its course counts and skips handleResult. The
     * navigation stack and department list stay untouched while the shown courses are redrawn with
     * fresh availability.
     */
    private void loadCourseCountsFromInternal(String clientId) {
        mModel.loadDepartmentsAndCourseCounts(clientId, false, new AsyncCallback<UIMenuHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void showProgress(int progress) {
                // Do nothing
            }

            @Override
            public void onSuccess(UIMenuHolder result) {
                mCourseCounts.clear();
                mCourseCounts.addAll(result.courseCounts);

                mView.showCourses(mCourses, mCoursesInCart, mCourseCounts);
            }

            @Override
            public void onFailure(int errorResourceId) {
                handleError(errorResourceId);
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }
        });
    }

    public void updateLastShownView(String clientId) {
        if (clientId == null) {
            return;
        }

        if (mNavigationPositionQueue.isEmpty()) {
            return;
        }

        // Only course levels show availability, so nothing is refreshed while departments or
        // categories are on screen.
        int position = mNavigationPositionQueue.get(mNavigationPositionQueue.size() - 1);
        if (position == POSITION_CATEGORY || position == POSITION_SUB_CATEGORY || position == POSITION_SUB_SUB_CATEGORY) {
            loadCourseCountsFromInternal(clientId);
        }
    }

    public void returnToDepartments(String clientId) {
        // A department result clears the whole navigation stack in handleResult, so nothing is
        // popped here.
        loadDepartmentsFromInternal(clientId);
    }

    public void returnToCategories() {
        // With zero or one entries nothing is done. Otherwise only index 0, the department entry,
        // is kept, and its categories are reloaded.
        if (mNavigationPositionQueue.isEmpty() || mNavigationPositionQueue.size() == 1) {
            return;
        }

        for (int i = mNavigationPositionQueue.size() - 1; i > POSITION_MENU; i--) {
            mNavigationIdQueue.remove(i);
            mNavigationTitleQueue.remove(i);
            mNavigationPositionQueue.remove(i);
        }

        loadCategoriesFromInternal(mNavigationIdQueue.get(mNavigationIdQueue.size() - 1));
    }

    public void returnToTopCourses() {
        if (mNavigationPositionQueue.isEmpty()) {
            return;
        }

        // Keeps indices 0 and 1 (department and category) and reloads that category's courses. For
        // example, positions [1, 2, 3, 4] drop indices 3 and 2, leaving [1, 2].
        for (int i = mNavigationPositionQueue.size() - 1; i > POSITION_DEPARTMENT; i--) {
            mNavigationIdQueue.remove(i);
            mNavigationTitleQueue.remove(i);
            mNavigationPositionQueue.remove(i);
        }

        loadCoursesFromInternal(mNavigationIdQueue.get(mNavigationIdQueue.size() - 1));
    }

    public void returnToSubCategory() {
        if (mNavigationPositionQueue.isEmpty()) {
            return;
        }

        // Keeps indices 0 to 2, so the sub category at index 2 is reloaded.
        for (int i = mNavigationPositionQueue.size() - 1; i > POSITION_CATEGORY; i--) {
            mNavigationIdQueue.remove(i);
            mNavigationTitleQueue.remove(i);
            mNavigationPositionQueue.remove(i);
        }

        loadCoursesFromInternal(mNavigationIdQueue.get(mNavigationIdQueue.size() - 1));
    }

    public void returnToSubSubCategory() {
        // No reload and no stack change; the courses already held are drawn again.
        mView.showCourses(mCourses, mCoursesInCart, mCourseCounts);
    }

    private void handleError(int errorResourceId) {
        // -1 is the "no error" value, the same value written below after an error has been shown.
        if (errorResourceId == -1) {
            return;
        }

        // While the view is paused the error is kept for resume; a later error overwrites an
        // earlier one.
        if (!mIsViewActive) {
            mLastCachedError = errorResourceId;
            return;
        }

        mView.showError(errorResourceId);

        mLastCachedError = -1;
    }

    private void handleResult(UIMenuHolder result) {
        if (result == null) {
            return;
        }

        // The whole result is cached for resume, and a newer result replaces an older one that was
        // never shown.
        if (!mIsViewActive) {
            mLastCachedResult = result;
            return;
        }

        String newTitle = null;
        int newPosition = -1;

        if (result.isDepartment) {
            // A department result returns to the root: the stack is emptied, the title is null and
            // the position is POSITION_MENU.
            mDepartments = result.departments;
            mView.showDepartments(mDepartments);

            mNavigationPositionQueue.clear();
            mNavigationIdQueue.clear();
            mNavigationTitleQueue.clear();

            // Clear and put new course counts
            mCourseCounts.clear();
            mCourseCounts.addAll(result.courseCounts);

            newTitle = null;
            newPosition = POSITION_MENU;
        } else if (result.isCategory) {
            // A department entry is pushed only when the result has returnAsResult set; otherwise
            // the stack is left as it is and only the title is looked up again.
            if (result.returnAsResult) {
                mNavigationIdQueue.add(result.parentId);
                mNavigationPositionQueue.add(POSITION_DEPARTMENT);
                mNavigationTitleQueue.add(getDepartmentTitle(result.parentId));

                newTitle = getDepartmentTitle(result.parentId);
                newPosition = POSITION_DEPARTMENT;
            } else {
                newTitle = getDepartmentTitle(result.parentId);
                newPosition = POSITION_DEPARTMENT;
            }

            mCategories.clear();
            mCategories.addAll(result.categories);

            // Clear and put new course counts
            mCourseCounts.clear();
            mCourseCounts.addAll(result.courseCounts);

            // The title is still read from mDepartments, because a category result never replaces
            // that list.
            mView.showCategories(mCategories);
        } else if (result.isCourse) {
            // The stack must not be empty here, since its top is read. The new level follows from
            // the top: DEPARTMENT pushes CATEGORY, CATEGORY pushes SUB_CATEGORY, and anything
            // deeper pushes SUB_SUB_CATEGORY again. For example, a stack of [1, 2] becomes [1, 2,
            // 3] titled from the tapped child.
            if (result.returnAsResult) {
                int position = mNavigationPositionQueue.get(mNavigationPositionQueue.size() - 1);

                if (position == POSITION_DEPARTMENT) {
                    mNavigationIdQueue.add(result.parentId);
                    mNavigationPositionQueue.add(POSITION_CATEGORY);
                    mNavigationTitleQueue.add(getCategoryTitle(result.parentId));

                    newTitle = getCategoryTitle(result.parentId);
                    newPosition = POSITION_CATEGORY;
                } else if (position == POSITION_CATEGORY) {
                    mNavigationIdQueue.add(result.parentId);
                    mNavigationPositionQueue.add(POSITION_SUB_CATEGORY);
                    mNavigationTitleQueue.add(getSubCategoryTitle(result.parentId));

                    newTitle = getSubCategoryTitle(result.parentId);
                    newPosition = POSITION_SUB_CATEGORY;
                } else {
                    mNavigationIdQueue.add(result.parentId);
                    mNavigationPositionQueue.add(POSITION_SUB_SUB_CATEGORY);
                    mNavigationTitleQueue.add(getSubCategoryTitle(result.parentId));

                    newTitle = getSubCategoryTitle(result.parentId);
                    newPosition = POSITION_SUB_SUB_CATEGORY;
                }
            } else {
                // Without returnAsResult nothing is pushed, and the title and position come from
                // the current top of the stack.
                newPosition = mNavigationPositionQueue.get(mNavigationPositionQueue.size() - 1);
                newTitle = mNavigationTitleQueue.get(mNavigationTitleQueue.size() - 1);
            }

            // mCourses is replaced only after the title lookups above, so those lookups still
            // searched the previous list.
            mCourses.clear();
            mCourses.addAll(result.courses);

            // Clear and put new course counts
            mCourseCounts.clear();
            mCourseCounts.addAll(result.courseCounts);

            mView.showCourses(result.courses, mCoursesInCart, mCourseCounts);
        }

        // Every shown result reaches this call. Clearing the cache afterward stops resume from
        // showing the same result again.
        mView.updateNavigationView(newTitle, newPosition);

        // Reset last cached result
        mLastCachedResult = null;
    }
}
