/*
 * Binds the fragment_course_menu layout, a FrameLayout root holding five TextViews, a LinearLayout
 * and a RecyclerView. Callers either inflate the layout or hand an existing tree to bind. bind
 * finds each child by id in a fixed order and returns a binding whose fields are all non-null, or
 * throws naming the first id it could not find.
 */
package com.lorletor.waiter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorletor.waiter.R;

/**
 * Once constructed, each field refers to a view inside the tree rooted at rootView, because bind
 * only looks below that root.
 */
public final class FragmentCourseMenuBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView categoryView;

  @NonNull
  public final TextView departmentView;

  @NonNull
  public final TextView menuView;

  /**
   * Exposed as LinearLayout, so the view with this id must be a LinearLayout or a subclass, or
   * bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout navigationTreeView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView subCategoryView;

  @NonNull
  public final TextView subSubCategoryView;

  /**
   * Private, so instances come only from bind, and only after all seven lookups have returned
   * non-null views.
   */
  private FragmentCourseMenuBinding(@NonNull FrameLayout rootView,
      @NonNull TextView categoryView, @NonNull TextView departmentView,
      @NonNull TextView menuView, @NonNull LinearLayout navigationTreeView,
      @NonNull RecyclerView recyclerView, @NonNull TextView subCategoryView,
      @NonNull TextView subSubCategoryView) {
    this.rootView = rootView;
    this.categoryView = categoryView;
    this.departmentView = departmentView;
    this.menuView = menuView;
    this.navigationTreeView = navigationTreeView;
    this.recyclerView = recyclerView;
    this.subCategoryView = subCategoryView;
    this.subSubCategoryView = subSubCategoryView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCourseMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets default layout params and is not added to any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCourseMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater size the root for that container
    // without adding it. The addView below attaches, and it throws NullPointerException if
    // attachToParent is true but parent is null.
    View root = inflater.inflate(R.layout.fragment_course_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCourseMenuBinding bind(@NonNull View rootView) {
    // Each missing view records its id and breaks out to the error below.
    int id;
    missingId: {
      // Lookups run in alphabetical order of id, which sets which missing view is reported when
      // several are absent.
      TextView categoryView = ViewBindings.findChildViewById(rootView, R.id.categoryView);
      if (categoryView == null) {
        id = R.id.categoryView;
        break missingId;
      }

      TextView departmentView = ViewBindings.findChildViewById(rootView, R.id.departmentView);
      if (departmentView == null) {
        id = R.id.departmentView;
        break missingId;
      }

      TextView menuView = ViewBindings.findChildViewById(rootView, R.id.menuView);
      if (menuView == null) {
        id = R.id.menuView;
        break missingId;
      }

      LinearLayout navigationTreeView = ViewBindings.findChildViewById(rootView, R.id.navigationTreeView);
      if (navigationTreeView == null) {
        id = R.id.navigationTreeView;
        break missingId;
      }

      // The result is cast to RecyclerView when assigned; a view of another class with this id
      // throws ClassCastException.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recyclerView);
      if (recyclerView == null) {
        id = R.id.recyclerView;
        break missingId;
      }

      TextView subCategoryView = ViewBindings.findChildViewById(rootView, R.id.subCategoryView);
      if (subCategoryView == null) {
        id = R.id.subCategoryView;
        break missingId;
      }

      TextView subSubCategoryView = ViewBindings.findChildViewById(rootView, R.id.subSubCategoryView);
      if (subSubCategoryView == null) {
        id = R.id.subSubCategoryView;
        break missingId;
      }

      // The cast to FrameLayout fails with ClassCastException if the layout's top view is some
      // other class, even though every child was found.
      return new FragmentCourseMenuBinding((FrameLayout) rootView, categoryView, departmentView,
          menuView, navigationTreeView, recyclerView, subCategoryView, subSubCategoryView);
    }
    // getResourceName turns the int id into a readable name. For example, if categoryView and
    // departmentView exist but menuView does not, the message ends with package:id/menuView, and
    // later ids are never examined.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
