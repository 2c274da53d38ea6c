/*
 * Binds the vCard viewer screen, whose root is a CoordinatorLayout holding a toolbar and a contact
 * list, to typed fields. Both inflate overloads end in bind, which looks up the two children in
 * order and throws naming the first one that is absent.
 */
package org.priroto.messages.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import org.priroto.commons.views.MyRecyclerView;
import org.priroto.messages.R;

public final class ActivityVcardViewerBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MyRecyclerView contactsList;

  @NonNull
  public final MaterialToolbar vcardToolbar;

  /**
   * Filled from the root view itself, not by id lookup, so it is the same object as rootView.
   */
  @NonNull
  public final CoordinatorLayout vcardViewerCoordinator;

  private ActivityVcardViewerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MyRecyclerView contactsList, @NonNull MaterialToolbar vcardToolbar,
      @NonNull CoordinatorLayout vcardViewerCoordinator) {
    this.rootView = rootView;
    this.contactsList = contactsList;
    this.vcardToolbar = vcardToolbar;
    this.vcardViewerCoordinator = vcardViewerCoordinator;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVcardViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVcardViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that bind gets the layout's own root; attaching is done by
    // hand afterwards, and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_vcard_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVcardViewerBinding bind(@NonNull View rootView) {
    // Keeps the id of the last lookup so the exception below can name the view that was missing.
    int id;
    missingId: {
      id = R.id.contacts_list;
      MyRecyclerView contactsList = ViewBindings.findChildViewById(rootView, id);
      if (contactsList == null) {
        break missingId;
      }

      id = R.id.vcard_toolbar;
      MaterialToolbar vcardToolbar = ViewBindings.findChildViewById(rootView, id);
      if (vcardToolbar == null) {
        break missingId;
      }

      // The root is cast rather than looked up; a root that is not a CoordinatorLayout throws
      // ClassCastException here.
      CoordinatorLayout vcardViewerCoordinator = (CoordinatorLayout) rootView;

      return new ActivityVcardViewerBinding((CoordinatorLayout) rootView, contactsList, vcardToolbar,
          vcardViewerCoordinator);
    }
    // Reached only when a lookup returned null; for example a missing contacts_list stops the
    // search at once and vcard_toolbar is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
