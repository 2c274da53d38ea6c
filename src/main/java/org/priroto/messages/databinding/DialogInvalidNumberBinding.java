/*
 * Binds a layout whose only view is a single MyTextView, so the root and dialogInvalidNumberDesc
 * are the same object. Both inflate overloads end in bind, which does no id lookups.
 */
package org.priroto.messages.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.priroto.commons.views.MyTextView;
import org.priroto.messages.R;

public final class DialogInvalidNumberBinding implements ViewBinding {
  @NonNull
  private final MyTextView rootView;

  @NonNull
  public final MyTextView dialogInvalidNumberDesc;

  /**
   * Both arguments are the same view in every call from bind.
   */
  private DialogInvalidNumberBinding(@NonNull MyTextView rootView,
      @NonNull MyTextView dialogInvalidNumberDesc) {
    this.rootView = rootView;
    this.dialogInvalidNumberDesc = dialogInvalidNumberDesc;
  }

  @Override
  @NonNull
  public MyTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInvalidNumberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInvalidNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the MyTextView itself is returned; when attaching, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.dialog_invalid_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInvalidNumberBinding bind(@NonNull View rootView) {
    // With no lookups there is no missing-view path, so a null root is rejected here by its own
    // check.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a MyTextView throws ClassCastException here.
    MyTextView dialogInvalidNumberDesc = (MyTextView) rootView;

    return new DialogInvalidNumberBinding((MyTextView) rootView, dialogInvalidNumberDesc);
  }
}
