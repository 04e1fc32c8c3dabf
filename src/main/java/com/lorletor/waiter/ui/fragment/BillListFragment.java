/*
 * Shows a list of bills in a RecyclerView, loaded by a BillListPresenter for the user id and bill
 * type passed in the fragment arguments. The presenter is given this fragment as its BillListView
 * and reports results through showResult, which builds the adapter on its first call and then only
 * replaces its content. Type 0 loads as soon as the activity is created, while other types load
 * each time the fragment becomes visible to the user. A click on a list row goes to the presenter
 * by id, and a selected bill, or a null bill for a new one, is handed to the host activity through
 * OnFragmentInteractionListener. The presenter's resume, pause and destroy follow the fragment
 * lifecycle.
 */
package com.lorletor.waiter.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.presenter.BillListPresenter;
import com.lorletor.waiter.ui.adapter.BillListAdapter;
import com.lorletor.waiter.ui_models.UIBill;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.BillListView;
import com.lorletor.waiter.views.DividerItemDecoration;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class BillListFragment extends BaseFragment implements BillListView, RecyclerViewItemClickListener {

    /**
     * Argument keys: PARAM1 holds the user id string and PARAM2 the bill type int, both read back
     * in onCreate.
     */
    private static final String ARG_PARAM1 = "arg_param1";
    private static final String ARG_PARAM2 = "arg_param2";

    private String mUserId;
    private int mType;

    public static final String TAG = "BillListFragment";

    private BillListAdapter mAdapter;
    private OnFragmentInteractionListener mListener;
    private RecyclerView mRecyclerView;
    private BillListPresenter mPresenter;
    /**
     * Set in onActivityCreated to true only for type 0; setUserVisibleHint skips its load when
     * this is true, so type 0 is not loaded a second time on visibility.
     */
    private boolean mShouldLoadAtOnce;




    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BillListFragment.
     */
    public static BillListFragment newInstance(String userId, int type) {
        // Arguments go in a Bundle rather than constructor fields because the framework recreates
        // fragments with the empty constructor and restores only the arguments.
        BillListFragment fragment = new BillListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, userId);
        args.putInt(ARG_PARAM2, type);
        fragment.setArguments(args);
        return fragment;
    }

    public BillListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mUserId stays null and mType stays 0, so the fragment then behaves as
        // type 0.
        if (getArguments() != null) {
            mUserId = getArguments().getString(ARG_PARAM1);
            mType = getArguments().getInt(ARG_PARAM2);
        }

        // Created here because onActivityCreated, the lifecycle forwards and setUserVisibleHint
        // all call the presenter.
        mPresenter = new BillListPresenter(getRepositoryFactory(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogManager.print(TAG, "onCreateView");
        View view =  inflater.inflate(R.layout.fragment_bill_list, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogManager.print(TAG, "onViewCreated");
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogManager.print(TAG, "onActivityCreated");
        // An empty list installs the layout manager, divider and adapter before any data arrives;
        // this needs mRecyclerView, which onViewCreated binds before onActivityCreated runs.
        setAdapter(new ArrayList<UIBill>());
        // For example type 0 loads right here, while type 1 waits for setUserVisibleHint(true).
        this.mShouldLoadAtOnce = mType == 0;
        if (this.mShouldLoadAtOnce) {
            mPresenter.loadBills(mType, mUserId);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogManager.print(TAG, "onAttach");

        // The host must implement the listener, otherwise attaching fails with a RuntimeException.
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
        // Cleared so that callbacks arriving after detach are dropped by the null checks in
        // onButtonPressed and openNewBillForm.
        mListener = null;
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
    }

    @Override
    public void updateContent() {
        LogManager.print(TAG, "updateContent");
        // Only runs once the view is bound; the reload is posted to the RecyclerView's queue 50 ms
        // later and uses getWaiterId() from the base class, not mUserId.
        if (mRecyclerView != null) {
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPresenter.loadBills(mType, getWaiterId());
                }
            }, 50);
        }
    }

    @Override
    public boolean shouldCreateFragment() {
        // True until onViewCreated has bound the recycler view.
        return mRecyclerView == null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogManager.print(TAG, "setUserVisibleHint => " + isVisibleToUser);

        // The getActivity check skips loading while the fragment is not attached; with no loaded
        // flag, non-zero types reload on every visible transition.
        if (isVisibleToUser && getActivity() != null) {
            // we check that the fragment is becoming visible
            if (!mShouldLoadAtOnce) {
                mPresenter.loadBills(mType, mUserId);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * A null bill together with billChangeable true is what openNewBillForm sends.
         */
        void onFragmentBillInteraction(UIBill bill, boolean billChangeable);
    }

    @Override
    public void showResult(ArrayList<UIBill> result) {
        LogManager.print(TAG, "showResult");
        setAdapter(result);
    }

    @Override
    public void selectItem(UIBill selectedObject) {
        LogManager.print(TAG, "selectItem");
        onButtonPressed(selectedObject);
    }

    @Override
    public void openNewBillPage() {
        LogManager.print(TAG, "openNewBillPage");
        openNewBillForm();
    }

    @Override
    public void showLoading(boolean loading) {
        LogManager.print(TAG, "showLoading");
    }

    @Override
    public void showError(int errorCode) {
        LogManager.print(TAG, "showError");
        LogManager.print(TAG, "errorCode => " + errorCode);
    }

    @Override
    public void onRecyclerViewItemClick(View view, int id, int itemType, Bundle extra) {
        // Only the clicked id is passed; the presenter resolves it to a bill.
        mPresenter.selectItem(id);
    }

    private void onButtonPressed(UIBill item) {
        if (mListener != null) {
            // The bill is marked changeable only when this list is type 0.
            mListener.onFragmentBillInteraction(item, mType == 0);
        }
    }

    private void setAdapter(ArrayList<UIBill> result) {
        // The RecyclerView is set up only on the first call, so later results do not add a second
        // divider decoration or a new adapter.
        if (mAdapter == null) {
            mAdapter = new BillListAdapter(getActivity(), this);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerView.setHasFixedSize(true);

            mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
            mRecyclerView.setAdapter(mAdapter);
        }

        // The list and the base class's showBillSum() flag are passed to the adapter together.
        mAdapter.updateContent(result, showBillSum());

    }

    private void openNewBillForm() {
        if (mListener != null) {
            mListener.onFragmentBillInteraction(null, true);
        }
    }
}
