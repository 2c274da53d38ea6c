/*
 * Binds the dialog for adding a blocked keyword, a RelativeLayout holding a text input layout and
 * its edit text, to typed fields. Both inflate overloads end in bind, which looks up the two
 * children in order and throws naming the first one that is absent; the root also serves as
 * dialogHolder.
 */
package org.priroto.messages.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import org.priroto.commons.views.MyTextInputLayout;
import org.priroto.messages.R;

public final class DialogAddBlockedKeywordBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextInputEditText addBlockedKeywordEdittext;

  @NonNull
  public final MyTextInputLayout addBlockedKeywordHint;

  /**
   * Same object as rootView; bind fills it by casting the root, not by id lookup.
   */
  @NonNull
  public final RelativeLayout dialogHolder;

  /**
   * Private, so instances only exist after bind has found both children.
   */
  private DialogAddBlockedKeywordBinding(@NonNull RelativeLayout rootView,
      @NonNull TextInputEditText addBlockedKeywordEdittext,
      @NonNull MyTextInputLayout addBlockedKeywordHint, @NonNull RelativeLayout dialogHolder) {
    this.rootView = rootView;
    this.addBlockedKeywordEdittext = addBlockedKeywordEdittext;
    this.addBlockedKeywordHint = addBlockedKeywordHint;
    this.dialogHolder = dialogHolder;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddBlockedKeywordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddBlockedKeywordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached so the layout's own root comes back; with attachToParent true the
    // view is added to parent afterwards, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_add_blocked_keyword, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddBlockedKeywordBinding bind(@NonNull View rootView) {
    // Set before each lookup so that after a break it holds the id of the view that was not found.
    int id;
    // Any null lookup breaks to the exception below; the return is reached only when both children
    // exist.
    missingId: {
      id = R.id.add_blocked_keyword_edittext;
      TextInputEditText addBlockedKeywordEdittext = ViewBindings.findChildViewById(rootView, id);
      if (addBlockedKeywordEdittext == null) {
        break missingId;
      }

      id = R.id.add_blocked_keyword_hint;
      MyTextInputLayout addBlockedKeywordHint = ViewBindings.findChildViewById(rootView, id);
      if (addBlockedKeywordHint == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails here with ClassCastException instead of the
      // missing-view exception.
      RelativeLayout dialogHolder = (RelativeLayout) rootView;

      return new DialogAddBlockedKeywordBinding((RelativeLayout) rootView, addBlockedKeywordEdittext,
          addBlockedKeywordHint, dialogHolder);
    }
    // Turns the failed id into its resource name for the message; if the edit text is missing, the
    // hint view is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
