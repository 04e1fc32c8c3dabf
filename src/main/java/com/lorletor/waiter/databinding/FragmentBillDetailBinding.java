/*
 * Binds the fragment_bill_detail layout, whose top-level view is itself a RecyclerView. There are
 * no child lookups: bind casts the root and stores it twice, so getRoot and recyclerView return
 * the same object.
 */
package com.lorletor.waiter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.lorletor.waiter.R;

public final class FragmentBillDetailBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentBillDetailBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBillDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBillDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_bill_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The explicit null check turns a null argument into a NullPointerException named rootView
   * before the cast runs.
   */
  @NonNull
  public static FragmentBillDetailBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the layout root is not a RecyclerView. recyclerView
    // and rootView hold the same instance.
    RecyclerView recyclerView = (RecyclerView) rootView;

    return new FragmentBillDetailBinding((RecyclerView) rootView, recyclerView);
  }
}
