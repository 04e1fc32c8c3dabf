/*
 * Checks promotion logic in two layers: condition and prize classes built straight from their JSON
 * strings with no Backend, then ActionManager, the menu and search presenters and
 * BillDetailPresenter running over a logged-in Backend. Presenters get a view proxy that ignores
 * every call, so results are read back through presenter getters. Each Backend test builds its own
 * Backend and closes it in a finally block, so a failing assertion still releases it.
 */
package com.lorletor.waiter;

import static com.lorletor.waiter.Backend.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorletor.waiter.marketing.ActionManager;
import com.lorletor.waiter.marketing.condition.InfoActionCondition1;
import com.lorletor.waiter.marketing.condition.InfoActionCondition2;
import com.lorletor.waiter.marketing.condition.InfoActionCondition3;
import com.lorletor.waiter.marketing.condition.InfoActionCondition5;
import com.lorletor.waiter.marketing.prize.InfoActionPrize1;
import com.lorletor.waiter.marketing.prize.InfoActionPrize3;
import com.lorletor.waiter.marketing.prize.InfoActionPrize5;
import com.lorletor.waiter.presenter.BillDetailPresenter;
import com.lorletor.waiter.presenter.MenuPresenter;
import com.lorletor.waiter.presenter.SearchMenuPresenter;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.ui_models.UIActionContainer;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UICourseInCart;
import com.lorletor.waiter.ui_models.UIModifier;
import com.lorletor.waiter.view_interactor.BillDetailView;
import com.lorletor.waiter.view_interactor.MenuView;
import com.lorletor.waiter.view_interactor.SearchMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The promotion rules (conditions, prizes, ActionManager) and the cart arithmetic the order
 * screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionRulesTest {

    /**
     * Needs two of course A and awards one course M priced at 0; it feeds both
     * InfoActionCondition1 and InfoActionPrize1.
     */
    private static final String TWO_BORSCHT = "{\"courses\":[{\"id\":\"A\",\"quantity\":2}],"
            + "\"prize\":{\"type\":\"price\",\"courses\":[{\"id\":\"M\",\"quantity\":1,\"value\":0}]}}";

    @Test
    public void conditionsAndPrizesFollowTheirRules() {
        InfoActionCondition1 both = new InfoActionCondition1("1", null, null, TWO_BORSCHT);
        // Exactly the required count meets the condition; 1.5 portions or a different course do
        // not.
        assertTrue(both.meetConditions(map("A", 2d), null));
        assertFalse(both.meetConditions(map("A", 1.5), null));
        assertFalse(both.meetConditions(map("B", 5d), null));
        // Five of A against a need of two gives 2 prizes, the whole number of times the condition
        // fits.
        assertEquals(2, both.getPrizeCount(map("A", 5d)));

        InfoActionCondition2 any = new InfoActionCondition2("2", null, null,
                "{\"courses\":[{\"id\":\"A\",\"value\":10,\"type\":\"discount\"},{\"id\":\"B\",\"value\":5,\"type\":\"price\"}]}");
        // Any one listed course is enough: B alone meets it, an unlisted C does not.
        assertTrue(any.meetConditions(map("B", 1d), null));
        assertFalse(any.meetConditions(map("C", 1d), null));

        InfoActionCondition3 amount = new InfoActionCondition3("3", null, null, "{\"amount\":1000,\"value\":5,\"type\":\"discount\"}");
        // The amount bound is inclusive: 1000 meets a threshold of 1000, 999.99 does not.
        assertTrue(amount.meetConditions(1000d, null));
        assertFalse(amount.meetConditions(999.99, null));

        // The time window holds its start and not its end.
        InfoActionCondition5 evening = new InfoActionCondition5("5", "18:00", "23:00");
        assertTrue(evening.meetConditions(null, "2024-05-01 18:00"));
        assertFalse(evening.meetConditions(null, "2024-05-01 23:00"));
        // An amount of 0 is always reached, yet noon falls outside the evening window, so the time
        // check alone refuses it.
        assertFalse(new InfoActionCondition3("3", "18:00", "23:00", "{\"amount\":0,\"value\":5,\"type\":\"discount\"}")
                .meetConditions(10d, "2024-05-01 12:00"));

        HashMap<String, Object> free = new InfoActionPrize1("1", TWO_BORSCHT).getPrize(null);
        // The prize map carries parallel lists, course_id and count, one entry per prize course.
        assertEquals(List.of("M"), free.get("course_id"));
        assertEquals(List.of(1), free.get("count"));
        assertEquals("price", free.get("type"));
        InfoActionPrize3 accumulation = new InfoActionPrize3("3", "{\"value\":3,\"type\":\"accumulation\"}");
        assertTrue(accumulation.isAccumulation());
        assertEquals(3, accumulation.getPrize(null).get("value"));
        // InfoActionPrize5 reads its JSON key "discount" but reports it under "value".
        assertEquals(10, new InfoActionPrize5("5", "{\"discount\":10}").getPrize(null).get("value"));
    }

    @Test
    public void theActionManagerOffersAndPricesTheSeededPromotions() {
        // loggedIn returns the same Backend, so it can be chained; id(n) builds the seeded ids the
        // tests compare.
        Backend b = new Backend().loggedIn(id(102));
        try {
            ActionManager manager = new RepositoryFactory(b.app).getActionManager();
            // Two of course 401 activate promotion 901 alone; one portion activates nothing.
            assertEquals(List.of(id(901)), ids(manager.getAllActivatedActions(map(id(401), 2d), 0, true, true)));
            assertTrue(manager.getAllActivatedActions(map(id(401), 1d), 0, true, true).isEmpty());

            // Five of 401 earn 2 bonuses, and the prize line is course 408 with count 2 at a sale
            // price of 0, so the prize count scales with the bonus count.
            UIActionContainer prize = manager.addPrizes(id(901), map(id(401), 5d), 0, new ArrayList<>(), new ArrayList<>());
            assertEquals(2, prize.bonusCount);
            assertEquals(id(408), prize.coursesInAction.get(0).course.id);
            assertEquals(2, prize.coursesInAction.get(0).count, 0);
            assertEquals(0, prize.coursesInAction.get(0).courseSale, 0);

            // On closing: the 10 % of 903 always, the 5 % of 902 from a bill of 1000.
            assertEquals(List.of(id(903)), ids(manager.getAllActivatedActions(null, 999, false, false)));
            List<UIAction> closing = manager.getAllActivatedActions(null, 1000, false, false);
            // At 1000 the amount-bound 902 joins 903, and prizes below come back in the same
            // order: 5 % then 10 %.
            assertEquals(List.of(id(902), id(903)), ids(closing));
            List<UIActionContainer> prizes = manager.getClosedBillActionPrizes(false, new ArrayList<>(closing));
            assertEquals(5, prizes.get(0).percent.discount);
            assertEquals(10, prizes.get(1).percent.discount);

            // Once 901 is on the ignore list, the cart that activated it offers nothing.
            manager.addToIgnoreList(id(901));
            assertTrue(manager.getAllActivatedActions(map(id(401), 2d), 0, true, true).isEmpty());
        } finally {
            b.close();
        }
    }

    /**
     * Choosing another promotion in the menu or in search applies that one, not the first.
     */
    @Test
    public void anotherChosenPromotionReplacesTheFirst() {
        Backend b = new Backend();
        // A second promotion, 904, giving 50 % off course 406 and valid from yesterday for a
        // month, inserted before login.
        b.execute("INSERT INTO \"MarketingEvent\" (\"Id\", \"EventType\", \"Title\", \"Validity\", \"DateFrom\", \"DateTo\","
                + " \"Days\", \"Status\", \"Conditions\", \"TotalPrizesCount\") VALUES ('" + id(904) + "', 2, 'Чай за полцены', 30,"
                + " current_date - 1, current_date + 30, 127, 1,"
                + " '{\"courses\":[{\"id\":\"" + id(406) + "\",\"value\":50,\"type\":\"discount\"}]}', 0)");
        b.loggedIn(id(102));
        try {
            RepositoryFactory factory = new RepositoryFactory(b.app);
            SearchMenuPresenter search = new SearchMenuPresenter(factory, view(SearchMenuView.class));
            // The cart holds two of 401 and one of 406, with 901 as the first chosen promotion.
            search.initCartValues(cart(b, 401, 401, 406), new ArrayList<>(), id(901), false, null);
            search.handleActionSelection(id(904), null);
            assertEquals(id(904), search.getSelectedAction().id);
            // After switching to 904, the cart keeps only the two 401 portions, and 406 is listed
            // as an action course at 50 % discount.
            assertEquals(List.of(id(401), id(401)), courseIds(search.getCoursesFromCart()));
            assertEquals(50, search.getActionCourses().get(0).discount);

            MenuPresenter menu = new MenuPresenter(factory, view(MenuView.class));
            // A fresh cart list is built so the menu presenter does not start from lines the
            // search presenter changed.
            menu.initCartValues(cart(b, 401, 401, 406), new ArrayList<>(), id(901), false, null);
            menu.handleActionSelection(id(904), null);
            assertEquals(id(904), menu.getSelectedAction().id);
            assertEquals(List.of(id(401), id(401)), courseIds(menu.getCoursesFromCart()));
        } finally {
            b.close();
        }
    }

    @Test
    public void theCartMergesEqualLinesAndCountsAndPricesThem() {
        Backend b = new Backend().loggedIn(id(102));
        try {
            BillDetailPresenter cart = new BillDetailPresenter(new RepositoryFactory(b.app), view(BillDetailView.class));
            cart.loadBillDetail(null, id(952), id(102), "Иван", 10, null, null, 0, null, null, 0, 0, null, null);
            // Two increments of 401 merge into one line of 2; with 406 that is two lines, three
            // units and 2 × 350 + 100 = 800.
            cart.increment(id(401), 1, -1, false);
            cart.increment(id(401), 1, -1, false);
            cart.increment(id(406), 1, -1, false);
            assertEquals(2, cart.getCartCourses().size());
            assertEquals(3, cart.getCartCoursesCount(), 0);
            assertEquals(2 * 350 + 100, cart.getCourseAmount(), 0.001);

            // An edited line takes its new count and modifiers and stays apart from a plain line;
            // edited to the same set as another line, it merges into that one.
            UIModifier sourCream = new UIModifier();
            sourCream.id = id(502);
            sourCream.title = "Сметана";
            // A 401 with sour cream is a different set of modifiers, so after the next increment
            // the cart holds three lines.
            cart.addCourseToCart(id(401), 1, 0, new ArrayList<>(List.of(sourCream)));
            cart.increment(id(401), 1, -1, false);
            assertEquals(3, cart.getCartCourses().size());
            // Adding 401 with the same sour cream set again merges with that line, leaving two
            // lines and three units.
            cart.addCourseToCart(id(401), 1, 2, new ArrayList<>(List.of(sourCream)));
            assertEquals(2, cart.getCartCourses().size());
            assertEquals(3, cart.getCartCoursesCount(), 0);

            // Taking 406 down from 1 removes its line, leaving one line of two units.
            cart.decrement(id(406), 1, 1);
            assertEquals(1, cart.getCartCourses().size());
            assertEquals(2, cart.getCartCoursesCount(), 0);
        } finally {
            b.close();
        }
    }

    // ---- helpers ----

    private static HashMap<String, Double> map(String courseId, double count) {
        // A one-entry cart map of course id to portion count, the form the conditions and
        // ActionManager read.
        HashMap<String, Double> map = new HashMap<>();
        map.put(courseId, count);
        return map;
    }

    private static List<String> ids(List<UIAction> actions) {
        List<String> ids = new ArrayList<>();
        for (UIAction action : actions) ids.add(action.id);
        return ids;
    }

    private static List<String> courseIds(List<UICourseInCart> lines) {
        List<String> ids = new ArrayList<>();
        for (UICourseInCart line : lines) {
            // Each line's id is repeated count times, so carts compare as flat lists; a line of 2
            // gives its id twice.
            for (int i = 0; i < line.count; i++) ids.add(line.course.id);
        }
        return ids;
    }

    /**
     * Cart lines of one portion each, merged per course, from the loaded menu.
     */
    private static ArrayList<UICourseInCart> cart(Backend b, int... courses) {
        // LinkedHashMap keeps menu order; an id repeated in courses adds a portion to its line,
        // and ids missing from the menu are skipped, so 401, 401, 406 gives 401 × 2 then 406 × 1.
        Map<String, UICourseInCart> lines = new LinkedHashMap<>();
        for (UICourse course : new RepositoryFactory(b.app).getDbManager().loadAllActiveCourses()) {
            for (int n : courses) {
                if (!course.id.equals(id(n))) continue;
                UICourseInCart line = lines.computeIfAbsent(course.id, k -> new UICourseInCart());
                line.course = course;
                line.count++;
            }
        }
        return new ArrayList<>(lines.values());
    }

    /**
     * A view that shows nothing; the rules are read back from the presenter.
     */
    private static <T> T view(Class<T> type) {
        // Every call returns null, which suits void callbacks; a view method returning a primitive
        // would fail when that null is unboxed.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null));
    }
}
