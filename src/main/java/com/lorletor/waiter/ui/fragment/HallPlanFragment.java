/*
 * Draws a hall plan as a zoomable, pannable picture of chairs and tables and passes table taps to
 * a presenter. The hall id and a bill-creation flag come from the arguments. onActivityCreated
 * prepares the helper with the activity and asks the presenter to load the plan. The HallPlanView
 * callbacks then parse the plan XML, build a bitmap and draw onto a single ZoomAndPanView that
 * sits in the root frame. A tap goes to the presenter's selectTable, which either reports a chosen
 * table (handed to the host activity as a Bundle) or asks for a dialog listing that table's
 * reserves and bills. Picking an entry in that dialog calls selectTable again with a reserve id.
 */
package com.lorletor.waiter.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.HallPlanHelper;
import com.lorletor.waiter.R;
import com.lorletor.waiter.ViewCallback;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.presenter.HallPlanPresenter;
import com.lorletor.waiter.ui.dialog.ReserveListDialog;
import com.lorletor.waiter.ui_models.UIHallPlan;
import com.lorletor.waiter.ui_models.UIReserve;
import com.lorletor.waiter.ui_models.UITableState;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.Utils;
import com.lorletor.waiter.view_interactor.HallPlanView;
import com.lorletor.waiter.views.ZoomAndPanView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This fragment is responsible for hall plan UI
 * user can interact with tables (select table, view its reserves and bills)
 * tables are drawn from the hall plan XML and current table states
 */
public class HallPlanFragment extends BaseFragment implements HallPlanView,
        ViewCallback, DialogCallback {

    public static final String TAG = "HallPlanFragment";
    /**
     * Argument keys: param1 carries the hall id and param2 the flag that is passed on to the
     * reserve dialog.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set only from the arguments in onCreate; it stays null if no arguments were set.
     */
    private String mHallId;
    private OnFragmentInteractionListener mListener;
    private HallPlanPresenter mPresenter;
    /**
     * Stays null until showHallPlan receives a non-empty plan, which makes shouldCreateFragment
     * report true until then.
     */
    private ZoomAndPanView mZoomAndPanView;
    private HallPlanHelper mHallPlanHelper;
    private FrameLayout mRoot;
    private boolean mCanCreateBill;
    /**
     * Created on the first busy-table request and reused afterwards, with fresh values set before
     * each show.
     */
    private ReserveListDialog mReserveDialog;

    public HallPlanFragment() {

    }

    /**
     * param1 is read back into mHallId in onCreate, and canCreateBill into mCanCreateBill.
     */
    public static HallPlanFragment newInstance(String param1, boolean canCreateBill) {
        HallPlanFragment fragment = new HallPlanFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putBoolean(ARG_PARAM2, canCreateBill);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mHallId = getArguments().getString(ARG_PARAM1);
            mCanCreateBill = getArguments().getBoolean(ARG_PARAM2);
        }
        // The presenter gets this fragment as its view. It is built here, so it already exists
        // when onActivityCreated asks it to load.
        mPresenter = new HallPlanPresenter(getRepositoryFactory(), this);
        mHallPlanHelper = new HallPlanHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogManager.print(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_hall_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogManager.print(TAG, "onViewCreated");
        mRoot = (FrameLayout) view.findViewById(R.id.root);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogManager.print(TAG, "onActivityCreated");
        // The helper must be initialized before the load starts, because showHallPlan parses and
        // draws through it.
        mHallPlanHelper.init(getActivity());
        mPresenter.loadHallPlan(mHallId);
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
        // Bitmaps are released after the presenter is destroyed, so no later presenter callback
        // draws with freed bitmaps.
        mHallPlanHelper.releaseBitmaps();
    }

    // Hall plan fragment lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogManager.print(TAG, "onAttach");
        // Any host activity has to implement the listener; attaching to anything else fails at
        // once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogManager.print(TAG, "onDetach");
        mListener = null;
    }

    @Override
    public void updateContent() {
        LogManager.print(TAG, "updateContent");
    }

    /**
     * Returns true while either view is still null, that is, before onViewCreated has run or
     * before a plan has been drawn.
     */
    @Override
    public boolean shouldCreateFragment() {
        // recreate fragment if the root or hall plan view is missing
        return mRoot == null || mZoomAndPanView == null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogManager.print(TAG, "setUserVisibleHint");
    }

    // Hall plan view callbacks
    @Override
    public void showHallPlan(UIHallPlan hallPlan, HashMap<String, ArrayList<UIReserve>> tableReserves,
                             HashMap<String, ArrayList<UITableState>> tableStates) {
        LogManager.print(TAG, "showHallPlan");
        // The progress dialog is hidden before the activity check, so it is dismissed even when
        // the fragment is no longer attached.
        showLoading(false);
        if (getActivity() == null) {
            return;
        }
        // draw only when hall plan xml is present
        if (hallPlan != null && !TextUtils.isEmpty(hallPlan.hallPlan)) {
            // Steps run in this order: parse the XML, build the bitmap, size the view, then draw.
            // Each step is timed in the log.
            long start = System.currentTimeMillis();
            mHallPlanHelper.parseXml(hallPlan.hallPlan);
            LogManager.print(TAG, "xml parsing ==> " + (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            Bitmap bitmap = mHallPlanHelper.getBitmap(getActivity());
            LogManager.print(TAG, "bitmap creation ==> " + (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            int width = mHallPlanHelper.getWidth();
            int bitmapWidth = mHallPlanHelper.getBitmapWidth();
            int screenWidth = Utils.getScreenWidth(getActivity());
            int screenHeight = Utils.getScreenHeight(getActivity());

            // The view is built once and reused; later calls initialize it again and clear it
            // before drawing.
            if (mZoomAndPanView == null) {
                mZoomAndPanView = new ZoomAndPanView(getActivity(), HallPlanFragment.this);
                mZoomAndPanView.invalidate();
            }

            if (mZoomAndPanView.getVisibility() == View.GONE) {
                mZoomAndPanView.setVisibility(View.VISIBLE);
            }

            mZoomAndPanView.setSelectable(true);
            mZoomAndPanView.initialize(bitmapWidth, bitmapWidth, width, width, screenWidth, screenHeight, bitmap);
            // Old drawing data is cleared after initialize and before the helper draws, so a
            // reload does not stack new tables on the previous ones.
            mZoomAndPanView.clearData();
            LogManager.print(TAG, "time before actual drawing ==> " + (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            // Reserves and states keyed by table are given to the helper before chairs and tables
            // are drawn from them.
            mHallPlanHelper.setTableValues(tableReserves, tableStates);
            mHallPlanHelper.drawChairs(mZoomAndPanView);
            mHallPlanHelper.drawTables(mZoomAndPanView, null);
            mZoomAndPanView.invalidate();
            LogManager.print(TAG, "time to draw tables ==> " + (System.currentTimeMillis() - start));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;

            // A view that still has a parent cannot be added again. Removing it first lets
            // repeated loads re-add the same view, centred and filling the root.
            mRoot.removeView(mZoomAndPanView);
            mRoot.addView(mZoomAndPanView, params);
        }
    }

    @Override
    public void onTableSelection(String tableId, String tableTitle, String hallId, String hallTitle,
                                 double tableDeposit, int chairCount, double tablePriceForMinute,
                                 int tableMinTime, String productReserveId) {
        LogManager.print(TAG, "onTableSelection");
        // Only repackages the selection into a Bundle for the host activity.
        onButtonPressed(tableId, tableTitle, hallId, hallTitle, tableDeposit, chairCount,
                tablePriceForMinute, tableMinTime, productReserveId);
    }

    @Override
    public void showBusyTableView(ArrayList<UIReserve> tableReserves,
                                  ArrayList<UITableState> tableState, String tableId) {
        LogManager.print(TAG, "showBusyTableView");
        showAllReservesAndBillsForCurrentTable(tableReserves, tableState, tableId);
    }

    @Override
    public void showLoading(boolean show) {
        LogManager.print(TAG, "showLoading");
        showProgressDialog(getActivity(), this, "", show, false, -1);
    }

    @Override
    public void showError(int errorCode) {
        LogManager.print(TAG, "showError");
    }

    // View callback
    @Override
    public void onViewTouched(Object object) {
        LogManager.print(TAG, "onViewTouched");
        // The touched object must be a String[] whose first element is the table id; any other
        // type throws ClassCastException. The first tap passes no reserve id and false.
        String tableId = ((String[]) object)[0];
        LogManager.print(TAG, "clicked tableId = " + tableId);
        mPresenter.selectTable(tableId, null, false);
    }

    @Override
    public void onDialogCallback(int code, Bundle data) {
        switch (code) {
            // The busy-table dialog returns the table and reserve ids, and selectTable is repeated
            // with true. Other codes are ignored.
            case RequestCodes.BUSY_TABLE_DIALOG:
                String tableId = data.getString("tableId");
                String tableReserveId = data.getString("tableReserveId");
                mPresenter.selectTable(tableId, tableReserveId, true);
                break;
        }
    }


    private void showAllReservesAndBillsForCurrentTable(ArrayList<UIReserve> reserves,
                                                        ArrayList<UITableState> bills, String selectedTable) {
        // The dialog is bound to the activity at the time of its first creation.
        if (mReserveDialog == null) {
            mReserveDialog = new ReserveListDialog(getActivity(), this);
        }
        mReserveDialog.setValues(reserves, bills, selectedTable, mCanCreateBill);
        mReserveDialog.show();
    }

    // on table selection
    private void onButtonPressed(final String tableId, String tableTitle, String hallId, String hallTitle,
                                 double tableDeposit, int chairCount, double tablePriceForMinute,
                                 int tableMinTime, String reserveId) {
        // After onDetach the listener is null, so a selection that arrives then is dropped.
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putString("tableId", tableId);
            bundle.putString("tableNumber", tableTitle);
            bundle.putString("hallId", hallId);
            bundle.putString("hallTitle", hallTitle);
            bundle.putDouble("tableDeposit", tableDeposit);
            // The chair count is stored under the key "service".
            bundle.putInt("service", chairCount);
            bundle.putInt("tableMinTime", tableMinTime);
            bundle.putDouble("tablePriceForMinute", tablePriceForMinute);
            bundle.putString("tableReserveId", reserveId);
            mListener.onFragmentHallPlanInteraction(bundle);
        }
    }

    /**
     * Implemented by the host activity to receive the selected table's details.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentHallPlanInteraction(Bundle data);
    }
}
