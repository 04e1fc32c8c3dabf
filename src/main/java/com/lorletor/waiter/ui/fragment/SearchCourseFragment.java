/*
 * Shows search results for menu courses and lets the user add them to a cart, acting as the view
 * for SearchMenuPresenter. The presenter is created in onCreate, started with an empty cart once
 * the activity exists, and receives each resume, pause and destroy. Searches go in through search
 * and come back through showResult, which builds the list adapter on first use. Taps on rows go
 * back to the presenter by position. Cart count changes go to the host activity through
 * OnFragmentInteractionListener, and createResultIntent packs the presenter's cart state for the
 * caller.
 */
package com.lorletor.waiter.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.presenter.SearchMenuPresenter;
import com.lorletor.waiter.ui.adapter.SearchMenuAdapter;
import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.ui_models.UIActionCourse;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UICourseInCart;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.SearchMenuView;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchCourseFragment extends BaseFragment
        implements SearchMenuView, RecyclerViewItemClickListener {
    public static final String TAG = SearchCourseFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached; every
     * use checks for this.
     */
    private OnFragmentInteractionListener mListener;
    private SearchMenuAdapter mAdapter;
    /**
     * Created in onCreate, so every later lifecycle callback and view method assumes it is
     * non-null.
     */
    private SearchMenuPresenter mPresenter;
    /**
     * Bound in onViewCreated and null before that, which is what shouldCreateFragment tests.
     */
    private RecyclerView mRecyclerView;

    public static SearchCourseFragment newInstance() {
        SearchCourseFragment fragment = new SearchCourseFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter gets this fragment as its SearchMenuView, so results and cart updates come
        // back through the view methods below.
        mPresenter = new SearchMenuPresenter(getRepositoryFactory(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.print(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_search, container, false);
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
        // Starts the presenter with no cart, no actions and a false flag, so each search session
        // begins from an empty state.
        mPresenter.initCartValues(null, null, null, false, null);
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
        // The host activity must implement the listener; any other context fails at once with a
        // RuntimeException rather than later with a null listener.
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
    }

    @Override
    public void updateContent() {
        LogManager.print(TAG, "updateContent");
    }

    @Override
    public boolean shouldCreateFragment() {
        // True until onViewCreated has found the list view.
        return mRecyclerView == null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogManager.print(TAG, "setUserVisibleHint");
    }



    /*
     *
     * SearchMenuView methods
     *
     * */

    @Override
    public void showResult(ArrayList<UICourse> courses, HashMap<String, UICourseInCart> coursesInCart, String searchWord) {
        LogManager.print(TAG, "showResult");
        setAdapter(courses, coursesInCart, searchWord);
    }

    @Override
    public void updateCartView(float cartCount) {
        LogManager.print(TAG, "updateCartView ==> " + cartCount);
        // A cart update can arrive after onDetach, so the count is passed to the host only while
        // it is attached.
        if (mListener != null) {
            mListener.onFragmentSearchUpdateCourseCount(cartCount);
        }
    }

    @Override
    public void exit() {
        LogManager.print(TAG, "exit");
    }

    @Override
    public void showActivatedActions(ArrayList<UIAction> actions) {
        LogManager.print(TAG, "showActivatedActions");

    }

    @Override
    public void showLoading(boolean isLoading) {
        LogManager.print(TAG, "showLoading");

    }

    @Override
    public void showError(int errorCode) {
        LogManager.print(TAG, "showError");

    }



    public void search(String searchWord) {
        // A search made while the fragment has no activity is dropped instead of reaching the
        // presenter.
        if(getActivity() == null) {
            return;
        }
        mPresenter.searchCoursesByWord(getWaiterId(), searchWord);
    }

    public Intent createResultIntent() {
        Intent intent = new Intent();
        UIAction selectedAction = mPresenter.getSelectedAction();
        ArrayList<UICourseInCart> cartCourses = mPresenter.getCoursesFromCart();
        ArrayList<UIActionCourse> actionCourses = mPresenter.getActionCourses();
        ArrayList<String> ignoredActionIds = mPresenter.getIgnoredActionId();

        // If both lists are empty the method returns null, so callers must handle null; with 0
        // cart courses and 2 action courses it still returns an Intent with all four extras. Both
        // lists must be non-null, since size is called on them directly.
        if(cartCourses.size() == 0 && actionCourses.size() == 0) {
            intent = null;
        } else {
            // With no selected action, "action_id" is put as a null value rather than left out.
            intent.putExtra("action_id", selectedAction != null ? selectedAction.id : null);
            intent.putExtra("cart_courses", cartCourses);
            intent.putExtra("action_courses", actionCourses);
            intent.putExtra("ignored_action_ids", ignoredActionIds );
        }
        return intent;
    }

    public void onButtonPressed() {
        if (mListener != null) {
            mListener.onFragmentSearchInteraction();
        }
    }

    public void setAdapter(ArrayList<UICourse> courses,
                       HashMap<String, UICourseInCart> coursesInCart, String searchWord) {
        // The adapter and layout manager are made on the first result only, and later calls just
        // replace the content. mRecyclerView must already be bound, so this must not run before
        // onViewCreated.
        if(mAdapter == null) {
            mAdapter = new SearchMenuAdapter(this);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerView.setAdapter(mAdapter);
        }
        mAdapter.updateContent(searchWord, courses, coursesInCart);
    }

    @Override
    public void onRecyclerViewItemClick(View view, int position, int id, Bundle bundle) {
        // Only the row position is passed; the presenter decides which course it refers to.
        mPresenter.addCourseToCart(position);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentSearchInteraction();
        /**
         * Receives the cart count unchanged from updateCartView, as a float.
         */
        void onFragmentSearchUpdateCourseCount(float count);
    }
}
