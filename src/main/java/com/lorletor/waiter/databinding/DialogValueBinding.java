/*
 * Binds the dialog_value layout, exposing its RelativeLayout root plus an EditText, two Buttons
 * and a TextView as non-null fields. Either inflate overload creates the view tree and hands it to
 * bind. bind looks up each child by id and throws on the first one it cannot find.
 */
package com.lorletor.waiter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorletor.waiter.R;

public final class DialogValueBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText input;

  @NonNull
  public final Button okBtn;

  @NonNull
  public final Button rememberBtn;

  @NonNull
  public final TextView title;

  /**
   * Reached only from bind, once each of the four views has been located.
   */
  private DialogValueBinding(@NonNull RelativeLayout rootView, @NonNull EditText input,
      @NonNull Button okBtn, @NonNull Button rememberBtn, @NonNull TextView title) {
    this.rootView = rootView;
    this.input = input;
    this.okBtn = okBtn;
    this.rememberBtn = rememberBtn;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogValueBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attachment, so the root view has no container-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogValueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false while still passing parent gives the root matching layout
    // params. Attachment happens only through addView, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_value, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogValueBinding bind(@NonNull View rootView) {
    // Each missing view records its id and breaks out to the error below.
    int id;
    missingId: {
      // The lookup result is cast to the declared type, so a view with this id but another class
      // makes bind throw ClassCastException rather than report it as missing.
      EditText input = ViewBindings.findChildViewById(rootView, R.id.input);
      if (input == null) {
        id = R.id.input;
        break missingId;
      }

      Button okBtn = ViewBindings.findChildViewById(rootView, R.id.okBtn);
      if (okBtn == null) {
        id = R.id.okBtn;
        break missingId;
      }

      Button rememberBtn = ViewBindings.findChildViewById(rootView, R.id.rememberBtn);
      if (rememberBtn == null) {
        id = R.id.rememberBtn;
        break missingId;
      }

      TextView title = ViewBindings.findChildViewById(rootView, R.id.title);
      if (title == null) {
        id = R.id.title;
        break missingId;
      }

      return new DialogValueBinding((RelativeLayout) rootView, input, okBtn, rememberBtn, title);
    }
    // If input is found but okBtn is not, the search stops there and the message reads Missing
    // required view with ID: package:id/okBtn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
