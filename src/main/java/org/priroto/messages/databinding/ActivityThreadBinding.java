/*
 * Binds the thread screen's layout to typed fields, so callers reach its toolbar, message list,
 * fast scroller, contact-entry views and two nested layout bindings without doing their own id
 * lookups. Both inflate overloads end in bind, which checks each required view in a fixed order
 * and fails on the first one that is absent. The root view is a CoordinatorLayout and also serves
 * as threadCoordinator. Each fields holds a view that is never null once the binding exists.
 */
package org.priroto.messages.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller;

import org.priroto.commons.views.MyAutoCompleteTextView;
import org.priroto.commons.views.MyFloatingActionButton;
import org.priroto.commons.views.MyRecyclerView;
import org.priroto.messages.R;

public final class ActivityThreadBinding implements ViewBinding {
  /**
   * The view handed to bind, cast to CoordinatorLayout; it is the same object as threadCoordinator
   * and is what getRoot returns.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MyAutoCompleteTextView addContactOrNumber;

  @NonNull
  public final ImageView confirmInsertedNumber;

  @NonNull
  public final ImageView confirmManageContacts;

  @NonNull
  public final View messageDividerOne;

  @NonNull
  public final View messageDividerTwo;

  /**
   * A nested binding over an included layout rather than a raw view, so the send-message controls
   * are reached through its own fields.
   */
  @NonNull
  public final LayoutThreadSendMessageHolderBinding messageHolder;

  @NonNull
  public final MyFloatingActionButton scrollToBottomFab;

  @NonNull
  public final LinearLayout selectedContacts;

  /**
   * Also a nested binding, built from the view found under short_code_holder.
   */
  @NonNull
  public final LayoutInvalidShortCodeInfoBinding shortCodeHolder;

  @NonNull
  public final RelativeLayout threadAddContacts;

  /**
   * Not a child lookup: bind fills this from the root view itself, so it and getRoot() are the
   * same object.
   */
  @NonNull
  public final CoordinatorLayout threadCoordinator;

  @NonNull
  public final ConstraintLayout threadHolder;

  @NonNull
  public final RecyclerViewFastScroller threadMessagesFastscroller;

  @NonNull
  public final MyRecyclerView threadMessagesList;

  @NonNull
  public final MaterialToolbar threadToolbar;

  /**
   * Private, so instances only come from bind, after every required view has been found non-null.
   */
  private ActivityThreadBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MyAutoCompleteTextView addContactOrNumber,
      @NonNull ImageView confirmInsertedNumber, @NonNull ImageView confirmManageContacts,
      @NonNull View messageDividerOne, @NonNull View messageDividerTwo,
      @NonNull LayoutThreadSendMessageHolderBinding messageHolder,
      @NonNull MyFloatingActionButton scrollToBottomFab, @NonNull LinearLayout selectedContacts,
      @NonNull LayoutInvalidShortCodeInfoBinding shortCodeHolder,
      @NonNull RelativeLayout threadAddContacts, @NonNull CoordinatorLayout threadCoordinator,
      @NonNull ConstraintLayout threadHolder,
      @NonNull RecyclerViewFastScroller threadMessagesFastscroller,
      @NonNull MyRecyclerView threadMessagesList, @NonNull MaterialToolbar threadToolbar) {
    this.rootView = rootView;
    this.addContactOrNumber = addContactOrNumber;
    this.confirmInsertedNumber = confirmInsertedNumber;
    this.confirmManageContacts = confirmManageContacts;
    this.messageDividerOne = messageDividerOne;
    this.messageDividerTwo = messageDividerTwo;
    this.messageHolder = messageHolder;
    this.scrollToBottomFab = scrollToBottomFab;
    this.selectedContacts = selectedContacts;
    this.shortCodeHolder = shortCodeHolder;
    this.threadAddContacts = threadAddContacts;
    this.threadCoordinator = threadCoordinator;
    this.threadHolder = threadHolder;
    this.threadMessagesFastscroller = threadMessagesFastscroller;
    this.threadMessagesList = threadMessagesList;
    this.threadToolbar = threadToolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityThreadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityThreadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToRoot false, even when attaching, so inflate
    // returns the layout's own root and not the parent; passing parent still lets the inflater
    // build layout params from it.
    View root = inflater.inflate(R.layout.activity_thread, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityThreadBinding bind(@NonNull View rootView) {
    // Holds the id of the most recent lookup, so after any break it names exactly the view that
    // was not found.
    int id;
    // Labeled block: every null lookup breaks out to the exception below, and only a run where all
    // lookups succeed reaches the return.
    missingId: {
      id = R.id.add_contact_or_number;
      MyAutoCompleteTextView addContactOrNumber = ViewBindings.findChildViewById(rootView, id);
      if (addContactOrNumber == null) {
        break missingId;
      }

      id = R.id.confirm_inserted_number;
      ImageView confirmInsertedNumber = ViewBindings.findChildViewById(rootView, id);
      if (confirmInsertedNumber == null) {
        break missingId;
      }

      id = R.id.confirm_manage_contacts;
      ImageView confirmManageContacts = ViewBindings.findChildViewById(rootView, id);
      if (confirmManageContacts == null) {
        break missingId;
      }

      id = R.id.message_divider_one;
      View messageDividerOne = ViewBindings.findChildViewById(rootView, id);
      if (messageDividerOne == null) {
        break missingId;
      }

      id = R.id.message_divider_two;
      View messageDividerTwo = ViewBindings.findChildViewById(rootView, id);
      if (messageDividerTwo == null) {
        break missingId;
      }

      id = R.id.message_holder;
      View messageHolder = ViewBindings.findChildViewById(rootView, id);
      if (messageHolder == null) {
        break missingId;
      }
      // The included layout is found as a plain View and then wrapped; that nested bind does its
      // own checks and can throw for its own missing children before this method continues.
      LayoutThreadSendMessageHolderBinding binding_messageHolder = LayoutThreadSendMessageHolderBinding.bind(messageHolder);

      id = R.id.scroll_to_bottom_fab;
      MyFloatingActionButton scrollToBottomFab = ViewBindings.findChildViewById(rootView, id);
      if (scrollToBottomFab == null) {
        break missingId;
      }

      id = R.id.selected_contacts;
      LinearLayout selectedContacts = ViewBindings.findChildViewById(rootView, id);
      if (selectedContacts == null) {
        break missingId;
      }

      id = R.id.short_code_holder;
      View shortCodeHolder = ViewBindings.findChildViewById(rootView, id);
      if (shortCodeHolder == null) {
        break missingId;
      }
      LayoutInvalidShortCodeInfoBinding binding_shortCodeHolder = LayoutInvalidShortCodeInfoBinding.bind(shortCodeHolder);

      id = R.id.thread_add_contacts;
      RelativeLayout threadAddContacts = ViewBindings.findChildViewById(rootView, id);
      if (threadAddContacts == null) {
        break missingId;
      }

      // No lookup here: the root is cast directly, which throws ClassCastException if bind was
      // given a view that is not a CoordinatorLayout.
      CoordinatorLayout threadCoordinator = (CoordinatorLayout) rootView;

      id = R.id.thread_holder;
      ConstraintLayout threadHolder = ViewBindings.findChildViewById(rootView, id);
      if (threadHolder == null) {
        break missingId;
      }

      id = R.id.thread_messages_fastscroller;
      RecyclerViewFastScroller threadMessagesFastscroller = ViewBindings.findChildViewById(rootView, id);
      if (threadMessagesFastscroller == null) {
        break missingId;
      }

      id = R.id.thread_messages_list;
      MyRecyclerView threadMessagesList = ViewBindings.findChildViewById(rootView, id);
      if (threadMessagesList == null) {
        break missingId;
      }

      id = R.id.thread_toolbar;
      MaterialToolbar threadToolbar = ViewBindings.findChildViewById(rootView, id);
      if (threadToolbar == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once inside threadCoordinator, both being
      // the same object.
      return new ActivityThreadBinding((CoordinatorLayout) rootView, addContactOrNumber,
          confirmInsertedNumber, confirmManageContacts, messageDividerOne, messageDividerTwo,
          binding_messageHolder, scrollToBottomFab, selectedContacts, binding_shortCodeHolder,
          threadAddContacts, threadCoordinator, threadHolder, threadMessagesFastscroller,
          threadMessagesList, threadToolbar);
    }
    // Reached only through a break. getResourceName gives the package:type/name form, so if
    // thread_toolbar were the missing view the message would end in id/thread_toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    // Because lookups stop at the first miss, only the earliest missing view in the order above is
    // reported even when several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
