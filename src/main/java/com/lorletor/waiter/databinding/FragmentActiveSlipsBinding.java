/*
 * Binds the fragment_active_slips layout, whose root is a ConstraintLayout holding a RecyclerView,
 * a Button, a FrameLayout and a SwipeRefreshLayout. Views come either from inflating the layout
 * through the inflate overloads or from an existing tree passed straight to bind. bind resolves
 * each child in a fixed order and either builds the binding or throws naming the first absent id.
 */
package com.lorletor.waiter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorletor.waiter.R;

public final class FragmentActiveSlipsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Button saveBtn;

  @NonNull
  public final FrameLayout scanView;

  @NonNull
  public final SwipeRefreshLayout swipeView;

  /**
   * Each argument has already been checked non-null by bind, which is the only caller.
   */
  private FragmentActiveSlipsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerView, @NonNull Button saveBtn, @NonNull FrameLayout scanView,
      @NonNull SwipeRefreshLayout swipeView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.saveBtn = saveBtn;
    this.scanView = scanView;
    this.swipeView = swipeView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentActiveSlipsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent: the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentActiveSlipsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to create suitable layout params; the false flag keeps the inflater
    // from attaching. The explicit addView then attaches when asked, and throws
    // NullPointerException if parent is null at that point.
    View root = inflater.inflate(R.layout.fragment_active_slips, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentActiveSlipsBinding bind(@NonNull View rootView) {
    // Each missing view records its id and breaks out to the error below.
    int id;
    missingId: {
      // A view with this id but another class fails the implicit cast with ClassCastException
      // instead of the missing-view error.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recyclerView);
      if (recyclerView == null) {
        id = R.id.recyclerView;
        break missingId;
      }

      Button saveBtn = ViewBindings.findChildViewById(rootView, R.id.saveBtn);
      if (saveBtn == null) {
        id = R.id.saveBtn;
        break missingId;
      }

      FrameLayout scanView = ViewBindings.findChildViewById(rootView, R.id.scanView);
      if (scanView == null) {
        id = R.id.scanView;
        break missingId;
      }

      SwipeRefreshLayout swipeView = ViewBindings.findChildViewById(rootView, R.id.swipeView);
      if (swipeView == null) {
        id = R.id.swipeView;
        break missingId;
      }

      // The root cast throws ClassCastException if the inflated layout's top view is not a
      // ConstraintLayout.
      return new FragmentActiveSlipsBinding((ConstraintLayout) rootView, recyclerView, saveBtn,
          scanView, swipeView);
    }
    // With recyclerView present and saveBtn absent, the message is Missing required view with ID:
    // package:id/saveBtn; later ids are not checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
