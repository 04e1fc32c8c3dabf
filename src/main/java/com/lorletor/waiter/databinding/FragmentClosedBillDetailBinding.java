/*
 * Binds the fragment_closed_bill_detail layout: a NestedScrollView root over many TextViews, most
 * paired with a FrameLayout container, plus one divider view. The inflate overloads produce the
 * tree and delegate to bind. bind looks up each child by id in a fixed order, aborts with a
 * NullPointerException naming the first id it cannot find, and otherwise passes all twenty-four
 * views plus the root to the constructor. The root is stored twice, once as rootView and once as
 * the public root field, because the layout's top view carries an id that is bound like any other.
 */
package com.lorletor.waiter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorletor.waiter.R;

public final class FragmentClosedBillDetailBinding implements ViewBinding {
  /**
   * The same object as the public root field; this copy backs getRoot.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView accumulation;

  @NonNull
  public final FrameLayout accumulationContainer;

  /**
   * Typed as plain View, so the lookup accepts whatever class the layout uses for this id.
   */
  @NonNull
  public final View accumulationDivider;

  @NonNull
  public final TextView accumulationTitleView;

  @NonNull
  public final TextView client;

  @NonNull
  public final FrameLayout clientContainer;

  @NonNull
  public final TextView deposit;

  @NonNull
  public final FrameLayout depositContainer;

  @NonNull
  public final TextView description;

  @NonNull
  public final FrameLayout descriptionContainer;

  @NonNull
  public final TextView discount;

  @NonNull
  public final FrameLayout discountContainer;

  @NonNull
  public final TextView discountTitleView;

  @NonNull
  public final TextView peopleCount;

  @NonNull
  public final FrameLayout peopleCountContainer;

  /**
   * Set from rootView by a cast rather than a child lookup, so it is always identical to what
   * getRoot returns.
   */
  @NonNull
  public final NestedScrollView root;

  @NonNull
  public final TextView service;

  @NonNull
  public final FrameLayout serviceContainer;

  @NonNull
  public final TextView table;

  @NonNull
  public final FrameLayout tableContainer;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView waiter;

  @NonNull
  public final FrameLayout waiterContainer;

  /**
   * Arguments arrive in alphabetical order of field name, matching the order bind checks them.
   * Only bind calls this constructor, after every lookup has succeeded.
   */
  private FragmentClosedBillDetailBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView accumulation, @NonNull FrameLayout accumulationContainer,
      @NonNull View accumulationDivider, @NonNull TextView accumulationTitleView,
      @NonNull TextView client, @NonNull FrameLayout clientContainer, @NonNull TextView deposit,
      @NonNull FrameLayout depositContainer, @NonNull TextView description,
      @NonNull FrameLayout descriptionContainer, @NonNull TextView discount,
      @NonNull FrameLayout discountContainer, @NonNull TextView discountTitleView,
      @NonNull TextView peopleCount, @NonNull FrameLayout peopleCountContainer,
      @NonNull NestedScrollView root, @NonNull TextView service,
      @NonNull FrameLayout serviceContainer, @NonNull TextView table,
      @NonNull FrameLayout tableContainer, @NonNull TextView textView2, @NonNull TextView textView3,
      @NonNull TextView waiter, @NonNull FrameLayout waiterContainer) {
    this.rootView = rootView;
    this.accumulation = accumulation;
    this.accumulationContainer = accumulationContainer;
    this.accumulationDivider = accumulationDivider;
    this.accumulationTitleView = accumulationTitleView;
    this.client = client;
    this.clientContainer = clientContainer;
    this.deposit = deposit;
    this.depositContainer = depositContainer;
    this.description = description;
    this.descriptionContainer = descriptionContainer;
    this.discount = discount;
    this.discountContainer = discountContainer;
    this.discountTitleView = discountTitleView;
    this.peopleCount = peopleCount;
    this.peopleCountContainer = peopleCountContainer;
    this.root = root;
    this.service = service;
    this.serviceContainer = serviceContainer;
    this.table = table;
    this.tableContainer = tableContainer;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.waiter = waiter;
    this.waiterContainer = waiterContainer;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentClosedBillDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree with no parent, so the root gets no container layout params and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentClosedBillDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag means parent only shapes the root's layout params. Attaching is left to
    // addView below, which throws NullPointerException if parent is null while attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_closed_bill_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentClosedBillDetailBinding bind(@NonNull View rootView) {
    // Each missing view records its id and breaks out to the error below.
    int id;
    missingId: {
      // Each lookup casts its result to the declared type. A view with the right id but the wrong
      // class, say a Button where a FrameLayout is expected, throws ClassCastException instead of
      // reaching the missing-id path.
      TextView accumulation = ViewBindings.findChildViewById(rootView, R.id.accumulation);
      if (accumulation == null) {
        id = R.id.accumulation;
        break missingId;
      }

      // Every container is required. If the layout lacks clientContainer, bind fails even when
      // client itself is present.
      FrameLayout accumulationContainer = ViewBindings.findChildViewById(rootView, R.id.accumulationContainer);
      if (accumulationContainer == null) {
        id = R.id.accumulationContainer;
        break missingId;
      }

      // Because the declared type is View, only absence can make this check fail; a class mismatch
      // cannot.
      View accumulationDivider = ViewBindings.findChildViewById(rootView, R.id.accumulationDivider);
      if (accumulationDivider == null) {
        id = R.id.accumulationDivider;
        break missingId;
      }

      TextView accumulationTitleView = ViewBindings.findChildViewById(rootView, R.id.accumulationTitleView);
      if (accumulationTitleView == null) {
        id = R.id.accumulationTitleView;
        break missingId;
      }

      TextView client = ViewBindings.findChildViewById(rootView, R.id.client);
      if (client == null) {
        id = R.id.client;
        break missingId;
      }

      FrameLayout clientContainer = ViewBindings.findChildViewById(rootView, R.id.clientContainer);
      if (clientContainer == null) {
        id = R.id.clientContainer;
        break missingId;
      }

      TextView deposit = ViewBindings.findChildViewById(rootView, R.id.deposit);
      if (deposit == null) {
        id = R.id.deposit;
        break missingId;
      }

      FrameLayout depositContainer = ViewBindings.findChildViewById(rootView, R.id.depositContainer);
      if (depositContainer == null) {
        id = R.id.depositContainer;
        break missingId;
      }

      TextView description = ViewBindings.findChildViewById(rootView, R.id.description);
      if (description == null) {
        id = R.id.description;
        break missingId;
      }

      FrameLayout descriptionContainer = ViewBindings.findChildViewById(rootView, R.id.descriptionContainer);
      if (descriptionContainer == null) {
        id = R.id.descriptionContainer;
        break missingId;
      }

      TextView discount = ViewBindings.findChildViewById(rootView, R.id.discount);
      if (discount == null) {
        id = R.id.discount;
        break missingId;
      }

      FrameLayout discountContainer = ViewBindings.findChildViewById(rootView, R.id.discountContainer);
      if (discountContainer == null) {
        id = R.id.discountContainer;
        break missingId;
      }

      TextView discountTitleView = ViewBindings.findChildViewById(rootView, R.id.discountTitleView);
      if (discountTitleView == null) {
        id = R.id.discountTitleView;
        break missingId;
      }

      TextView peopleCount = ViewBindings.findChildViewById(rootView, R.id.peopleCount);
      if (peopleCount == null) {
        id = R.id.peopleCount;
        break missingId;
      }

      FrameLayout peopleCountContainer = ViewBindings.findChildViewById(rootView, R.id.peopleCountContainer);
      if (peopleCountContainer == null) {
        id = R.id.peopleCountContainer;
        break missingId;
      }

      // The root view is not one of its own children, so it is taken by cast instead of
      // findChildViewById. The cast sits between peopleCountContainer and service in the sequence,
      // so a root of the wrong class throws ClassCastException only after the first fifteen
      // lookups succeed.
      NestedScrollView root = (NestedScrollView) rootView;

      TextView service = ViewBindings.findChildViewById(rootView, R.id.service);
      if (service == null) {
        id = R.id.service;
        break missingId;
      }

      FrameLayout serviceContainer = ViewBindings.findChildViewById(rootView, R.id.serviceContainer);
      if (serviceContainer == null) {
        id = R.id.serviceContainer;
        break missingId;
      }

      TextView table = ViewBindings.findChildViewById(rootView, R.id.table);
      if (table == null) {
        id = R.id.table;
        break missingId;
      }

      FrameLayout tableContainer = ViewBindings.findChildViewById(rootView, R.id.tableContainer);
      if (tableContainer == null) {
        id = R.id.tableContainer;
        break missingId;
      }

      TextView textView2 = ViewBindings.findChildViewById(rootView, R.id.textView2);
      if (textView2 == null) {
        id = R.id.textView2;
        break missingId;
      }

      TextView textView3 = ViewBindings.findChildViewById(rootView, R.id.textView3);
      if (textView3 == null) {
        id = R.id.textView3;
        break missingId;
      }

      TextView waiter = ViewBindings.findChildViewById(rootView, R.id.waiter);
      if (waiter == null) {
        id = R.id.waiter;
        break missingId;
      }

      FrameLayout waiterContainer = ViewBindings.findChildViewById(rootView, R.id.waiterContainer);
      if (waiterContainer == null) {
        id = R.id.waiterContainer;
        break missingId;
      }

      // Casts rootView a second time for the rootView field. This is the same object already held
      // in root, so the fields cannot diverge.
      return new FragmentClosedBillDetailBinding((NestedScrollView) rootView, accumulation,
          accumulationContainer, accumulationDivider, accumulationTitleView, client, clientContainer,
          deposit, depositContainer, description, descriptionContainer, discount, discountContainer,
          discountTitleView, peopleCount, peopleCountContainer, root, service, serviceContainer,
          table, tableContainer, textView2, textView3, waiter, waiterContainer);
    }
    // Only the first absent id is named. If both deposit and waiter are missing, deposit is
    // checked earlier and the message reads Missing required view with ID: package:id/deposit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
