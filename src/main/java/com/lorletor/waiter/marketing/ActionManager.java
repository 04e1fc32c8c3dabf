/*
 * Loads the active marketing actions from the database once, at construction, and sorts them by
 * eventType 1 to 5 into per-type lists of conditions, prizes and the actions themselves. Callers
 * first ask which cached actions a bill meets: types 1 and 2 are checked against a map keyed by
 * course id, and types 3 and 5 against the bill price. They then ask for the prize of one chosen
 * action, which is turned into a UIActionContainer. An ignore list of action ids lasts across
 * calls until resetValues and filters getAllActivatedActions but not getAllBillActions. Every
 * condition check is given the server time read from SettingTable.
 */
package com.lorletor.waiter.marketing;

import android.util.Pair;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.db_tables.public_scheme.CourseTable;
import com.lorletor.waiter.db_tables.public_scheme.MarketingEventTable;
import com.lorletor.waiter.marketing.condition.InfoActionCondition1;
import com.lorletor.waiter.marketing.condition.InfoActionCondition2;
import com.lorletor.waiter.marketing.condition.InfoActionCondition3;
import com.lorletor.waiter.marketing.condition.InfoActionCondition4;
import com.lorletor.waiter.marketing.condition.InfoActionCondition5;
import com.lorletor.waiter.marketing.prize.InfoActionPrize;
import com.lorletor.waiter.marketing.prize.InfoActionPrize1;
import com.lorletor.waiter.marketing.prize.InfoActionPrize2;
import com.lorletor.waiter.marketing.prize.InfoActionPrize3;
import com.lorletor.waiter.marketing.prize.InfoActionPrize4;
import com.lorletor.waiter.marketing.prize.InfoActionPrize5;
import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.ui_models.UIActionContainer;
import com.lorletor.waiter.ui_models.UIActionCourse;
import com.lorletor.waiter.ui_models.UIActionPercent;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UICourseInCart;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds its cache for its whole lifetime: actions created or ended in the database after
 * construction are not picked up by the check methods.
 */
public class ActionManager {

    /**
     * Used for every database read: the active actions at construction, single-action lookups in
     * getAction, the server time and the course rows for type-1 prizes.
     */
    private DatabaseHandler mHandler;

    /** Conditions, prizes and actions per event type **/
    private ArrayList<InfoActionCondition1> mActionCondition1;
    /**
     * Each per-type trio stays null until an action of that type is loaded, and then gets exactly
     * one condition, one prize and the action itself for every loaded action of that type.
     */
    private ArrayList<InfoActionPrize1> mActionPrize1;
    private ArrayList<UIAction> mAction1;

    private ArrayList<InfoActionCondition2> mActionCondition2;
    private ArrayList<InfoActionPrize2> mActionPrize2;
    private ArrayList<UIAction> mAction2;

    private ArrayList<InfoActionCondition3> mActionCondition3;
    private ArrayList<InfoActionPrize3> mActionPrize3;
    private ArrayList<UIAction> mAction3;

    private ArrayList<InfoActionCondition4> mActionCondition4;
    private ArrayList<InfoActionPrize4> mActionPrize4;
    private ArrayList<UIAction> mAction4;

    private ArrayList<InfoActionCondition5> mActionCondition5;
    private ArrayList<InfoActionPrize5> mActionPrize5;
    private ArrayList<UIAction> mAction5;

    /**
     * Action ids that getAllActivatedActions must skip; the add methods avoid storing an id twice,
     * but the bulk add can keep duplicates that occur inside its own argument.
     */
    private ArrayList<String> mIgnoredActions;

    public ActionManager(DatabaseHandler handler) {
        mHandler = handler;
        mIgnoredActions = new ArrayList<>();
        // Must run after mIgnoredActions and mHandler are set, because the check methods read the
        // ignore list and init reads from the handler.
        init();
    }

    /**
     * Sorts the active actions by type; an action whose eventType is not 1 to 5 is dropped and
     * never appears in any check result.
     */
    private void init() {
        ArrayList<UIAction> actions = getAllActiveActions();
        for (UIAction action: actions) {
            if (action.eventType == 1) {
                initAction1Values(action);
            }
            else if (action.eventType == 2) {
                initAction2Values(action);
            }
            else if (action.eventType == 3) {
                initAction3Values(action);
            }
            else if (action.eventType == 4) {
                initAction4Values(action);
            }
            else if (action.eventType == 5) {
                initAction5Values(action);
            }
        }
    }

    private ArrayList<UIAction> getAllActiveActions() {
        return MarketingEventTable.getAllActiveActions(mHandler);
    }

    /**
     * Reads from the database on each call, not from the cache, so it can return an action that
     * was not active at construction.
     */
    public UIAction getAction(String actionId) {
        return MarketingEventTable.getAction(mHandler, actionId);
    }

    /**
     * A null id is ignored, and an id already present is not added again.
     */
    public void addToIgnoreList(String actionId) {
        if (actionId != null && !mIgnoredActions.contains(actionId))
            mIgnoredActions.add(actionId);
    }

    /**
     * When the list is empty, addAll copies the ids without a duplicate check, so ["a","a"] is
     * stored twice; otherwise each id is compared with the list, including ids added earlier in
     * the same loop.
     */
    public void addToIgnoreList(ArrayList<String> actionIds) {
        if (actionIds != null && actionIds.size() > 0) {
            if (mIgnoredActions.size() == 0){
                mIgnoredActions.addAll(actionIds);
            }
            else {
                for (String id: actionIds) {
                    if (!mIgnoredActions.contains(id)) {
                        mIgnoredActions.add(id);
                    }
                }
            }
        }
    }

    /**
     * useMapping chooses the course-map checks (types 1 and 2) or the bill-price checks (types 3
     * and 5); type 4 is never checked here. Passing true to each check drops actions whose id is
     * in the ignore list. For example, with useMapping false and a bill that meets two type-3
     * actions, one of them ignored, one action is returned.
     */
    public ArrayList<UIAction> getAllActivatedActions(HashMap<String, Double> mapCourseIdCount, double billPrice, boolean useMapping,
                                                      boolean showOrderEvents) {
        ArrayList<UIAction> activeActions = new ArrayList<>();
        // Read once here so that every condition in this call is judged against the same time
        // value.
        String serverTime = SettingTable.getServerTime(mHandler);
        if (useMapping) {
            // check for actio 1 and 2
            ArrayList<UIAction> actions1 = checkForAction1(mapCourseIdCount, serverTime, true);
            ArrayList<UIAction> actions2 = checkForAction2(mapCourseIdCount, serverTime, true);
            activeActions.addAll(actions1);
            activeActions.addAll(actions2);
        }
        else {
            ArrayList<UIAction> actions3 = checkForAction3(billPrice, serverTime, true);
            ArrayList<UIAction> actions5 = checkForAction5(billPrice, serverTime, true);
            activeActions.addAll(actions3);
            activeActions.addAll(actions5);
        }
        // With showOrderEvents false, any action flagged isOrder or isClientOnly is removed from
        // the result.
        if (!showOrderEvents)
            activeActions = removeClientRelatedActions(activeActions);
        return activeActions;
    }

    /**
     * Builds a new list and keeps an action only when both isOrder and isClientOnly are false; the
     * argument list is not changed.
     */
    private ArrayList<UIAction> removeClientRelatedActions(ArrayList<UIAction> actions) {
        ArrayList<UIAction> ret = new ArrayList<>();
        for (UIAction action: actions) {
            if (!action.isOrder && !action.isClientOnly)
                ret.add(action);
        }
        return ret;
    }

    /**
     * Returns the manager's own list, so a caller who changes it changes the ignore list that
     * later checks use.
     */
    public ArrayList<String> getIgnoredActionIds(){
        return mIgnoredActions;
    }


    /**
     * Removes only the first matching entry, so an id stored twice by the bulk add stays ignored
     * after one removal.
     */
    public void removeFromIgnoreList(String actionId) {
        if (mIgnoredActions != null && !mIgnoredActions.isEmpty()){
            mIgnoredActions.remove(actionId);
        }
    }

    /**
     * Clears only the ignore list; the cached conditions, prizes and actions loaded at
     * construction stay as they are.
     */
    public void resetValues() {
        mIgnoredActions.clear();
    }

    /**
     * Looks up the action by id, takes the prize list for its type, asks the first prize for its
     * values with billPrice and turns them into a container in handlePrize. Returns null for a
     * null id, for a type with no matching prize, and for type 4, whose handling gives no
     * container.
     */
    public UIActionContainer addPrizes(String actionId, HashMap<String, Double> mapCoursePrice,
                                            double billPrice, ArrayList<UICourseInCart> currentCourseMapping,
                                            ArrayList<UIActionCourse> currentActionCourses) {
        if (actionId == null)
            return null;
        ArrayList<InfoActionPrize> prizes = new ArrayList<>();
        // The action comes from the database, but its prize must also be in the cache built at
        // construction for this to find anything.
        UIAction action = getAction(actionId);
        if (action.eventType == 1) {
            prizes = getPrizes1(actionId);
        }
        else if (action.eventType == 2) {
            prizes = getPrizes2(actionId);
        }
        else if (action.eventType == 3) {
            prizes = getPrizes3(actionId);
        }
        else if (action.eventType == 4) {
            prizes = getPrizes4(actionId);
        }
        else if (action.eventType == 5) {
            prizes = getPrizes5(actionId);
        }
        // Each getPrizesN stops at its first match, so the list holds at most one prize here.
        if (prizes.size() > 0) {    // only consider the first received
            UIActionContainer fetchedValues = handlePrize(prizes.get(0).getPrize(billPrice), mapCoursePrice,
                    currentCourseMapping, currentActionCourses, action);
            return fetchedValues;
        }
        else
            return null;
    }

    /**
     * Unpacks the prize map by type: type 1 reads the lists under course_id, count and value plus
     * one type string; type 2 reads the lists under course_id, value and type; types 3 and 5 read
     * one value. The casts require the map to hold exactly those types, otherwise a
     * ClassCastException is thrown.
     */
    private UIActionContainer handlePrize(HashMap<String, Object> result, HashMap<String, Double> mapCoursePrice,
                                            ArrayList<UICourseInCart> currentCourseMapping,
                                            ArrayList<UIActionCourse> currentActionCourses, UIAction action){
        int eventType = action.eventType;
        if (eventType == 1) {
            InfoActionCondition1 cond = getCondition1(action.id);
            // Defaults to one when the action has no cached condition, so the prize counts are
            // then used unscaled.
            int bonusCount = 1;
            if (cond != null) {
                bonusCount = cond.getPrizeCount(mapCoursePrice);
            }
            ArrayList<String> courseIds = (ArrayList<String>)result.get("course_id");
            ArrayList<Integer> counts = (ArrayList<Integer>)result.get("count");
            ArrayList<Double> values = (ArrayList<Double>)result.get("value");
            String type = (String)result.get("type");
            return handleActionPrize1(action.id, courseIds, counts, values, type, bonusCount);
        }
        else if (eventType == 2) {
            ArrayList<String> courseIds = (ArrayList<String>)result.get("course_id");
            ArrayList<Double> values = (ArrayList<Double> )result.get("value");
            ArrayList<String> types = (ArrayList<String>)result.get("type");
            return handleActionPrize2(action.id, courseIds, values, types, currentCourseMapping, currentActionCourses);
        }
        else if (eventType == 3) {
            // The cast unboxes an Integer, so the map must hold an Integer under value; a Double
            // there throws ClassCastException.
            int value = (int)result.get("value");
            String type = (String)result.get("type");
            return handleActionPrize3(action.id, value, type);
        }
        else if (eventType == 4) {
            int value = (int)result.get("value");
            String type = (String)result.get("type");
            // The type-4 result is discarded, so this branch always ends in the null return below.
            handleActionPrize4(action.id, value, type);
        }
        else if (eventType == 5) {
            int value = (int)result.get("value");
            return handleActionPrize5(action.id, value);
        }
        return null;
    }

    private ArrayList<UICourse> getCourses(ArrayList<String> courseIds) {
        return CourseTable.getUICourses(mHandler, courseIds);
    }

    /**
     * Pairs courseIds with counts and values by index, so the three lists must be the same length;
     * a repeated course id keeps its last value and count. One UIActionCourse is built for each
     * course returned by CourseTable, in that order, and an id with no course row gives no entry.
     */
    private UIActionContainer handleActionPrize1(String actionId, ArrayList<String> courseIds, ArrayList<Integer> counts,
                                                 ArrayList<Double> values, String type, int bonusCount) {
        HashMap<String, Double> mapCourseIdSale = new HashMap<>();
        HashMap<String, Integer> mapCourseIdCount = new HashMap<>();
        ArrayList<UICourse> courses = getCourses(courseIds);
        // Each course returned by getCourses must have its id in courseIds, because its sale value
        // and count are unboxed from these maps below.
        for (int i=0; i < courseIds.size(); i++) {
            mapCourseIdSale.put(courseIds.get(i), values.get(i));
            mapCourseIdCount.put(courseIds.get(i), counts.get(i));
        }
        ArrayList<UIActionCourse> actionCourses = new ArrayList<>(courses.size());
        for (int i=0; i < courses.size(); i++) {
            UICourse course = courses.get(i);
            UIActionCourse actionCourse = new UIActionCourse();
            // For a non-discount prize, the stored value becomes the course's sale price; for a
            // discount prize, the course keeps its own price and the value becomes the discount.
            if (!"discount".equals(type))
                actionCourse.courseSale = mapCourseIdSale.get(course.id);
            else {
                actionCourse.courseSale = course.coursePrice;
                // intValue truncates, so a stored discount of 15.7 becomes 15.
                actionCourse.discount = mapCourseIdSale.get(course.id).intValue();
            }
            actionCourse.type = type;
            actionCourse.course = course;

            // The prize count is multiplied by the condition's bonusCount: a prize of 1 with a
            // bonusCount of 3 gives a count of 3.
            actionCourse.count = mapCourseIdCount.get(course.id) * bonusCount;
            actionCourse.actionId = actionId;
            actionCourses.add(actionCourse);
        }
        UIActionContainer container = new UIActionContainer();
        container.marketingId = actionId;
        container.eventType = 1;
        container.coursesInAction = actionCourses;
        container.bonusCount = bonusCount;
        return container;
    }

    /**
     * Returns the course ids and counts of the first cached type-1 prize for this action, using
     * getPrize(null); when none matches, both lists in the pair are empty.
     */
    public Pair<ArrayList<String>, ArrayList<Integer>> getRawPrizeForAction1 (UIAction action) {
        InfoActionPrize1 prize1 = null;
        for (InfoActionPrize1 prize: mActionPrize1) {
            if (prize.actionId.equals(action.id)) {
                prize1 = prize;
                break;
            }
        }
        if (prize1 == null)
            return new Pair<ArrayList<String>, ArrayList<Integer>>(new ArrayList<String>(), new ArrayList<Integer>());

        HashMap<String, Object> prizeHashMap = prize1.getPrize(null);
        ArrayList<String> courseIds = (ArrayList<String>)prizeHashMap.get("course_id");
        ArrayList<Integer> counts = (ArrayList<Integer>)prizeHashMap.get("count");
        return new Pair<>(courseIds, counts);
    }

    /**
     * Splits the cart into items whose course is in the prize and items that stay in the cart,
     * merges the matching items with the action courses already applied, and prices the merged
     * entries from the prize. currentCourses is cleared and refilled in place, so the caller's
     * list ends up holding the merged courses.
     */
    private UIActionContainer handleActionPrize2(String actionId, ArrayList<String> courseIds,
                                                 ArrayList<Double> values, ArrayList<String> types,
                                                 ArrayList<UICourseInCart> currentCourseInCart,
                                                 ArrayList<UIActionCourse> currentCourses) {
        UIActionContainer container = new UIActionContainer();
        ArrayList<UICourseInCart> updatedCourseInCart = new ArrayList<>();
        // check which course in cart can be applied to discount
        ArrayList<UIActionCourse> courseCandidatesForAction2 = new ArrayList<>();
        // Matching cart items become candidates with the cart count; all other items are kept, in
        // order, in updatedCourseInCart.
        for (int i=0; i < currentCourseInCart.size(); i++) {
            UICourseInCart cartItem = currentCourseInCart.get(i);
            if (courseIds.contains(cartItem.course.id)) {
                UIActionCourse candidate = new UIActionCourse();
                candidate.course = cartItem.course;
                candidate.actionId = actionId;
                candidate.count = cartItem.count;
                courseCandidatesForAction2.add(candidate);
            }
            else
                updatedCourseInCart.add(cartItem);
        }
        // now go thru the reference to see if any course is left in current value
        HashMap<String, Integer> mapCourseIdxInReference = new HashMap<>();
        // The new candidates come first and the previously applied courses after them; they are
        // copied before currentCourses is cleared, so none of them is lost.
        courseCandidatesForAction2.addAll(currentCourses);
        currentCourses.clear();
        // Merges by course id, keeping the slot of the first occurrence. For example, cart A×2 and
        // previous A×1 give candidates [A×2, A×1]; the second A adds 2 to its count and takes slot
        // 0, leaving one A×3.
        for (int i=0; i < courseCandidatesForAction2.size(); i++) { // if there exists in refence, add count to it
            UIActionCourse item = courseCandidatesForAction2.get(i);
            Integer index = mapCourseIdxInReference.get(item.course.id);
            if (index == null) {
                // not in previous values, add to current value
                mapCourseIdxInReference.put(item.course.id, currentCourses.size());
                currentCourses.add(item);
            }
            else {
                // already in previous values
                UIActionCourse courseWithSameId = currentCourses.get(index);
                // The later object replaces the earlier one in its slot, so only the summed count
                // survives from the earlier entry.
                item.count += courseWithSameId.count;
                currentCourses.set(index, item);
            }
        }

        ArrayList<UIActionCourse> fetchedRet = new ArrayList<>();
        // Each merged course takes its value and type from the first index where its id appears in
        // courseIds; a merged course not in courseIds is left out of the returned list but stays
        // in currentCourses.
        for (int i=0; i < currentCourses.size(); i++) {
            UIActionCourse actionCourse = currentCourses.get(i);
            for (int j=0; j < courseIds.size();j++) {
                if (courseIds.get(j).equals(actionCourse.course.id)) {
                    double value = values.get(j);
                    String type = types.get(j);
                    // A discount keeps the course price as the sale price and stores the value
                    // truncated to an int; any other type uses the value as the sale price and
                    // sets the discount to 0.
                    actionCourse.courseSale = "discount".equals(type) ?
                            actionCourse.course.coursePrice : value;
                    actionCourse.discount = "discount".equals(type) ? (int)value : 0;
                    actionCourse.actionId = actionId;
                    actionCourse.type = type;
                    fetchedRet.add(actionCourse);
                    break;
                }
            }
        }

        // The container carries both the cart items not covered by this prize and the priced
        // action courses.
        container.courseInCarts = updatedCourseInCart;
        container.coursesInAction = fetchedRet;
        container.marketingId = actionId;
        container.eventType = 2;
        return container;
    }

    /**
     * Builds a percent container for a type-3 prize. A non-discount value is moved into
     * accumulation and the discount becomes 0: type accumulation with value 5 gives discount 0 and
     * accumulation 5, while type discount with value 10 gives discount 10 and accumulation 0.
     */
    private UIActionContainer handleActionPrize3(String actionId, int value, String type) {
        UIActionPercent actionPercent = new UIActionPercent();
        actionPercent.actionId = actionId;
        int accumulation = 0;
        if (!"discount".equals(type)) {
            accumulation = value;
            value = 0;
        }
        actionPercent.discount = value;
        actionPercent.accumulation = accumulation;
        actionPercent.prizeType = type;
        actionPercent.actionType = 3;
        // Follows the same test as above, so isDiscount is true exactly when the value went into
        // the discount field.
        actionPercent.isDiscount = "discount".equals(type);
        UIActionContainer container = new UIActionContainer();
        container.marketingId = actionId;
        container.eventType = 3;
        container.percent = actionPercent;
        return container;
    }

    /**
     * Builds a percent container for a type-5 prize, always marked as a discount; unlike the
     * type-3 container, it sets neither prizeType nor accumulation.
     */
    private UIActionContainer handleActionPrize5(String actionId, int value) {
        UIActionPercent actionPercent = new UIActionPercent();
        actionPercent.discount = value;
        actionPercent.actionId = actionId;
        actionPercent.isDiscount = true;
        actionPercent.actionType = 5;
        UIActionContainer container = new UIActionContainer();
        container.marketingId = actionId;
        container.eventType = 5;
        container.percent = actionPercent;
        return container;
    }

    private UIActionPercent handleActionPrize4(String actionId, int value, String type) {
        return null;
    }

    /** Action 1 **/

    private void initAction1Values(UIAction action) {
        // Every type-1 action adds one condition and one prize, both built from its conditions
        // field, plus the action itself; the lists are created only when the first type-1 action
        // arrives.
        if (mActionCondition1 == null)
            mActionCondition1 = new ArrayList<>();
        mActionCondition1.add(new InfoActionCondition1(action.id, action.timeStart, action.timeEnd, action.conditions));
        if (mActionPrize1 == null)
            mActionPrize1 = new ArrayList<>();
        mActionPrize1.add(new InfoActionPrize1(action.id, action.conditions));
        if (mAction1 == null)
            mAction1 = new ArrayList<>();
        mAction1.add(action);
    }

    /**
     * Returns the cached type-1 actions whose condition is met by the course map at serverTime.
     * With ignoreTodayValidation true, ignored ids are skipped; with false, every met action is
     * returned. An empty list is returned when there are no type-1 actions.
     */
    private ArrayList<UIAction> checkForAction1(HashMap<String, Double> mapCourseIdCount, String serverTime, boolean ignoreTodayValidation) {
        if (mActionCondition1 == null)
            return new ArrayList<>();
        ArrayList<UIAction> meetActions1 = new ArrayList<>();
        for (int i=0; i < mActionCondition1.size(); i++) {
            InfoActionCondition1 cond1 = mActionCondition1.get(i);
            if (ignoreTodayValidation) {
                if (cond1.meetConditions(mapCourseIdCount, serverTime) && !mIgnoredActions.contains(cond1.actionId))
                    meetActions1.add(getAction1ById(cond1.actionId));
            }
            else if (cond1.meetConditions(mapCourseIdCount, serverTime))
                meetActions1.add(getAction1ById(cond1.actionId));
        }
        return meetActions1;
    }

    /**
     * Linear search by id; returns null when no cached type-1 action matches.
     */
    private UIAction getAction1ById(String id) {
        for (UIAction action: mAction1) {
            if (action.id.equals(id))
                return action;
        }
        return null;
    }

    /**
     * Returns the first cached type-1 condition with this id, or null.
     */
    private InfoActionCondition1 getCondition1(String id) {
        for (InfoActionCondition1 cond:mActionCondition1) {
            if (cond.actionId.equals(id))
                return cond;
        }
        return null;
    }

    /**
     * Stops at the first match, so the result has zero or one prize.
     */
    private ArrayList<InfoActionPrize> getPrizes1(String actionId) {
        ArrayList<InfoActionPrize> prizes = new ArrayList<>();
        for (int i=0; i< mActionPrize1.size(); i++) {
            InfoActionPrize1 prize = mActionPrize1.get(i);
            if (prize.actionId.equals(actionId)) {
                prizes.add(prize);
                break;
            }
        }
        return prizes;
    }

    /** Action 2 **/

    private void initAction2Values(UIAction action) {
        // Same per-type build as for type 1, with the type-2 condition and prize classes.
        if (mActionCondition2 == null)
            mActionCondition2 = new ArrayList<>();
        mActionCondition2.add(new InfoActionCondition2(action.id, action.timeStart, action.timeEnd, action.conditions));
        if (mActionPrize2 == null)
            mActionPrize2 = new ArrayList<>();
        mActionPrize2.add(new InfoActionPrize2(action.id, action.conditions));
        if (mAction2 == null)
            mAction2 = new ArrayList<>();
        mAction2.add(action);
    }

    /**
     * Same filtering as checkForAction1, applied to the type-2 conditions and the map given by the
     * caller.
     */
    private ArrayList<UIAction> checkForAction2(HashMap<String, Double> mapCourseIdCost, String serverTime, boolean ignoreTodayValidation) {
        if (mActionCondition2 == null)
            return new ArrayList<>();
        ArrayList<UIAction> meetActions = new ArrayList<>(mActionCondition2.size());
        for (int i=0; i < mActionCondition2.size(); i++) {
            InfoActionCondition2 cond2 = mActionCondition2.get(i);
            if (ignoreTodayValidation) {
                if (cond2.meetConditions(mapCourseIdCost, serverTime) && !mIgnoredActions.contains(cond2.actionId))
                    meetActions.add(getAction2ById(cond2.actionId));
            }
            else if (cond2.meetConditions(mapCourseIdCost, serverTime))
                meetActions.add(getAction2ById(cond2.actionId));
        }
        return meetActions;
    }

    /**
     * Linear search by id; returns null when no cached type-2 action matches.
     */
    private UIAction getAction2ById(String id) {
        for (UIAction action: mAction2) {
            if (action.id.equals(id))
                return action;
        }
        return null;
    }

    /**
     * Stops at the first match, so the result has zero or one prize.
     */
    private ArrayList<InfoActionPrize> getPrizes2(String actionId) {
        ArrayList<InfoActionPrize> prizes = new ArrayList<>();
        for (int i=0; i< mActionPrize2.size(); i++) {
            InfoActionPrize2 prize = mActionPrize2.get(i);
            if (prize.actionId.equals(actionId)) {
                prizes.add(prize);
                break;
            }
        }
        return prizes;
    }

    /** Action 3 **/

    private void initAction3Values(UIAction action) {
        // Same per-type build as for type 1, with the type-3 condition and prize classes.
        if (mActionCondition3 == null)
            mActionCondition3 = new ArrayList<>();
        mActionCondition3.add(new InfoActionCondition3(action.id, action.timeStart, action.timeEnd, action.conditions));
        if (mActionPrize3 == null)
            mActionPrize3 = new ArrayList<>();
        mActionPrize3.add(new InfoActionPrize3(action.id, action.conditions));
        if (mAction3 == null)
            mAction3 = new ArrayList<>();
        mAction3.add(action);
    }

    /**
     * Checks the type-3 conditions against the bill price instead of a course map; the ignore-list
     * rule is the same as for type 1.
     */
    private ArrayList<UIAction> checkForAction3(double billPrice, String serverTime, boolean ignoreTodayValidation) {
        if (mActionCondition3 == null)
            return new ArrayList<>();
        ArrayList<UIAction> meetActions = new ArrayList<>(mActionCondition3.size());
        for (int i=0; i < mActionCondition3.size(); i++) {
            InfoActionCondition3 cond3 = mActionCondition3.get(i);
            if (ignoreTodayValidation) {
                if (cond3.meetConditions(billPrice, serverTime) && !mIgnoredActions.contains(cond3.actionId))
                    meetActions.add(getAction3ById(cond3.actionId));
            }
            else if (cond3.meetConditions(billPrice, serverTime))
                meetActions.add(getAction3ById(cond3.actionId));
        }
        return meetActions;
    }

    /**
     * Linear search by id; returns null when no cached type-3 action matches.
     */
    private UIAction getAction3ById(String id) {
        for (UIAction action: mAction3) {
            if (action.id.equals(id))
                return action;
        }
        return null;
    }
    /**
     * Stops at the first match, so the result has zero or one prize.
     */
    private ArrayList<InfoActionPrize> getPrizes3(String actionId) {
        ArrayList<InfoActionPrize> prizes = new ArrayList<>();
        for (int i=0; i< mActionPrize3.size(); i++) {
            InfoActionPrize3 prize = mActionPrize3.get(i);
            if (prize.actionId.equals(actionId)) {
                prizes.add(prize);
                break;
            }
        }
        return prizes;
    }

    /** Action 4 **/

    private void initAction4Values(UIAction action) {
        // Same per-type build as for type 1, with the type-4 condition and prize classes.
        if (mActionCondition4 == null)
            mActionCondition4 = new ArrayList<>();
        mActionCondition4.add(new InfoActionCondition4(action.id, action.timeStart, action.timeEnd, action.conditions));
        if (mActionPrize4 == null)
            mActionPrize4 = new ArrayList<>();
        mActionPrize4.add(new InfoActionPrize4(action.id, action.conditions));
        if (mAction4 == null)
            mAction4 = new ArrayList<>();
        mAction4.add(action);
    }

    /**
     * Public, and never called by either getAll method in this class, so type-4 actions are
     * reported only to callers who use it directly.
     */
    public ArrayList<UIAction> checkForAction4(double billPrice, String serverTime, boolean ignoreTodayValidation) {
        if (mActionCondition4 == null)
            return new ArrayList<>();
        ArrayList<UIAction> meetActions = new ArrayList<>(mActionCondition4.size());
        for (int i=0; i < mActionCondition4.size(); i++) {
            InfoActionCondition4 cond4 = mActionCondition4.get(i);
            if (ignoreTodayValidation) {
                if (cond4.meetConditions(billPrice, serverTime) && !mIgnoredActions.contains(cond4.actionId))
                    meetActions.add(getAction4ById(cond4.actionId));
            }
            else if (cond4.meetConditions(billPrice, serverTime))
                meetActions.add(getAction4ById(cond4.actionId));
        }
        return meetActions;
    }

    /**
     * Linear search by id; returns null when no cached type-4 action matches.
     */
    private UIAction getAction4ById(String id) {
        for (UIAction action: mAction4) {
            if (action.id.equals(id))
                return action;
        }
        return null;
    }

    /**
     * Stops at the first match, so the result has zero or one prize.
     */
    private ArrayList<InfoActionPrize> getPrizes4(String actionId) {
        ArrayList<InfoActionPrize> prizes = new ArrayList<>();
        for (int i=0; i< mActionPrize4.size(); i++) {
            InfoActionPrize4 prize = mActionPrize4.get(i);
            if (prize.actionId.equals(actionId)) {
                prizes.add(prize);
                break;
            }
        }
        return prizes;
    }

    /** Action 5 **/

    private void initAction5Values(UIAction action) {
        if (mActionCondition5 == null)
            mActionCondition5 = new ArrayList<>();
        // Unlike the other types, the type-5 condition gets only the id and the time window, not
        // the action's conditions; the prize still gets them.
        mActionCondition5.add(new InfoActionCondition5(action.id, action.timeStart, action.timeEnd));
        if (mActionPrize5 == null)
            mActionPrize5 = new ArrayList<>();
        mActionPrize5.add(new InfoActionPrize5(action.id, action.conditions));
        if (mAction5 == null)
            mAction5 = new ArrayList<>();
        mAction5.add(action);
    }

    /**
     * Checks the type-5 conditions against the bill price, with the same ignore-list rule as the
     * other checks.
     */
    private ArrayList<UIAction> checkForAction5(double billPrice, String serverTime, boolean ignoreTodayValidation) {
        if (mActionCondition5 == null)
            return new ArrayList<>();
        ArrayList<UIAction> meetActions = new ArrayList<>(mActionCondition5.size());
        for (int i=0; i < mActionCondition5.size(); i++) {
            InfoActionCondition5 cond5 = mActionCondition5.get(i);
            if (ignoreTodayValidation) {
                if (cond5.meetConditions(billPrice, serverTime) && !mIgnoredActions.contains(cond5.actionId))
                    meetActions.add(getAction5ById(cond5.actionId));
            }
            else if (cond5.meetConditions(billPrice, serverTime))
                meetActions.add(getAction5ById(cond5.actionId));
        }
        return meetActions;
    }

    /**
     * Linear search by id; returns null when no cached type-5 action matches.
     */
    private UIAction getAction5ById(String id) {
        for (UIAction action: mAction5) {
            if (action.id.equals(id))
                return action;
        }
        return null;
    }
    /**
     * Stops at the first match, so the result has zero or one prize.
     */
    private ArrayList<InfoActionPrize> getPrizes5(String actionId) {
        ArrayList<InfoActionPrize> prizes = new ArrayList<>();
        for (int i=0; i< mActionPrize5.size(); i++) {
            InfoActionPrize5 prize = mActionPrize5.get(i);
            if (prize.actionId.equals(actionId)) {
                prizes.add(prize);
                break;
            }
        }
        return prizes;
    }

    /**
     * Same selection as getAllActivatedActions, but passes false to each check, so actions in the
     * ignore list are still returned.
     */
    public ArrayList<UIAction> getAllBillActions(HashMap<String, Double> mapCourseIdCount, double billPrice, boolean useMapping,
                                                           boolean showOrderEvents) {
        ArrayList<UIAction> activeActions = new ArrayList<>();
        String serverTime = SettingTable.getServerTime(mHandler);
        if (useMapping) {
            // check for actio 1 and 2
            ArrayList<UIAction> actions1 = checkForAction1(mapCourseIdCount, serverTime, false);
            ArrayList<UIAction> actions2 = checkForAction2(mapCourseIdCount, serverTime, false);
            activeActions.addAll(actions1);
            activeActions.addAll(actions2);
        }
        else {
            ArrayList<UIAction> actions3 = checkForAction3(billPrice, serverTime, false);
            ArrayList<UIAction> actions5 = checkForAction5(billPrice, serverTime, false);
            activeActions.addAll(actions3);
            activeActions.addAll(actions5);
        }
        if (!showOrderEvents)
            activeActions = removeClientRelatedActions(activeActions);
        return activeActions;
    }

    // only action 3 and 5
    public ArrayList<UIActionContainer> getClosedBillActionPrizes(boolean allowAccumulation, ArrayList<UIAction> actions
                                                                        ) {
        // Collects the cached prizes of the given type-3 and type-5 actions, skipping every other
        // type, and builds one container per prize from getPrize(null). The branch taken below
        // follows prize.getType(), not the action's eventType.
        ArrayList<UIActionContainer> fetchedAction34 = new ArrayList<>();
        ArrayList<InfoActionPrize> prizes34 = new ArrayList<>();
        for (UIAction action: actions) {
            if (action.eventType == 3)
                prizes34.addAll(getPrizes3(action.id));
            else if (action.eventType == 5)
                prizes34.addAll(getPrizes5(action.id));
        }

        for (InfoActionPrize prize: prizes34) {
            HashMap<String, Object> result = prize.getPrize(null);
            if (prize.getType() == 3) {
                int value = (int)result.get("value");
                String type = (String)result.get("type");
                // A type-3 prize of type accumulation is added only when allowAccumulation is
                // true; any other type string is always added.
                if (type.equals("accumulation")) {
                    if (allowAccumulation) {
                        UIActionContainer actionPrize = handleActionPrize3(prize.actionId, value, type);
                        fetchedAction34.add(actionPrize);
                    }
                }
                else {
                    UIActionContainer actionPrize = handleActionPrize3(prize.actionId, value, type);
                    fetchedAction34.add(actionPrize);
                }
            }
            else if (prize.getType() == 5) {
                // Type-5 prizes are always added, whatever allowAccumulation says.
                int value = (int)result.get("value");
                UIActionContainer actionPrize = handleActionPrize5(prize.actionId, value);
                fetchedAction34.add(actionPrize);
            }
        }
        return fetchedAction34;
    }
}
