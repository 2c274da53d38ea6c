/*
 * Binds the views of the dialog_pbx_login layout to typed final fields. Both inflate methods build
 * the layout and hand its root to bind. bind looks up eleven required children by id in a fixed
 * order and throws on the first one absent. Otherwise it stores them with the root
 * ConstraintLayout in a new binding. Callers read the five text entries (account, path, sender,
 * server, token) through paired fields: the TextInputEditText holding the text and the
 * MyTextInputLayout around it. Each pair is looked up separately, so a layout missing either half
 * fails to bind.
 */
package org.priroto.messages.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import org.priroto.commons.views.MyTextInputLayout;
import org.priroto.commons.views.MyTextView;
import org.priroto.messages.R;

public final class DialogPbxLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is the inner edit field of the account pair; the text entered is read from it. Its
   * surrounding MyTextInputLayout is bound separately below.
   */
  @NonNull
  public final TextInputEditText pbxLoginAccountEditText;

  @NonNull
  public final MyTextInputLayout pbxLoginAccountInputLayout;

  /**
   * This is the only child bound here that is not half of an edit-field pair.
   */
  @NonNull
  public final MyTextView pbxLoginDescriptionText;

  @NonNull
  public final TextInputEditText pbxLoginPathEditText;

  @NonNull
  public final MyTextInputLayout pbxLoginPathInputLayout;

  @NonNull
  public final TextInputEditText pbxLoginSenderEditText;

  @NonNull
  public final MyTextInputLayout pbxLoginSenderInputLayout;

  @NonNull
  public final TextInputEditText pbxLoginServerEditText;

  @NonNull
  public final MyTextInputLayout pbxLoginServerInputLayout;

  @NonNull
  public final TextInputEditText pbxLoginTokenEditText;

  @NonNull
  public final MyTextInputLayout pbxLoginTokenInputLayout;

  /**
   * Only bind calls this, after all eleven lookups have returned non-null views. The argument
   * order must match the call in bind, because several parameters share a type and a swap would
   * still compile.
   */
  private DialogPbxLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText pbxLoginAccountEditText,
      @NonNull MyTextInputLayout pbxLoginAccountInputLayout,
      @NonNull MyTextView pbxLoginDescriptionText,
      @NonNull TextInputEditText pbxLoginPathEditText,
      @NonNull MyTextInputLayout pbxLoginPathInputLayout,
      @NonNull TextInputEditText pbxLoginSenderEditText,
      @NonNull MyTextInputLayout pbxLoginSenderInputLayout,
      @NonNull TextInputEditText pbxLoginServerEditText,
      @NonNull MyTextInputLayout pbxLoginServerInputLayout,
      @NonNull TextInputEditText pbxLoginTokenEditText,
      @NonNull MyTextInputLayout pbxLoginTokenInputLayout) {
    this.rootView = rootView;
    this.pbxLoginAccountEditText = pbxLoginAccountEditText;
    this.pbxLoginAccountInputLayout = pbxLoginAccountInputLayout;
    this.pbxLoginDescriptionText = pbxLoginDescriptionText;
    this.pbxLoginPathEditText = pbxLoginPathEditText;
    this.pbxLoginPathInputLayout = pbxLoginPathInputLayout;
    this.pbxLoginSenderEditText = pbxLoginSenderEditText;
    this.pbxLoginSenderInputLayout = pbxLoginSenderInputLayout;
    this.pbxLoginServerEditText = pbxLoginServerEditText;
    this.pbxLoginServerInputLayout = pbxLoginServerInputLayout;
    this.pbxLoginTokenEditText = pbxLoginTokenEditText;
    this.pbxLoginTokenInputLayout = pbxLoginTokenInputLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // This returns the ConstraintLayout that bind cast from the inflated root, not a child looked
    // up by id.
    return rootView;
  }

  @NonNull
  public static DialogPbxLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root keeps no parent-generated layout params and is never attached to
    // any view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPbxLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout's own root instead of the parent, while a non-null
    // parent still supplies layout params. When attachToParent is true, the addView call below
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_pbx_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPbxLoginBinding bind(@NonNull View rootView) {
    // A missing child breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // The views are searched in this order, and id is reassigned before each search. If the
      // sender and token views were both missing, the error would name pbx_login_sender_edit_text,
      // because it comes first.
      id = R.id.pbx_login_account_edit_text;
      TextInputEditText pbxLoginAccountEditText = ViewBindings.findChildViewById(rootView, id);
      if (pbxLoginAccountEditText == null) {
        break missingId;
      }

      id = R.id.pbx_login_account_input_layout;
      MyTextInputLayout pbxLoginAccountInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (pbxLoginAccountInputLayout == null) {
        break missingId;
      }

      id = R.id.pbx_login_description_text;
      MyTextView pbxLoginDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (pbxLoginDescriptionText == null) {
        break missingId;
      }

      id = R.id.pbx_login_path_edit_text;
      TextInputEditText pbxLoginPathEditText = ViewBindings.findChildViewById(rootView, id);
      if (pbxLoginPathEditText == null) {
        break missingId;
      }

      id = R.id.pbx_login_path_input_layout;
      MyTextInputLayout pbxLoginPathInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (pbxLoginPathInputLayout == null) {
        break missingId;
      }

      id = R.id.pbx_login_sender_edit_text;
      TextInputEditText pbxLoginSenderEditText = ViewBindings.findChildViewById(rootView, id);
      if (pbxLoginSenderEditText == null) {
        break missingId;
      }

      id = R.id.pbx_login_sender_input_layout;
      MyTextInputLayout pbxLoginSenderInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (pbxLoginSenderInputLayout == null) {
        break missingId;
      }

      id = R.id.pbx_login_server_edit_text;
      TextInputEditText pbxLoginServerEditText = ViewBindings.findChildViewById(rootView, id);
      if (pbxLoginServerEditText == null) {
        break missingId;
      }

      id = R.id.pbx_login_server_input_layout;
      MyTextInputLayout pbxLoginServerInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (pbxLoginServerInputLayout == null) {
        break missingId;
      }

      // These last two lookups cover the token pair. Only when both succeed does control reach the
      // constructor call with every view found.
      id = R.id.pbx_login_token_edit_text;
      TextInputEditText pbxLoginTokenEditText = ViewBindings.findChildViewById(rootView, id);
      if (pbxLoginTokenEditText == null) {
        break missingId;
      }

      id = R.id.pbx_login_token_input_layout;
      MyTextInputLayout pbxLoginTokenInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (pbxLoginTokenInputLayout == null) {
        break missingId;
      }

      // The cast happens only after every lookup succeeds. A root that is not a ConstraintLayout
      // then fails with ClassCastException rather than the missing-view error.
      return new DialogPbxLoginBinding((ConstraintLayout) rootView, pbxLoginAccountEditText,
          pbxLoginAccountInputLayout, pbxLoginDescriptionText, pbxLoginPathEditText,
          pbxLoginPathInputLayout, pbxLoginSenderEditText, pbxLoginSenderInputLayout,
          pbxLoginServerEditText, pbxLoginServerInputLayout, pbxLoginTokenEditText,
          pbxLoginTokenInputLayout);
    }
    // This is reached only by a break, so id is the resource id of the first view not found.
    // getResourceName converts it into its full name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
