/*
 * Wraps the dialog_users_with_permission layout so callers reach its root RelativeLayout and four
 * child views through typed fields. The inflate overloads build the view tree and pass it to bind,
 * which either returns an instance with every field set or throws. No instance can therefore hold
 * a null view.
 */
package com.lorletor.waiter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorletor.waiter.R;

public final class DialogUsersWithPermissionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView message;

  @NonNull
  public final Button okBtn;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView title;

  /**
   * Private, so instances come only from bind, after all four lookups have succeeded.
   */
  private DialogUsersWithPermissionBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView message, @NonNull Button okBtn, @NonNull RecyclerView recyclerView,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.message = message;
    this.okBtn = okBtn;
    this.recyclerView = recyclerView;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUsersWithPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot size the root for a container, and the view stays
    // detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUsersWithPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params that fit parent without
    // attaching. The addView below does the attaching, so parent must be non-null whenever
    // attachToParent is true, or that call throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_users_with_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUsersWithPermissionBinding bind(@NonNull View rootView) {
    // Each missing view records its id and breaks out to the error below.
    int id;
    missingId: {
      TextView message = ViewBindings.findChildViewById(rootView, R.id.message);
      if (message == null) {
        id = R.id.message;
        break missingId;
      }

      Button okBtn = ViewBindings.findChildViewById(rootView, R.id.okBtn);
      if (okBtn == null) {
        id = R.id.okBtn;
        break missingId;
      }

      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recyclerView);
      if (recyclerView == null) {
        id = R.id.recyclerView;
        break missingId;
      }

      TextView title = ViewBindings.findChildViewById(rootView, R.id.title);
      if (title == null) {
        id = R.id.title;
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a RelativeLayout.
      return new DialogUsersWithPermissionBinding((RelativeLayout) rootView, message, okBtn,
          recyclerView, title);
    }
    // Views are checked in field order, so if both okBtn and title are absent, only okBtn is
    // named, as in Missing required view with ID: package:id/okBtn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
