/*
 * Shows one bill's courses, cart, time tables, bonuses and promotion courses in a list, and routes
 * every user action to a BillDetailPresenter, which calls back through the BillDetailView methods
 * to redraw the list, open pages or show dialogs. The bill id and setup values arrive as
 * positional fragment arguments from newInstance. onCreate builds the presenter, and
 * onActivityCreated asks it to load the bill. Other pages are started for a result, and
 * onActivityResult passes their extras back to the presenter, so extra keys written and read here
 * must match. Dialogs are built lazily, reused, report through onDialogCallback, and are dropped
 * in onDetach because the instance is retained.
 */
package com.lorletor.waiter.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.presenter.BillDetailPresenter;
import com.lorletor.waiter.ui.activity.BillSettingsActivity;
import com.lorletor.waiter.ui.activity.CourseEditActivity;
import com.lorletor.waiter.ui.activity.ResignActivity;
import com.lorletor.waiter.ui.activity.SearchMenuActivity;
import com.lorletor.waiter.ui.adapter.BillDetailAdapter;
import com.lorletor.waiter.ui.dialog.ActionListDialog;
import com.lorletor.waiter.ui.dialog.BillTableDialog;
import com.lorletor.waiter.ui.dialog.CloseBillDialog;
import com.lorletor.waiter.ui.dialog.ClosedBillActionListDialog;
import com.lorletor.waiter.ui.dialog.DataLoadErrorDialog;
import com.lorletor.waiter.ui.dialog.DialogQrCode;
import com.lorletor.waiter.ui.dialog.ErrorDialog;
import com.lorletor.waiter.ui.dialog.OkCancelDialog;
import com.lorletor.waiter.ui.dialog.PermissionLoginDialog;
import com.lorletor.waiter.ui.dialog.StopListDialog;
import com.lorletor.waiter.ui.dialog.UserWithPermissionDialog;
import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.ui_models.UIActionContainer;
import com.lorletor.waiter.ui_models.UIActionCourse;
import com.lorletor.waiter.ui_models.UIActionPercent;
import com.lorletor.waiter.ui_models.UIBill;
import com.lorletor.waiter.ui_models.UIBillCourse;
import com.lorletor.waiter.ui_models.UIBillCourseContainer;
import com.lorletor.waiter.ui_models.UIBillCourseModifier;
import com.lorletor.waiter.ui_models.UIBillSettings;
import com.lorletor.waiter.ui_models.UIBillTable;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UICourseInCart;
import com.lorletor.waiter.ui_models.UIModifier;
import com.lorletor.waiter.ui_models.UITable;
import com.lorletor.waiter.ui_models.UIUser;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.BillDetailView;
import com.lorletor.waiter.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the presenter's view, as the adapter's click listener and as the callback target of
 * each dialog it opens, passing itself as this in each case. The host activity must implement
 * OnFragmentInteractionListener.
 */
public class BillDetailFragment extends BaseFragment implements BillDetailView,
        RecyclerViewItemClickListener, DialogCallback {
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BillDetailFragment.
     */
    public static BillDetailFragment newInstance(String param1,
                                                 String param2,
                                                 String param3,
                                                 double param4,
                                                 double param5,
                                                 int param6,
                                                 String param7,
                                                 String param8,
                                                 int param9,
                                                 String param10,
                                                 String param11) {
        // Each argument goes in under its own key. param1 is the bill id read in onCreate, and the
        // rest are read back in onActivityCreated with the same types. param4 and param5 must stay
        // doubles and param6 and param9 ints, or the typed reads fall back to their defaults.
        BillDetailFragment fragment = new BillDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putString(ARG_PARAM3, param3);
        args.putDouble(ARG_PARAM4, param4);
        args.putDouble(ARG_PARAM5, param5);
        args.putInt(ARG_PARAM6, param6);
        args.putString(ARG_PARAM7, param7);
        args.putString(ARG_PARAM8, param8);
        args.putInt(ARG_PARAM9, param9);
        args.putString(ARG_PARAM10, param10);
        args.putString(ARG_PARAM11, param11);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, with its presenter, adapter and dialog fields, across activity
        // recreation. The view is still rebuilt, which is why setAdapter checks the list's adapter
        // and onDetach drops the dialogs.
        setRetainInstance(true);

        LogManager.print(TAG, "new instance");

        // Only the bill id is read here. It stays null when no arguments were set, and it is
        // handed to the presenter in onActivityCreated.
        if (getArguments() != null) {
            mBillId = getArguments().getString(ARG_PARAM1);
        }

        // The presenter is made once per instance and survives recreation with it; every later
        // call in this class goes through it.
        mPresenter = new BillDetailPresenter(getRepositoryFactory(), this);
        // Read once while attached, so showLoading and showError can pass it later without
        // touching resources.
        mSuccessMessage = getString(R.string.request_finished_successfully);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        LogManager.print(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_bill_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LogManager.print(TAG, "onViewCreated");

        // Found again for each new view; shouldCreateFragment and setAdapter depend on this field.
        mRecyclerView = view.findViewById(R.id.recyclerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogManager.print(TAG, "onActivityCreated");

        Bundle arguments = null;

        // A missing argument bundle is replaced by an empty one, so every read below yields its
        // default: null for the strings, -1 for client deposit and service, and 0 for table
        // deposit and discount.
        if (getArguments() == null) {
            arguments = new Bundle();
        } else {
            arguments = getArguments();
        }

        String tableId = arguments.getString(ARG_PARAM2);
        String number = arguments.getString(ARG_PARAM3);
        double clientDeposit = arguments.getDouble(ARG_PARAM4, -1D);
        double tableDeposit = arguments.getDouble(ARG_PARAM5, 0D);
        int discount = arguments.getInt(ARG_PARAM6, 0);
        String clientId = arguments.getString(ARG_PARAM7);
        String clientName = arguments.getString(ARG_PARAM8);
        int service = arguments.getInt(ARG_PARAM9, -1);
        String hostessId = arguments.getString(ARG_PARAM10);
        String hostessName = arguments.getString(ARG_PARAM11);

        // -1 marks service as not given. For example, a missing param9 reads as -1 and the base
        // fragment's default service is used instead, so a real service value of -1 cannot be
        // passed through.
        if (service == -1) {
            service = getDefaultService();
        }

        // Runs each time the fragment's activity is created, including after recreation of this
        // retained instance, so the bill is requested again each time. The presenter answers
        // through showResult or showDataLoadErrorAndExit.
        mPresenter.loadBillDetail(mBillId, getTerminalId(), getWaiterId(),
                getWaiterName(), service,
                tableId, number, clientDeposit, clientId, clientName,
                tableDeposit, discount, hostessId, hostessName);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Presenter lifecycle calls mirror the fragment's: resume and pause bracket the visible
        // period, and destroy in onDestroy ends it.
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

        // Dialogs are dismissed after the presenter is destroyed. onDetach dismisses them too, and
        // a dialog that is not showing is skipped, so calling this twice changes nothing.
        mPresenter.destroy();

        dismissAnyOpenedDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        LogManager.print(TAG, "onAttach");

        // Any host that does not implement the listener fails here at attach time, rather than
        // later when counts or bill numbers are pushed to it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        LogManager.print(TAG, "onDetach");

        // While the listener is null, updateCountView and updateBillNumber skip their updates
        // until the next onAttach.
        mListener = null;

        // Each dialog was built with the old activity as context. Dismissing and nulling them
        // makes the lazy show methods build fresh dialogs against the next activity of this
        // retained instance.
        dismissAnyOpenedDialog();
        mActionListDialog = null;
        mBillTableDialog = null;
        mBillActionDialog = null;
        mStopListDialog = null;
        mLoginDialog = null;
        mUserWithPermissionDialog = null;
        mCloseBillDialog = null;
        mErrorDialog = null;
        mOkCancelDialog = null;
        mDataLoadErrorDialog = null;
        mQrCodeDialog = null;
    }

    @Override
    public void updateContent() {
        LogManager.print(TAG, "updateContent");
    }

    @Override
    public boolean shouldCreateFragment() {
        // True until onViewCreated has found the list, that is, until this instance has a view.
        return mRecyclerView == null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        LogManager.print(TAG, "setUserVisibleHint");

        if (isVisibleToUser) {
            getActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogManager.print(TAG, "onActivityResult => " + requestCode);

        // A result is used only when the started page returned RESULT_OK with data and this
        // fragment is still attached; otherwise nothing changes.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (data == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        // All three course pickers return the extras that openSearchView and createResultIntent
        // send. They go straight to addCoursesToCart, without the shouldUpdate check that
        // updateCartValues makes.
        if (requestCode == RequestCodes.MENU_ACTIVITY
                || requestCode == RequestCodes.POPULAR_COURSE_ACTIVITY
                || requestCode == RequestCodes.SEARCH_MENU_ACTIVITY) {
            String actionId = data.getStringExtra("action_id");
            ArrayList<String> ignoredActionIds = data.getStringArrayListExtra("ignored_action_ids");
            ArrayList<UICourseInCart> cartCourses = data.getParcelableArrayListExtra("cart_courses");
            ArrayList<UIActionCourse> actionCourses = data.getParcelableArrayListExtra("action_courses");
            mPresenter.addCoursesToCart(getWaiterId(),
                    actionId, cartCourses, actionCourses, ignoredActionIds);
        } else if (requestCode == RequestCodes.BILL_SETTINGS_ACTIVITY) {
            // Extra keys mirror those written by openBillDetailsView. Missing numbers fall back to
            // 0 and people count to 1, and the terminal id always comes from the base fragment,
            // not from the result.
            String billId = data.getStringExtra("billId");
            String terminalId = getTerminalId();
            String waiterId = data.getStringExtra("waiterId");
            String waiterName = data.getStringExtra("user_name");
            String clientId = data.getStringExtra("clientId");
            String clientName = data.getStringExtra("clientName");
            double clientDeposit = data.getDoubleExtra("deposit", 0);
            double[] clientDeposits = data.getDoubleArrayExtra("deposits");
            String[] restaurantIds = data.getStringArrayExtra("restaurantIds");
            String tableId = data.getStringExtra("tableId");
            String tableNumber = data.getStringExtra("tableNumber");
            double tableDeposit = data.getDoubleExtra("tableDeposit", 0);
            String hallId = data.getStringExtra("hallId");
            String hallTitle = data.getStringExtra("hallTitle");
            int discount = data.getIntExtra("discount", 0);
            double discountSum = data.getDoubleExtra("discount_sum", 0);
            int service = data.getIntExtra("service", 0);
            int accumulation = data.getIntExtra("accumulation", 0);
            String description = data.getStringExtra("description");
            String clientCardId = data.getStringExtra("clientCardId");
            int peopleCount = data.getIntExtra("people_count", 1);
            double pricePerMinute = data.getDoubleExtra("tablePriceForMinute", 0);
            int minTime = data.getIntExtra("tableMinTime", 0);
            boolean isTimeTable = data.getBooleanExtra("is_time_table", false);
            String hostessId = data.getStringExtra("hostessId");
            String hostessName = data.getStringExtra("hostessName");

            boolean exitView = data.getBooleanExtra("exit_view", false);

            // When the settings page asks to leave, the whole screen ends with RESULT_OK and an
            // empty intent. The values read above are then discarded and the presenter is not
            // told.
            if (exitView) {
                getActivity().setResult(Activity.RESULT_OK, new Intent());
                getActivity().finish();
                return;
            }

            mPresenter.updateBillSettings(terminalId, billId, waiterId, waiterName,
                    clientId, clientName, clientCardId, clientDeposit,
                    service, discount, discountSum, accumulation,
                    tableId, tableNumber, tableDeposit,
                    hallId, hallTitle,
                    description, peopleCount, pricePerMinute,
                    minTime, clientDeposits, restaurantIds, isTimeTable,
                    hostessId, hostessName);
        } else if (requestCode == RequestCodes.COURSE_EDIT_ACTIVITY) {
            // count falls back to 1 and position to -1 when the edit page omits them. The course
            // id, count, position and modifiers go to the presenter as one cart entry.
            float count = data.getFloatExtra("count", 1);
            int position = data.getIntExtra("position", -1);
            UICourse course = data.getParcelableExtra("course");
            ArrayList<UIModifier> modifiers = data.getParcelableArrayListExtra("modifiers");
            mPresenter.addCourseToCart(course.id, count, position, modifiers);
        } else if (requestCode == RequestCodes.RESIGN_ACTIVITY) {
            // After a resign, the page either closes the screen or has the presenter reload bill
            // data for the current waiter.
            boolean exitView = data.getBooleanExtra("exit_view", false);

            if (exitView) {
                getActivity().setResult(Activity.RESULT_OK, new Intent());
                getActivity().finish();
            } else {
                mPresenter.updateBillData(getWaiterId());
            }
        }
    }

    @Override
    public void showResult(UIBill bill,
                           ArrayList<UIBillCourseContainer> billCourses,
                           HashMap<String, ArrayList<UIBillCourseModifier>> allModifiers,
                           ArrayList<UICourseInCart> cartCourses,
                           ArrayList<UITable> timeTables,
                           ArrayList<UIBillCourse> bonuses,
                           ArrayList<UIActionCourse> actionCourses) {
        LogManager.print(TAG, "showResult");

        // Hides the progress dialog first, then pushes the bill number to the host and fills the
        // list. The number step is skipped when the bill or its number is empty.
        showLoading(false);

        updateBillNumber(bill);

        setAdapter(billCourses, allModifiers, cartCourses, timeTables, bonuses, actionCourses);
    }

    @Override
    public void updateCountView(float count) {
        LogManager.print(TAG, "updateCountView ==> " + count);

        // Nothing is forwarded while detached, so the host's count can lag until the next
        // presenter update.
        if (mListener != null) {
            mListener.onFragmentBillDetailCountUpdateInteraction(count);
        }
    }

    @Override
    public void openSearchView(String waiterId) {
        LogManager.print(TAG, "openSearchView");

        // Sends the same cart, promotion course, ignored-id and client-bound extras as
        // createResultIntent, and onActivityResult reads them back under those keys. action_id is
        // left out when no promotion is selected.
        Intent intent = new Intent(getActivity(), SearchMenuActivity.class);
        intent.putExtra("waiterId", waiterId);
        intent.putExtra("cart_courses", mPresenter.getCartCourses());
        intent.putExtra("action_courses", mPresenter.getActionCourses());
        intent.putExtra("ignored_action_ids", mPresenter.getIgnoredActionIds());
        intent.putExtra("is_client_bound", mPresenter.isClientBoundToBill());

        if (mPresenter.getSelectedAction() != null) {
            intent.putExtra("action_id", mPresenter.getSelectedAction().id);
        }

        startActivityForResult(intent, RequestCodes.SEARCH_MENU_ACTIVITY);
    }

    @Override
    public void openBillDetailsView(String billId, String waiterId) {
        LogManager.print(TAG, "openBillDetailsView");

        Intent intent = new Intent(getActivity(), BillSettingsActivity.class);

        // With no settings yet, only the waiter id and name from the base fragment are sent, so
        // the settings page gets none of the other extras.
        UIBillSettings settings = mPresenter.getBillSettings();

        if (settings != null) {
            intent.putExtra("billId", settings.billId);
            intent.putExtra("waiterId", settings.userId);
            intent.putExtra("user_name", settings.userName);
            intent.putExtra("clientId", settings.clientId);
            intent.putExtra("clientName", settings.clientName);
            intent.putExtra("clientCardId", settings.clientCardId);
            intent.putExtra("deposit", settings.clientDeposit);
            intent.putExtra("tableId", settings.tableId);
            intent.putExtra("tableNumber", settings.tableName);
            intent.putExtra("tableDeposit", settings.tableDeposit);
            intent.putExtra("hallId", settings.hallId);
            intent.putExtra("hallTitle", settings.hallTitle);
            intent.putExtra("discount", settings.discount);
            intent.putExtra("discount_sum", settings.sumDiscount);
            intent.putExtra("service", settings.service);
            intent.putExtra("description", settings.description);
            intent.putExtra("people_count", settings.peopleCount);
            intent.putExtra("tablePriceForMinute", settings.timePrice);
            intent.putExtra("tableMinTime", settings.minTime);
            intent.putExtra("terminal_id", settings.terminalId);
            // course_amount comes from the presenter rather than from the settings object.
            intent.putExtra("course_amount", mPresenter.getCourseAmount());
            intent.putExtra("accumulation", settings.accumulation);
            intent.putExtra("deposits", settings.deposits);
            intent.putExtra("restaurantIds", settings.restaurants);
            intent.putExtra("hostessId", settings.guestHostessId);
            intent.putExtra("hostessName", settings.guestHostessName);

            UIAction action = mPresenter.getSelectedAction();
            // action_id is always put here, as null when none is selected, whereas openSearchView
            // omits the key.
            intent.putExtra("action_id", action != null ? action.id : null);
        } else {
            intent.putExtra("waiterId", getWaiterId());
            intent.putExtra("user_name", getWaiterName());
        }

        startActivityForResult(intent, RequestCodes.BILL_SETTINGS_ACTIVITY);
    }

    @Override
    public void openCourseEditView(UICourseInCart course, ArrayList<UIModifier> modifiers,
                                   float count, int position) {
        LogManager.print(TAG, "openCourseEditView");

        Intent intent = new Intent(getActivity(), CourseEditActivity.class);
        // position is sent so the edit result names the same cart row. course_modifs carries the
        // entry's current modifiers, and modifiers carries the list the presenter passed in.
        intent.putExtra("position", position);
        intent.putExtra("count", count);
        intent.putExtra("course", course.course);
        intent.putExtra("course_modifs", course.modifiers);
        intent.putExtra("modifiers", modifiers);

        startActivityForResult(intent, RequestCodes.COURSE_EDIT_ACTIVITY);
    }

    @Override
    public void showActivatedActions(ArrayList<UIAction> actions) {
        LogManager.print(TAG, "showActivatedActions");

        // The chosen promotion comes back through onDialogCallback as ACTION_LIST_DIALOG and goes
        // to handleActionSelection.
        showActionSelectDialog(actions);
    }

    @Override
    public void showNoPermissionMessage(String permission, int eventType, int position) {
        LogManager.print(TAG, "showNoPermissionMessage");

        // The login dialog gets the permission together with the event type and position that
        // needed it. onDialogCallback later reads password, permission, type and position from
        // PERMISSION_LOGIN_DIALOG and hands them to the presenter.
        openLoginDialog(permission, eventType, position);
    }

    @Override
    public void showUsersWithCurrentPermission(ArrayList<UIUser> users) {
        LogManager.print(TAG, "showUsersWithCurrentPermission");

        openAuthorizedClientsLists(users);
    }

    @Override
    public void exitViewByWaiterChange() {
        LogManager.print(TAG, "exitViewByWaiterChange");

        showLoading(false);

        // The screen is not closed here. It closes later through the ERROR_DIALOG callback, and
        // only if that dialog reports close.
        showWaiterChangeMessage();
    }

    @Override
    public void showCloseBillMessage(boolean withoutErrors, String depositBalance,
                                     String cashBalance, String couponCode) {
        LogManager.print(TAG, "showBillDepositUpdateMessage");

        // The close dialog answers through CLOSE_BILL_DIALOG, which calls closeBillAfterUserAllow.
        showBillCloseMessageDialog(withoutErrors, depositBalance, cashBalance, couponCode);
    }

    @Override
    public void exitFromBillView(UIBill bill) {
        LogManager.print(TAG, "exitFromBillView");

        showLoading(false);

        // Every exit path in this class finishes the activity with RESULT_OK and an empty intent.
        getActivity().setResult(Activity.RESULT_OK, new Intent());
        getActivity().finish();
    }

    @Override
    public void showDataLoadErrorAndExit(String billId, int errorCode) {
        LogManager.print(TAG, "showDataLoadError");

        showLoading(false);

        // The bill id and error code are stored in the dialog's args, so a retry reloads exactly
        // that bill.
        showDataLoadErrorDialog(billId, errorCode);
    }

    @Override
    public void openTimeTableDetailsView(UITable timeTable, int position) {
        LogManager.print(TAG, "openTimeTableDetailsView");

        // Only the list position reaches the dialog, and a confirmed delete removes the time table
        // by that position.
        showTimeTableDialog(position);
    }

    @Override
    public void openBillTableView(UIBillTable table) {
        LogManager.print(TAG, "openBillTableView");

        // A confirmed table dialog returns the id and start state through TIME_TABLE_DIALOG to
        // handleBillTable.
        showBillTableDialog(table);
    }

    @Override
    public void openResignCourseView(UIBillCourse course, String userId) {
        LogManager.print(TAG, "openResignCourseView");

        // The resign page answers on RESIGN_ACTIVITY, handled in onActivityResult.
        openCourseResignPage(course, userId);
    }

    @Override
    public void openResignTableView(UIBillTable table, String userId) {
        LogManager.print(TAG, "openResignTableView");

        openTableResignPage(table, userId);
    }

    @Override
    public void showBillErrorMessage(int errorCode,
                                     ArrayList<String> courseNames,
                                     ArrayList<Float> courseCounts) {
        LogManager.print(TAG, "showBillErrorMessage");

        showLoading(false);

        // Hides progress first; error codes other than the three handled in handleBillErrorMessage
        // then show nothing.
        handleBillErrorMessage(errorCode, courseNames, courseCounts);
    }

    @Override
    public void showClosedBillRelatedActions(ArrayList<UIActionContainer> actions, UIBill bill) {
        LogManager.print(TAG, "showClosedBillRelatedActions");

        // A pick from this dialog comes back through ACTION_PRIZE_LIST_DIALOG with the action id,
        // type and value.
        showClosedBillActionsDialog(actions);
    }

    @Override
    public void showLoading(boolean isShow) {
        LogManager.print(TAG, "showLoading");

        // The progress dialog is driven by the base fragment with this fragment as callback. -1
        // goes where showError passes its error code.
        showProgressDialog(getActivity(), this, mSuccessMessage, isShow, false, -1);
    }

    @Override
    public void showError(int errorCode) {
        LogManager.print(TAG, "showError ==> " + errorCode);

        // Unlike showLoading, this forces the dialog on, sets the fifth argument to true and
        // passes the real error code in place of -1.
        showProgressDialog(getActivity(), this, mSuccessMessage, true, true, errorCode);
    }

    /**
     * Reads the same four extras as the picker branch of onActivityResult, but forwards them only
     * when shouldUpdate finds a difference, so an unchanged cart causes no presenter work. Does
     * nothing while detached.
     */
    public void updateCartValues(Intent data) {
        if (getActivity() == null) {
            return;
        }

        String actionId = data.getStringExtra("action_id");
        ArrayList<String> ignoredActionIds = data.getStringArrayListExtra("ignored_action_ids");
        ArrayList<UICourseInCart> cartCourses = data.getParcelableArrayListExtra("cart_courses");
        ArrayList<UIActionCourse> actionCourses = data.getParcelableArrayListExtra("action_courses");

        boolean shouldUpdate = shouldUpdate(data);

        if (shouldUpdate) {
            mPresenter.addCoursesToCart(getWaiterId(), actionId, cartCourses, actionCourses, ignoredActionIds);
        }
    }

    public void closeBill() {
        if (getActivity() == null) {
            return;
        }

        // Unsaved cart courses get an OK/Cancel prompt first. OK then closes the bill through the
        // OK_CANCEL_DIALOG callback, and Cancel does nothing.
        boolean hasCoursesInCart = mPresenter.checkIfAnyCourseInCart();

        if (hasCoursesInCart) {
            showSaveCourseMessageDialog(COURSES_IN_CART_BEFORE_CLOSE);
        } else {
            mPresenter.closeBill();
        }
    }

    public void openSearchPage() {
        if (getActivity() == null) {
            return;
        }

        // Only the waiter id goes to the presenter; the search page itself is started only in
        // openSearchView.
        mPresenter.triggerSearchViewOpen(getWaiterId());
    }

    public void openBillSettingsPage() {
        if (getActivity() == null) {
            return;
        }

        // Only the waiter id goes to the presenter; the settings page itself is started only in
        // openBillDetailsView.
        mPresenter.triggerBillDetailsOpen(getWaiterId());
    }

    public String getBillNumber() {
        // Returns null before onCreate has built the presenter. An empty number also becomes null,
        // so callers test only one case.
        if (mPresenter == null) {
            return null;
        }

        String billNumber = mPresenter.getBillNumber();

        return !TextUtils.isEmpty(billNumber) ? billNumber : null;
    }

    public boolean isAnyActionActivated() {
        if (getActivity() == null) {
            return false;
        }

        // The presenter gives null when the cart activates no action.
        return mPresenter.getAllAffectedActions() != null;
    }

    public Intent createResultIntent() {
        // Returns null while detached, so callers must check. Otherwise it packs the cart state
        // under the keys openSearchView uses.
        if (getActivity() == null) {
            return null;
        } else {
            Intent data = new Intent();
            data.putExtra("waiterId", getWaiterId());
            data.putExtra("cart_courses", mPresenter.getCartCourses());
            data.putExtra("action_courses", mPresenter.getActionCourses());
            data.putExtra("ignored_action_ids", mPresenter.getIgnoredActionIds());
            data.putExtra("is_client_bound", mPresenter.isClientBoundToBill());

            if (mPresenter.getSelectedAction() != null) {
                data.putExtra("action_id", mPresenter.getSelectedAction().id);
            }

            return data;
        }
    }

    public float getCourseCountInCart() {
        // Returns 0 while detached. The count can be fractional because cart counts are floats.
        if (getActivity() == null) {
            return 0;
        } else {
            return mPresenter.getCartCoursesCount();
        }
    }

    public ArrayList<UIAction> getActivatedActions() {
        // Returns an empty list while detached; when attached, the presenter's list is returned as
        // is.
        if (getActivity() == null) {
            return new ArrayList<>();
        } else {
            return mPresenter.getAllAffectedActions();
        }
    }

    public void scrollToEnd() {
        if (getActivity() == null) {
            return;
        }

        if (mAdapter != null && mRecyclerView != null) {
            // Scrolls smoothly to the last row index of the adapter.
            mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    public void exitView() {
        // Uses the same cart check as closeBill, but OK leads to checkForBillDetails through the
        // OK_CANCEL_DIALOG callback. There is no detached check here, so the presenter must
        // already exist.
        boolean hasChanges = mPresenter.checkIfAnyCourseInCart();

        if (hasChanges) {
            showSaveCourseMessageDialog(COURSES_IN_CART_BEFORE_EXIT);
        } else {
            mPresenter.checkForBillDetails();
        }
    }

    /**
     * The adapter and layout manager are set up on the first result for each list view. Later
     * results only replace the adapter's content, which keeps the list's scroll state.
     */
    private void setAdapter(ArrayList<UIBillCourseContainer> billCourses,
                            HashMap<String, ArrayList<UIBillCourseModifier>> allModifiers,
                            ArrayList<UICourseInCart> cartCourses,
                            ArrayList<UITable> timeTables,
                            ArrayList<UIBillCourse> bonuses,
                            ArrayList<UIActionCourse> actionCourses) {
        // A new adapter is built when none exists or when the list view is new, as after
        // recreation of this retained instance. The layout manager and divider are added only
        // then, so decorations do not pile up on one list.
        if (mAdapter == null || mRecyclerView.getAdapter() != mAdapter) {
            mAdapter = new BillDetailAdapter(getActivity(), this);

            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
            mRecyclerView.setAdapter(mAdapter);
        }

        // Every result replaces all lists at once, together with the presenter's selected
        // promotion, which may be null.
        mAdapter.updateContent(billCourses,
                bonuses,
                cartCourses,
                timeTables,
                actionCourses,
                allModifiers,
                mPresenter.getSelectedAction());
    }

    private void updateBillNumber(UIBill bill) {
        // An empty or missing number never reaches the host, so the host keeps the last number it
        // was given.
        if (mListener != null && bill != null && !TextUtils.isEmpty(bill.billNumber)) {
            mListener.onFragmentBillDetailNumberUpdateInteraction(bill.billNumber);
        }
    }

    /**
     * Returns true at the first difference found, checking in order the promotion id, the ignored
     * ids, the cart courses and the promotion courses. For example, a returned cart of two courses
     * against a current cart of two, where one count went from 1 to 2, passes the size check,
     * matches that course by isEqual, sees the counts differ and returns true.
     */
    private boolean shouldUpdate(Intent data) {
        String changedActionId = data.getStringExtra("action_id");
        ArrayList<String> changedActionIgnoredIds = data.getStringArrayListExtra("ignored_action_ids");
        ArrayList<UICourseInCart> changedCartCourses = data.getParcelableArrayListExtra("cart_courses");
        ArrayList<UIActionCourse> changedActionCourses = data.getParcelableArrayListExtra("action_courses");

        UIAction currentAction = mPresenter.getSelectedAction();
        String currentActionId = currentAction == null ? null : currentAction.id;

        ArrayList<String> currentActionIgnoredIds = mPresenter.getIgnoredActionIds();
        ArrayList<UICourseInCart> currentCartCourses = mPresenter.getCartCourses();
        ArrayList<UIActionCourse> currentActionCourses = mPresenter.getActionCourses();

        // The promotion id differs when exactly one side is null, or when both are set and
        // unequal; two nulls count as the same.
        if (changedActionId == null && currentActionId != null) {
            return true;
        }

        if (changedActionId != null && currentActionId == null) {
            return true;
        }

        if (changedActionId != null && !changedActionId.equals(currentActionId)) {
            return true;
        }

        if (changedActionIgnoredIds == null && currentActionIgnoredIds != null) {
            return true;
        }

        if (changedActionIgnoredIds != null && currentActionIgnoredIds == null) {
            return true;
        }

        // By this point both ignored lists are null or both are set, so current is not null here.
        // Only their sizes are compared, not the ids.
        if (changedActionIgnoredIds != null
                && changedActionIgnoredIds.size() != currentActionIgnoredIds.size()) {
            return true;
        }

        // A null cart list on either side counts as a change, even when both are null.
        if (changedCartCourses == null) {
            return true;
        }

        if (currentCartCourses == null) {
            return true;
        }

        if (changedCartCourses.size() != currentCartCourses.size()) {
            return true;
        }

        // Each returned course must match some current course by isEqual. A course with no match,
        // or with a matching course of another count, means a change.
        for (int i = 0; i < changedCartCourses.size(); i++) {
            UICourseInCart changedCartCourse = changedCartCourses.get(i);

            boolean isFound = false;
            boolean isDifferent = false;

            for (int x = 0; x < currentCartCourses.size(); x++) {
                UICourseInCart currentCartCourse = currentCartCourses.get(x);

                if (changedCartCourse.isEqual(currentCartCourse)) {
                    if (changedCartCourse.count != currentCartCourse.count) {
                        isDifferent = true;
                        isFound = true;
                    } else {
                        isFound = true;
                        continue;
                    }
                }
            }

            if (isDifferent || !isFound) {
                return true;
            }
        }

        // The promotion course lists get the same null, size and per-item count checks as the
        // cart.
        if (changedActionCourses == null) {
            return true;
        }

        if (currentActionCourses == null) {
            return true;
        }

        if (changedActionCourses.size() != currentActionCourses.size()) {
            return true;
        }

        for (int i = 0; i < changedActionCourses.size(); i++) {
            UIActionCourse changedActionCourse = changedActionCourses.get(i);

            boolean isFound = false;
            boolean isDifferent = false;

            for (int x = 0; x < currentActionCourses.size(); x++) {
                UIActionCourse currentActionCourse = currentActionCourses.get(x);

                if (changedActionCourse.isEqual(currentActionCourse)) {
                    if (changedActionCourse.count != currentActionCourse.count) {
                        isDifferent = true;
                        isFound = true;
                    } else {
                        isFound = true;
                        continue;
                    }
                }
            }

            if (isDifferent || !isFound) {
                return true;
            }
        }

        // No difference was found, so updateCartValues skips the presenter.
        return false;
    }

    private void showActionSelectDialog(ArrayList<UIAction> actions) {
        // Each dialog here is created on first use with the activity current at that time, then
        // reused, and each show replaces its values.
        if (mActionListDialog == null) {
            mActionListDialog = new ActionListDialog(getActivity(), this);
        }

        mActionListDialog.setValues(actions);
        mActionListDialog.show();
    }

    private void showTimeTableDialog(int position) {
        if (mOkCancelDialog == null) {
            mOkCancelDialog = new OkCancelDialog(getActivity(), this);
        }

        Bundle args = new Bundle();
        args.putInt("position", position);
        // type tells onDialogCallback which use of the shared OK/Cancel dialog this is. TIME_TABLE
        // is 0 and the cart prompts are 1 and 2, so the values must stay distinct.
        args.putInt("type", TIME_TABLE);

        mOkCancelDialog.setValues(getString(R.string.time_table_delete_message), args);
        mOkCancelDialog.show();
    }

    private void showSaveCourseMessageDialog(int type) {
        LogManager.print(TAG, "showSaveCoursesMessageView");

        if (mOkCancelDialog == null) {
            mOkCancelDialog = new OkCancelDialog(getActivity(), this);
        }

        Bundle args = new Bundle();
        // Only type is stored. The same message serves both before exit and before close, and
        // onDialogCallback picks the OK branch by type.
        args.putInt("type", type);

        mOkCancelDialog.setValues(getString(R.string.add_courses_to_bill_before_exit), args);
        mOkCancelDialog.show();
    }

    private void showBillTableDialog(UIBillTable table) {
        if (mBillTableDialog == null) {
            mBillTableDialog = new BillTableDialog(getActivity(), this);
        }

        // The third value is true when the table has a start time.
        mBillTableDialog.setValues(table.tableNumber, table.id, table.timeStart != null);
        mBillTableDialog.show();
    }

    private void showClosedBillActionsDialog(ArrayList<UIActionContainer> relatedActions) {
        if (mBillActionDialog == null) {
            mBillActionDialog = new ClosedBillActionListDialog(getActivity(), this);
        }

        // Takes the percent of each container, in container order.
        ArrayList<UIActionPercent> percents = new ArrayList<>(relatedActions.size());

        for (UIActionContainer container : relatedActions) {
            percents.add(container.percent);
        }

        mBillActionDialog.setValues(percents);
        mBillActionDialog.show();
    }

    private void handleBillErrorMessage(int errorCode, ArrayList<String> names,
                                        ArrayList<Float> counts) {
        // Only these three codes have a dialog.
        if (errorCode == QueryStatus.NO_ENOUGH_COUNT) {
            showStopListDialog(names, counts);
        } else if (errorCode == QueryStatus.NO_ENOUGH_COUNT_IN_BONUS) {
            showBonusErrorDialog();
        } else if (errorCode == QueryStatus.CLOSED_BILL_ERROR) {
            showClosedBillError();
        }
    }

    private void showBonusErrorDialog() {
        if (mErrorDialog == null) {
            mErrorDialog = new ErrorDialog(getActivity(), this);
        }

        // The second value is false here but true for the closed-bill and waiter-change errors.
        // The ERROR_DIALOG callback finishes the activity only when its close flag is set.
        mErrorDialog.setValues(getString(R.string.bonus_course_error), false);
        mErrorDialog.show();
    }

    private void showStopListDialog(ArrayList<String> names, ArrayList<Float> counts) {
        if (mStopListDialog == null) {
            mStopListDialog = new StopListDialog(getActivity());
        }

        mStopListDialog.setValues(names, counts);
        mStopListDialog.show();
    }

    private void showClosedBillError() {
        if (mErrorDialog == null) {
            mErrorDialog = new ErrorDialog(getActivity(), this);
        }

        // Reuses the same error dialog as the bonus error; only the text and the second value
        // change.
        mErrorDialog.setValues(getString(R.string.bill_is_not_open_alert), true);
        mErrorDialog.show();
    }

    private void showWaiterChangeMessage() {
        if (mErrorDialog == null) {
            mErrorDialog = new ErrorDialog(getActivity(), this);
        }

        mErrorDialog.setValues(getString(R.string.bills_waiter_was_changed), true);
        mErrorDialog.show();
    }

    private void showBillQrCode(UIBill bill) {
        if (mQrCodeDialog == null) {
            mQrCodeDialog = new DialogQrCode(getContext());
        }

        // The dialog gets both the bill number and the id; showBillQRCode has already checked that
        // the id is not null.
        mQrCodeDialog.init(bill.billNumber, bill.id);
        mQrCodeDialog.show();
    }

    private void showBillCloseMessageDialog(boolean withoutErrors, String depositBalance,
                                            String cashBalance, String couponCode) {
        if (mCloseBillDialog == null) {
            // Unlike the other dialogs, the close dialog also gets the repository factory.
            mCloseBillDialog = new CloseBillDialog(getActivity(), this, this.getRepositoryFactory());
        }

        mCloseBillDialog.setValues(withoutErrors, depositBalance, cashBalance, couponCode);
        mCloseBillDialog.show();
    }

    private void openCourseResignPage(UIBillCourse course, String userId) {
        Intent intent = new Intent(getActivity(), ResignActivity.class);
        // Course resigning sends the course's count and minimum resign count, while table
        // resigning sends -1 for count and no minimum. Both answer on RESIGN_ACTIVITY.
        intent.putExtra("id", course.id);
        intent.putExtra("title", course.title);
        intent.putExtra("access_user_id", userId);
        intent.putExtra("count", course.courseCount);
        intent.putExtra("resign_min_count", course.resignMinCount);

        startActivityForResult(intent, RequestCodes.RESIGN_ACTIVITY);
    }

    private void openTableResignPage(UIBillTable table, String userId) {
        Intent intent = new Intent(getActivity(), ResignActivity.class);
        intent.putExtra("id", table.id);
        intent.putExtra("title", table.tableNumber);
        intent.putExtra("access_user_id", userId);
        intent.putExtra("count", -1F);

        startActivityForResult(intent, RequestCodes.RESIGN_ACTIVITY);
    }

    private void openLoginDialog(String userId, int eventType, int position) {
        if (mLoginDialog == null) {
            mLoginDialog = new PermissionLoginDialog(getContext(), this);
        }

        // getWindow can be null, so the input mode is set only when a window exists.
        if (mLoginDialog.getWindow() != null) {
            // show the soft keyboard when the dialog opens
            mLoginDialog.getWindow().setSoftInputMode(4);
        }

        // The first value is the permission passed on from showNoPermissionMessage.
        mLoginDialog.setValues(userId, eventType, position, true);
        mLoginDialog.show();
    }

    private void openAuthorizedClientsLists(ArrayList<UIUser> users) {
        if (mUserWithPermissionDialog == null) {
            mUserWithPermissionDialog = new UserWithPermissionDialog(getActivity());
        }

        // An empty user list shows nothing, though the dialog has still been built.
        if (users.size() > 0) {
            mUserWithPermissionDialog.setValues(users);
            mUserWithPermissionDialog.show();
        }
    }

    private void showDataLoadErrorDialog(String billId, int type) {
        if (mDataLoadErrorDialog == null) {
            mDataLoadErrorDialog = new DataLoadErrorDialog(getActivity(), this);
        }

        Bundle args = new Bundle();
        args.putString("billId", billId);
        args.putInt("type", type);

        mDataLoadErrorDialog.setValues(getString(R.string.error_in_loading_data_after_query), args);
        mDataLoadErrorDialog.show();
    }

    private void dismissAnyOpenedDialog() {
        // Each dialog is dismissed only if it was built and is showing. Both onDestroy and
        // onDetach call this.
        if (mActionListDialog != null && mActionListDialog.isShowing()) {
            mActionListDialog.dismiss();
        }

        if (mBillTableDialog != null && mBillTableDialog.isShowing()) {
            mBillTableDialog.dismiss();
        }

        if (mBillActionDialog != null && mBillActionDialog.isShowing()) {
            mBillActionDialog.dismiss();
        }

        if (mStopListDialog != null && mStopListDialog.isShowing()) {
            mStopListDialog.dismiss();
        }

        if (mLoginDialog != null && mLoginDialog.isShowing()) {
            mLoginDialog.dismiss();
        }

        if (mUserWithPermissionDialog != null && mUserWithPermissionDialog.isShowing()) {
            mUserWithPermissionDialog.dismiss();
        }

        if (mCloseBillDialog != null && mCloseBillDialog.isShowing()) {
            mCloseBillDialog.dismiss();
        }

        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }

        if (mOkCancelDialog != null && mOkCancelDialog.isShowing()) {
            mOkCancelDialog.dismiss();
        }

        if (mDataLoadErrorDialog != null && mDataLoadErrorDialog.isShowing()) {
            mDataLoadErrorDialog.dismiss();
        }

        if (mQrCodeDialog != null && mQrCodeDialog.isShowing()) {
            mQrCodeDialog.dismiss();
        }
    }

    @Override
    public void onRecyclerViewItemClick(View view, int position, int event, Bundle extras) {
        LogManager.print(TAG, "OnRecyclerViewItemClick ==> " + event);

        // The event and the extras' type value choose the presenter call. With type 6, events 2
        // and 0 both increment by one but pass false and true as the last value. Type 11 adds the
        // course with count 0 and no modifiers. Events 3, 10 and 5 use only the position, and
        // unmatched events or types do nothing.
        if (event == 2) {
            // extras is read without a null check for events 2, 0 and 1, so for these it must be
            // non-null.
            int type = extras.getInt("type");
            String courseId = extras.getString("courseId");

            if (type == 6) {
                mPresenter.increment(courseId, 1.0f, position, false);
            } else if (type == 7) {
                mPresenter.decrement(courseId, 1, position);
            } else if (type == 9) {
                mPresenter.triggerCourseDetails(position);
            } else if (type == 11) {
                mPresenter.addCourseToCart(courseId, 0f, position, new ArrayList<>());
            }
        } else if (event == 0) {
            int type = extras.getInt("type");
            String courseId = extras.getString("courseId");
            String cartCourseId = extras.getString("bill_course_id");

            if (type == 6) {
                mPresenter.increment(courseId, 1.0f, position, true);
            } else if (type == 8) {
                mPresenter.triggerCourseResign(cartCourseId, position);
            }
        } else if (event == 3) {
            mPresenter.triggerTimeTableDetails(position);
        } else if (event == 1) {
            int type = extras.getInt("type");

            // For event 1, any type other than 13 opens the table details.
            if (type == 13) {
                mPresenter.triggerTableResign(position);
            } else {
                mPresenter.triggerBillTableDetails(position);
            }
        } else if (event == 10) {
            mPresenter.saveBill(getWaiterId());
        } else if (event == 5) {
            mPresenter.removeActionCourseInCart(position);
        }
    }

    @Override
    public void onDialogCallback(int dialogId, Bundle args) {
        LogManager.print(TAG, "onDialogCallback");

        // Each dialog reports with its request code, and the args keys read here must match those
        // that dialog writes.
        if (dialogId == RequestCodes.ACTION_LIST_DIALOG) {
            String actionId = args.getString("action_id");
            ArrayList<String> ignoredActionIds = args.getStringArrayList("ignored_action_ids");
            mPresenter.handleActionSelection(actionId, ignoredActionIds);
        } else if (dialogId == RequestCodes.TIME_TABLE_DIALOG) {
            boolean result = args.getBoolean("result");

            // A cancelled table dialog has result false and changes nothing.
            if (result) {
                String id = args.getString("id");
                boolean isStarted = args.getBoolean("is_time_started");
                mPresenter.handleBillTable(id, isStarted);
            }
        } else if (dialogId == RequestCodes.ACTION_PRIZE_LIST_DIALOG) {
            String actionId = args.getString("action_id");
            int actionType = args.getInt("action_type");
            String type = args.getString("type");
            int value = args.getInt("value");
            mPresenter.handleClosedBillRelatedAction(actionId, actionType, type, value);
        } else if (dialogId == RequestCodes.PERMISSION_LOGIN_DIALOG) {
            String password = args.getString("password");
            String permissionId = args.getString("permission");
            int eventType = args.getInt("type");
            int position = args.getInt("position");
            mPresenter.checkPermissionWithPassword(password, permissionId, eventType, position);
        } else if (dialogId == RequestCodes.CLOSE_BILL_DIALOG) {
            mPresenter.closeBillAfterUserAllow();
        } else if (dialogId == RequestCodes.ERROR_DIALOG) {
            boolean shouldClose = args.getBoolean("close");

            if (shouldClose) {
                getActivity().setResult(Activity.RESULT_OK, new Intent());
                getActivity().finish();
            }
        } else if (dialogId == RequestCodes.OK_CANCEL_DIALOG) {
            int type = args.getInt("type");
            boolean result = args.getBoolean("ok");

            // The type stored by the show method picks the action; Cancel on any of these prompts
            // does nothing.
            if (type == TIME_TABLE && result) {
                mPresenter.removeTimeTable(args.getInt("position"));
            } else if (type == COURSES_IN_CART_BEFORE_EXIT && result) {
                mPresenter.checkForBillDetails();
            } else if (type == COURSES_IN_CART_BEFORE_CLOSE && result) {
                mPresenter.closeBill();
            }
        } else if (dialogId == RequestCodes.DATA_LOAD_ERROR_DIALOG) {
            boolean ok = args.getBoolean("ok");

            // A retry reloads the bill id and type stored by showDataLoadErrorDialog; declining
            // leaves the screen.
            if (ok) {
                String billId = args.getString("billId");
                int type = args.getInt("type");
                mPresenter.loadData(billId, type);
            } else {
                getActivity().setResult(Activity.RESULT_OK, new Intent());
                getActivity().finish();
            }
        }
    }

    public void showBillQRCode() {
        // Does nothing until the presenter holds a bill with an id.
        UIBill bill = mPresenter.getBill();
        if (bill != null && bill.id != null) {
            showBillQrCode(bill);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the cart count from updateCountView while attached.
         */
        void onFragmentBillDetailCountUpdateInteraction(float count);

        /**
         * Receives only non-empty bill numbers, from updateBillNumber.
         */
        void onFragmentBillDetailNumberUpdateInteraction(String billNumber);
    }

    private static final String TAG = "BillDetailFragment";

    /**
     * Positional argument keys. The type each key holds is fixed by newInstance and must match the
     * reads in onCreate and onActivityCreated.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";
    private static final String ARG_PARAM5 = "param5";
    private static final String ARG_PARAM6 = "param6";
    private static final String ARG_PARAM7 = "param7";
    private static final String ARG_PARAM8 = "param8";
    private static final String ARG_PARAM9 = "param9";
    private static final String ARG_PARAM10 = "param10";
    private static final String ARG_PARAM11 = "param11";

    /**
     * Values for the type arg of the shared OK/Cancel dialog; they and TIME_TABLE must all differ.
     */
    private static final int COURSES_IN_CART_BEFORE_EXIT = 1;
    private static final int COURSES_IN_CART_BEFORE_CLOSE = 2;

    private static final int TIME_TABLE = 0;

    /**
     * Set in onCreate from param1; null when no arguments were given.
     */
    private String mBillId;
    private String mSuccessMessage;
    private boolean mIsDataUpdate = false;
    private Intent mUpdateData = null;
    /**
     * Host callback, set in onAttach and null from onDetach until the next attach.
     */
    private OnFragmentInteractionListener mListener;
    private BillDetailPresenter mPresenter;
    /**
     * Set in onViewCreated and null until then, which shouldCreateFragment reports.
     */
    private RecyclerView mRecyclerView;
    /**
     * Created lazily in setAdapter and replaced whenever the list view is new.
     */
    private BillDetailAdapter mAdapter;
    /**
     * Each dialog field is built on first show, kept for reuse and nulled in onDetach.
     */
    private ActionListDialog mActionListDialog;
    private BillTableDialog mBillTableDialog;
    private ClosedBillActionListDialog mBillActionDialog;
    private StopListDialog mStopListDialog;
    private PermissionLoginDialog mLoginDialog;
    private UserWithPermissionDialog mUserWithPermissionDialog;
    private CloseBillDialog mCloseBillDialog;
    private ErrorDialog mErrorDialog;
    private OkCancelDialog mOkCancelDialog;
    private DataLoadErrorDialog mDataLoadErrorDialog;
    private DialogQrCode mQrCodeDialog;

    /**
     * Values reach a new instance only through the arguments bundle that newInstance sets.
     */
    public BillDetailFragment() {
        // Required empty public constructor
    }
}
