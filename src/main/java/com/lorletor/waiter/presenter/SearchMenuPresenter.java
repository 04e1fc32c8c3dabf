/*
 * Drives a menu search screen with a cart: it loads the active courses once through the model,
 * filters them by a typed word, and lets the user add results to a cart that is then checked
 * against marketing actions. Cart state is kept twice, as a count per course id shown next to the
 * results and as a list of cart rows that feeds the action checks and totals, while action prize
 * rows sit in a separate list. initCartValues is expected before any cart operation, since the
 * cart row list starts null. Results and errors that arrive while the view is paused are cached
 * and replayed on resume.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.marketing.ActionManager;
import com.lorletor.waiter.model.SearchMenuModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.ui_models.UIActionContainer;
import com.lorletor.waiter.ui_models.UIActionCourse;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UICourseInCart;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.SortManager;
import com.lorletor.waiter.view_interactor.SearchMenuView;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchMenuPresenter extends BasePresenter<ArrayList<UICourse>> {

	private static final String TAG = "SearchMenuPresenter";
	private SearchMenuView mView;
	private ArrayList<UICourse> mCourses;
	private SearchMenuModel mModel;
	private String mSearchString;
	/**
	 * Count per course id, summed over cart rows; passed to the view with every result list.
	 */
	private HashMap<String, UICourseInCart> mCoursesInCart;
	/**
	 * Cart rows; the same course id can appear in more than one row, so per-id totals live in
	 * mCoursesInCart.
	 */
	private ArrayList<UICourseInCart> mCartCourses;
	private ArrayList<UIActionCourse> mActionCourses;
	private ActionManager mActionManager;
	private UIAction mSelectedAction;
	/**
	 * Characters that, placed just before a match in a title, mark the match as the start of a
	 * word in searchByString.
	 */
	private char[] mEscapeSymbols;
	/**
	 * Last filtered result; addCourseToCart takes a position in this list.
	 */
	private ArrayList<UICourse> mSearchedCourses;
	private boolean mIsClientBoundToBill;

	public SearchMenuPresenter(RepositoryFactory appComponent,
			SearchMenuView view) {
		super(appComponent);

		LogManager.print(TAG, "new instance");

		mSearchString = null;
		mCoursesInCart = new HashMap<>();

		mActionCourses = new ArrayList<>();
		mSearchedCourses = new ArrayList<>();

		this.mModel = new SearchMenuModel(appComponent);
		mActionManager = appComponent.getActionManager();
		mEscapeSymbols = new char[] { ',', '.', '!', ' ', '-', '?', '+', '=',
				'_', '\'', '\"' };

		this.mView = view;
	}

	/**
	 * Cached error and result are replayed only after the first load has finished, since
	 * mIsFirstTime is cleared in the load callbacks.
	 */
	@Override
	public void resume() {
		LogManager.print(TAG, "resume");
		mIsViewActive = true;

		if (!mIsFirstTime) {
			handleLastError(mLastCachedError);
			handleLastResult(mLastCachedResult);
		}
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
		mModel.stopTask();
	}

	/**
	 * Reads the cached field rather than the argument; resume passes that same field, so the value
	 * is the same.
	 */
	@Override
	protected void handleLastError(int error) {
		LogManager.print(TAG, "handleLastError");
		handleError(mLastCachedError);
	}

	@Override
	protected void handleLastResult(ArrayList<UICourse> result) {
		LogManager.print(TAG, "handleLastResult");
		handleResult(mLastCachedResult);
	}

	/**
	 * Seeds cart state from the caller: a null list becomes empty, and rows with the same course
	 * id are merged into mCoursesInCart, e.g. two rows of one id with counts 1 and 2 give one
	 * entry with count 3. The given lists are stored as they are, so later changes here show
	 * through to the caller's lists.
	 */
	public void initCartValues(ArrayList<UICourseInCart> courses,
			ArrayList<UIActionCourse> actionCourses, String actionId,
			boolean isClientBoundToBill, ArrayList<String> ignoredActionIds) {
		this.mIsClientBoundToBill = isClientBoundToBill;

		if (courses == null) {
			this.mCartCourses = new ArrayList<>();
		} else {
			this.mCartCourses = courses;
		}

		for (UICourseInCart temp : mCartCourses) {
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

		if (actionCourses == null) {
			mActionCourses = new ArrayList<>();
		} else {
			mActionCourses = actionCourses;
		}

		if (actionId != null) {
			mSelectedAction = mActionManager.getAction(actionId);
		}

		mActionManager.addToIgnoreList(ignoredActionIds);
	}

	/**
	 * Applies the chosen action: eventType 1 replaces only the prize rows, eventType 2 also
	 * replaces the cart rows with those the action manager returns, and other types change neither
	 * list. A null id skips all of this but still updates the ignore list and the cart count.
	 */
	public void handleActionSelection(String actionId,
			ArrayList<String> ignoredActionIds) {
		if (actionId != null) {

			// Reloads the action when nothing is selected yet or another id is chosen.
			if (mSelectedAction == null || !mSelectedAction.id.equals(actionId)) {
				// 1. select action
				// 2. choose another action
				mSelectedAction = mActionManager.getAction(actionId);
			}

			// For a sum action the id-count map also includes the current prize rows.
			boolean isSumAction = (mSelectedAction.eventType == 2 ? true
					: false);
			// The manager gets the counts, the price sum and the current lists; its container
			// supplies the replacement rows used below.
			final UIActionContainer container = mActionManager.addPrizes(
					actionId, getNonBonusCoursesMap(isSumAction),
					getNonBonusCourseSum(), getNonBonusCourses(),
					getActionCourses());

			if (mSelectedAction.eventType == 1) { // get prizes from selected
													// action for simple
													// actions
				mActionCourses.clear();
				mActionCourses.addAll(container.coursesInAction);

			} else if (mSelectedAction.eventType == 2) { // if selected sum
															// action, get both
															// action courses
															// and new
															// bonus-with-clients
															// courses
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
	 * Courses are loaded once; later calls filter the cached list, so categoryId only matters on
	 * the first load. The word is stored first so handleResult can filter with it when the load
	 * returns.
	 */
	public void searchCoursesByWord(String categoryId, String searchString) {
		this.mSearchString = searchString;

		if (mCourses != null) {
			mView.showResult(searchByString(mSearchString), mCoursesInCart,
					mSearchString);
		} else {
			mModel.loadActiveCourses(categoryId,
					new AsyncCallback<ArrayList<UICourse>>() {

						@Override
						public void showProgress(int progress) {
						}

						@Override
						public void onStart() {
							mView.showLoading(true);
						}

						@Override
						public void onSuccess(ArrayList<UICourse> result) {
							handleResult(result);
							mIsFirstTime = false;
						}

						@Override
						public void onFailure(int errorId) {
							handleError(errorId);
							mIsFirstTime = false;
						}

						@Override
						public void onCancel() {
							mView.showLoading(false);
						}
					});
		}
	}

	/**
	 * courseId is a position in the last search result, not a course id; out-of-range positions
	 * and courses with countLeft 0 do nothing.
	 */
	public void addCourseToCart(int courseId) {
		if (courseId >= 0 && courseId < mSearchedCourses.size()) {
			UICourse course = mSearchedCourses.get(courseId);

			if (course.countLeft == 0) {
				return;
			}

			// courseExists also increments an existing entry, so this either bumps the count or
			// inserts a new one with count 1.
			if (!courseExists(course)) {
				final UICourseInCart cic = convert(course);
				mCoursesInCart.put(course.id, cic);
			}

			addToFinalList(course);

			// 1. Get activated actions
			final ArrayList<UIAction> activatedActions = mActionManager
					.getAllActivatedActions(getNonBonusCoursesMap(false),
							getNonBonusCourseSum(), true, mIsClientBoundToBill);

			// With an action already selected, that action is recomputed without asking the user;
			// otherwise the view is asked to offer the activated actions.
			if (activatedActions.size() > 0) { // 2. call Dialog<Activated
												// Actions> (Cart interactor)
				if (mSelectedAction != null) {
					// 3. refresh selected action with new values for bonuses or
					// prizes
					if (isActionValid(mSelectedAction, activatedActions)) {
						handleActionSelection(mSelectedAction.id,
								new ArrayList<String>());
					}

					mView.updateCartView(getAllCoursesCount());
					mView.showResult(mSearchedCourses, mCoursesInCart,
							mSearchString);
				} else {
					mView.updateCartView(getAllCoursesCount());
					mView.showResult(mSearchedCourses, mCoursesInCart,
							mSearchString);
					mView.showActivatedActions(activatedActions);
				}
			} else {
				mView.updateCartView(getAllCoursesCount());
				mView.showResult(mSearchedCourses, mCoursesInCart, mSearchString);
			}

		}
	}

	public void onBackPress() {
		mView.exit();
	}

	/**
	 * Sums counts per course id over cart rows and, when asked, prize rows too; e.g. cart rows A×2
	 * and A×1 plus prize A×1 give A=3.0 without prizes and A=4.0 with them.
	 */
	private HashMap<String, Double> getNonBonusCoursesMap(
			boolean isSumCartExpected) {
		final HashMap<String, Double> idCountMaps = new HashMap<>();

		// 1. add course from cart
		for (int j = 0; j < mCartCourses.size(); j++) {
			final UICourseInCart course = mCartCourses.get(j);
			double count = course.count;

			if (idCountMaps.get(course.course.id) != null) { // . if id exists
																// then sum it
																// up
				count += idCountMaps.get(course.course.id);
			}

			idCountMaps.put(course.course.id, count);
		}

		if (isSumCartExpected) { // get prizes for sum from current cart
			// 2. add course from action cart
			for (int i = 0; i < mActionCourses.size(); i++) {
				final UIActionCourse course = mActionCourses.get(i);
				double count = course.count;

				if (idCountMaps.get(course.course.id) != null) { // . if id
																	// exists
																	// then sum
																	// it up
					count += idCountMaps.get(course.course.id);
				}

				idCountMaps.put(course.course.id, count);
			}
		}

		return idCountMaps;
	}

	/**
	 * Adds price times count per row, so a row with count 3 at 10 adds 30.
	 */
	private double getNonBonusCourseSum() {
		// Only cart rows count; prize rows are left out of the sum.
		double sum = 0;

		for (int i = 0; i < mCartCourses.size(); i++) {
			final UICourseInCart c = mCartCourses.get(i);
			sum += c.course.coursePrice * c.count;
		}

		return sum;
	}

	private ArrayList<UICourseInCart> getNonBonusCourses() {
		return mCartCourses;
	}

	/**
	 * Increments the first row for this course whose modifier list is empty; if there is none, a
	 * new row with count 1 is appended, so a row that has modifiers is never merged with a plain
	 * add.
	 */
	private void addToFinalList(UICourse course) {
		if (!mCartCourses.isEmpty()) {
			boolean hasCourse = false;

			for (int i = 0; i < mCartCourses.size(); i++) {
				final UICourseInCart cartCourse = mCartCourses.get(i);

				if (cartCourse.course.id.equals(course.id)) {
					if (isModifierEqual(cartCourse.getSortedModifiersIds(),
							new ArrayList<String>())) {
						// same course without modifiers: increase its count
						cartCourse.count++;
						mCartCourses.set(i, cartCourse);

						hasCourse = true;
						break;
					}
				}
			}

			if (!hasCourse) {
				mCartCourses.add(convert(course));
			}
		} else {
			mCartCourses.add(convert(course));
		}
	}

	/**
	 * Lists match only with equal size and equal strings at each position, so order matters; two
	 * empty lists match.
	 */
	private boolean isModifierEqual(
			ArrayList<String> courseInCartModifierNames,
			ArrayList<String> courseToAddModifierNames) {
		boolean modifiersIsEqual = true;

		if (courseInCartModifierNames.size() != courseToAddModifierNames.size()) {
			return false;
		}

		for (int i = 0; i < courseInCartModifierNames.size(); i++) {
			String modifierNameAsField1 = courseInCartModifierNames.get(i);
			String modifierNameAsField2 = courseToAddModifierNames.get(i);

			if (modifierNameAsField1.equals(modifierNameAsField2)) {
				modifiersIsEqual = true;
			} else {
				return false;
			}
		}

		return modifiersIsEqual;
	}

	/**
	 * True when the previous action's id is among the activated ones; a null previous action gives
	 * false.
	 */
	private boolean isActionValid(UIAction previousAction,
			ArrayList<UIAction> activatedActions) {
		if (previousAction == null) {
			return false;
		}

		for (UIAction action : activatedActions) {
			if (action.id.equals(previousAction.id)) {
				return true;
			}
		}

		return false;
	}

	public UIAction getSelectedAction() {
		return mSelectedAction;
	}

	public ArrayList<UICourseInCart> getCoursesFromCart() {
		return mCartCourses;
	}

	public ArrayList<UIActionCourse> getActionCourses() {
		return mActionCourses;
	}

	public ArrayList<String> getIgnoredActionId() {
		return mActionManager.getIgnoredActionIds();
	}

	private boolean courseExists(UICourse course) {
		UICourseInCart cic = mCoursesInCart.get(course.id);
		if (cic != null) {
			cic.count++;
			mCoursesInCart.put(course.id, cic);

			return true;
		} else {
			return false;
		}
	}

	private UICourseInCart convert(UICourse course) {
		UICourseInCart cic = new UICourseInCart();
		cic.count = 1;
		cic.course = course;

		return cic;
	}

	/**
	 * Total of cart and prize row counts, passed to updateCartView; e.g. cart rows 2 and 1 plus a
	 * prize of 1 give 4.0.
	 */
	private float getAllCoursesCount() {
		float allCount = 0f;

		for (UICourseInCart courseInCart : mCartCourses) {
			allCount += courseInCart.count;
		}

		for (UIActionCourse courseInCart : mActionCourses) {
			allCount += courseInCart.count;
		}

		return allCount;
	}

	/**
	 * -1 means no error. An error reaching a paused view is cached for resume, and once shown the
	 * cache is reset to -1 so it is not shown again.
	 */
	private void handleError(int errorId) {
		if (errorId == -1) {
			return;
		} else {
			if (mIsViewActive) {
				mView.showError(errorId);

				mLastCachedError = -1;
			} else {
				mLastCachedError = errorId;
			}
		}
	}

	/**
	 * Null means nothing to show. The courses are copied into mCourses and filtered by the current
	 * word; while paused the list is cached, and the cache is cleared once displayed.
	 */
	private void handleResult(ArrayList<UICourse> courses) {
		if (courses == null) {
			return;
		} else {
			if (mIsViewActive) {
				if (mCourses == null) {
					mCourses = new ArrayList<>();
				}

				mCourses.clear();
				mCourses.addAll(courses);

				mView.showResult(searchByString(mSearchString), mCoursesInCart,
						mSearchString);

				mLastCachedResult = null;
			} else {
				mLastCachedResult = courses;
			}
		}
	}

	// matches courses whose title has a word starting with the search string,
	// not only the first word
	private ArrayList<UICourse> searchByString(String searchString) {
		// An empty or null word yields a new empty list and leaves mSearchedCourses unchanged.
		if (searchString == null || searchString.length() == 0) {
			return new ArrayList<UICourse>();
		} else {
			mSearchedCourses.clear();
			// Matching ignores case by lowering both the word and each title.
			String mSearchWord = searchString.toLowerCase();

			int entrancePos;
			boolean toAddInList;
			String currentWord;

			for (int c = 0; c < mCourses.size(); c++) {
				UICourse course = mCourses.get(c);
				toAddInList = false;

				currentWord = course.title.toLowerCase();
				entrancePos = currentWord.indexOf(mSearchWord);

				// Walks every occurrence: a hit at 0 or right after an escape symbol counts, e.g.
				// "sal" in "green salad" is found at 6 after a space and matches, while in
				// "tossal" the hit at 3 follows 's' and is skipped.
				while (entrancePos >= 0) {
					if (entrancePos == 0) { // word that starts with searched
											// string
						toAddInList = true;
						break;
					} else if (entrancePos != -1 && entrancePos > 0) {
						char symbol = currentWord.charAt(entrancePos - 1);
						char[] mEscapeSymbols = this.mEscapeSymbols;

						for (char symb : mEscapeSymbols) {
							if (symbol == symb) {
								toAddInList = true;
								break;
							}
						}
					}

					if (toAddInList) {
						break;
					}

					// Searching again from one past the last hit also finds overlapping matches
					// and stops when indexOf returns -1.
					entrancePos++;
					entrancePos = currentWord.indexOf(mSearchWord, entrancePos);
				}

				if (toAddInList) {
					mSearchedCourses.add(course);
				}
			}

			// The field is replaced by the sorted list, which later searches clear and refill.
			mSearchedCourses = SortManager.sortCoursesByEntrance(
					mSearchedCourses, mSearchWord);
		}

		return mSearchedCourses;
	}
}
