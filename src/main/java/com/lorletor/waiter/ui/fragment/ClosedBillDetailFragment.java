/*
 * Shows the contents of one closed bill in a RecyclerView: course containers, courses, and
 * modifier lists keyed by string. The bill id comes from the fragment arguments. onActivityCreated
 * installs an adapter over empty collections and then asks the ClosedBillDetailPresenter to load
 * that bill. The presenter is given this fragment as its view, and showResult hides the progress
 * dialog and pushes the three collections into the adapter. Presenter resume, pause and destroy
 * follow the fragment lifecycle.
 */
package com.lorletor.waiter.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.presenter.ClosedBillDetailPresenter;
import com.lorletor.waiter.ui.adapter.ClosedBillDetailAdapter;
import com.lorletor.waiter.ui_models.UIBillCourse;
import com.lorletor.waiter.ui_models.UIBillCourseContainer;
import com.lorletor.waiter.ui_models.UIBillCourseModifier;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.ClosedBillDetailView;
import com.lorletor.waiter.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ClosedBillDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ClosedBillDetailFragment extends BaseFragment implements ClosedBillDetailView, DialogCallback {
    private static final String TAG = "ClosedBillDetailFragment";
    /**
     * Key under which newInstance stores the bill id for onCreate.
     */
    private static final String ARG_PARAM = "param";
    private String mBillId;
    private RecyclerView mRecyclerView;
    private ClosedBillDetailAdapter mAdapter;
    private ClosedBillDetailPresenter mPresenter;

    public static ClosedBillDetailFragment newInstance(String billId) {
        ClosedBillDetailFragment fragment = new ClosedBillDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM, billId);
        fragment.setArguments(args);
        return fragment;
    }
    
    public ClosedBillDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.print(TAG, "onCreate");
        // Without arguments mBillId stays null and is still passed to loadBillDetails in
        // onActivityCreated.
        if (getArguments() != null) {
            mBillId = getArguments().getString(ARG_PARAM);
        }

        mPresenter = new ClosedBillDetailPresenter(getRepositoryFactory(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogManager.print(TAG, "onCreateView");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_closed_bill, container, false);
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
        // Empty collections give the list an adapter before data arrives; setAdapter uses
        // mRecyclerView, which onViewCreated has already bound.
        setAdapter(new ArrayList<UIBillCourseContainer>(), new HashMap<String, ArrayList<UIBillCourseModifier>>(),
                new ArrayList<UIBillCourse>());
        // Loads on every onActivityCreated, with no check of visibility and no loaded flag.
        mPresenter.loadBillDetails(mBillId);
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
    public void onAttach(Context context) {
        super.onAttach(context);
        LogManager.print(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogManager.print(TAG, "onDetach");
    }

    @Override
    public void updateContent() {
        LogManager.print(TAG, "updateContent");
    }

    @Override
    public boolean shouldCreateFragment() {
        // True until onViewCreated has bound the recycler view.
        return mRecyclerView == null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogManager.print(TAG, "setUserVisibleHint");
    }

    @Override
    public void showResult(ArrayList<UIBillCourseContainer> courseContainers, HashMap<String, ArrayList<UIBillCourseModifier>> billCourseModifiersHashMap, ArrayList<UIBillCourse> billCourses) {
        LogManager.print(TAG, "showResult");
        // The progress dialog is hidden before the list is filled.
        showLoading(false);
        setAdapter(courseContainers, billCourseModifiersHashMap, billCourses);
    }

    @Override
    public void showLoading(boolean loading) {
        LogManager.print(TAG, "showLoading");
        // The base class's showProgressDialog gets this fragment as its DialogCallback, an empty
        // message and the loading flag; onDialogCallback below ignores any callback.
        showProgressDialog(getActivity(), this, "", loading, false, -1);
    }

    @Override
    public void showError(int errorCode) {
        LogManager.print(TAG, "showError ==> " + errorCode);
    }

    @Override
    public void onDialogCallback(int type, Bundle args) {

    }

    private void setAdapter(ArrayList<UIBillCourseContainer> courseContainers, HashMap<String, ArrayList<UIBillCourseModifier>> billCourseModifiersHashMap, ArrayList<UIBillCourse> billCourses) {
        // Adapter, layout manager and divider are created only on the first call; later calls just
        // refresh content.
        if (mAdapter == null) {
            mAdapter = new ClosedBillDetailAdapter(getActivity());
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerView.setHasFixedSize(true);

            mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));

            mRecyclerView.setAdapter(mAdapter);
        }

        // The adapter takes the courses before the modifier map, so the argument order differs
        // from this method's own.
        mAdapter.updateContent(courseContainers, billCourses, billCourseModifiersHashMap);
    }
}
