/*
 * Shows the halls loaded by HallListPresenter in a vertical list and passes the chosen hall to the
 * host activity. An empty adapter is set up in onActivityCreated before loadHall runs, and the
 * presenter then supplies the data through showResult. A tap sends only the row position to the
 * presenter, which answers with the matching UIHall through selectItem. That call goes on to the
 * OnFragmentInteractionListener host through onButtonPressed. Resume, pause and destroy are
 * forwarded to the presenter.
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
import com.lorletor.waiter.presenter.HallListPresenter;
import com.lorletor.waiter.ui.adapter.HallListAdapter;
import com.lorletor.waiter.ui_models.UIHall;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.HallListView;
import com.lorletor.waiter.views.DividerItemDecoration;

import java.util.ArrayList;

public class HallListFragment extends BaseFragment
        implements HallListView, RecyclerViewItemClickListener {
    public static final String TAG = "HallListFragment";
    
    private RecyclerView mRecyclerView;
    private HallListAdapter mAdapter;
    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private HallListPresenter mPresenter;

    public HallListFragment() {
        // Required empty public constructor
    }

    public static HallListFragment newInstance() {
        return new HallListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new HallListPresenter(getRepositoryFactory(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogManager.print(TAG, "onCreateView");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hall_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogManager.print(TAG, "onViewCreated");
        mRecyclerView = view.findViewById(R.id.recyclerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogManager.print(TAG, "onActivityCreated");
        // An empty list sets up the layout manager, divider and adapter before loadHall, so
        // showResult only has to swap in data; this relies on onViewCreated having bound
        // mRecyclerView.
        setAdapter(new ArrayList<>());
        mPresenter.loadHall();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogManager.print(TAG, "onAttach");
        // The host activity must implement the listener; otherwise attaching throws a
        // RuntimeException.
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
    }

    @Override
    public boolean shouldCreateFragment() {
        // True until onViewCreated has bound the RecyclerView.
        return mRecyclerView == null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogManager.print(TAG, "setUserVisibleHint");
    }

    @Override
    public void showResult(ArrayList<UIHall> hallList) {
        LogManager.print(TAG, "showResult");
        setAdapter(hallList);
    }

    @Override
    public void selectItem(UIHall hall) {
        LogManager.print(TAG, "selectItem");
        onButtonPressed(hall);
    }

    @Override
    public void showLoading(boolean loading) {
        LogManager.print(TAG, "showLoading");
    }

    @Override
    public void showError(int errorCode) {
        // Errors are only logged; nothing is shown to the user.
        LogManager.print(TAG, "showError");
        LogManager.print(TAG, "errorCode => " + errorCode);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentHallInteraction(UIHall hall);
    }

    public void onButtonPressed(UIHall hall) {
        // Dropped while detached, since the listener is null between onDetach and the next
        // onAttach.
        if (mListener != null) {
            mListener.onFragmentHallInteraction(hall);
        }
    }

    private void setAdapter(ArrayList<UIHall> hallList) {
        // Built only once; later calls just replace the adapter's content.
        if (mAdapter == null) {
            mAdapter = new HallListAdapter(this);
            mRecyclerView.setLayoutManager(
                    new LinearLayoutManager(getActivity()));
            mRecyclerView.setHasFixedSize(true);
            // 1 = vertical list orientation
            mRecyclerView.addItemDecoration(
                    new DividerItemDecoration(getActivity(),
                            1));
            mRecyclerView.setAdapter(mAdapter);
        }
        mAdapter.updateContent(hallList);
    }

    @Override
    public void onRecyclerViewItemClick(View view, int position, int parentType, Bundle arg) {
        // Only the position is used, and the presenter maps it to a hall and calls selectItem
        // back.
        mPresenter.selectItem(position);
    }
}
