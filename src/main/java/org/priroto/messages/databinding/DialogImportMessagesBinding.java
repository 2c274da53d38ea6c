/*
 * Binds the import-messages dialog to typed fields: a ScrollView root wrapping a LinearLayout that
 * holds SMS and MMS checkboxes. Both inflate overloads end in bind, which looks up the holder and
 * both checkboxes in order, takes the root as importMessagesScrollview, and throws naming the
 * first child that is absent.
 */
package org.priroto.messages.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.priroto.commons.views.MyAppCompatCheckbox;
import org.priroto.messages.R;

public final class DialogImportMessagesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * The inner container found by id under the root; it is not the root itself.
   */
  @NonNull
  public final LinearLayout importMessagesHolder;

  /**
   * The root ScrollView, filled by a cast in bind, so it is the same object as rootView.
   */
  @NonNull
  public final ScrollView importMessagesScrollview;

  @NonNull
  public final MyAppCompatCheckbox importMmsCheckbox;

  @NonNull
  public final MyAppCompatCheckbox importSmsCheckbox;

  /**
   * Private, so instances only come from bind once every required view has been found.
   */
  private DialogImportMessagesBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout importMessagesHolder, @NonNull ScrollView importMessagesScrollview,
      @NonNull MyAppCompatCheckbox importMmsCheckbox,
      @NonNull MyAppCompatCheckbox importSmsCheckbox) {
    this.rootView = rootView;
    this.importMessagesHolder = importMessagesHolder;
    this.importMessagesScrollview = importMessagesScrollview;
    this.importMmsCheckbox = importMmsCheckbox;
    this.importSmsCheckbox = importSmsCheckbox;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogImportMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogImportMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached so bind receives its root; when attaching, parent must be
    // non-null because addView is called on it directly.
    View root = inflater.inflate(R.layout.dialog_import_messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImportMessagesBinding bind(@NonNull View rootView) {
    // Updated before each lookup so the exception after the block names the view that was missing.
    int id;
    missingId: {
      id = R.id.import_messages_holder;
      LinearLayout importMessagesHolder = ViewBindings.findChildViewById(rootView, id);
      if (importMessagesHolder == null) {
        break missingId;
      }

      // Cast between two lookups; a root that is not a ScrollView throws ClassCastException after
      // the holder lookup has already succeeded.
      ScrollView importMessagesScrollview = (ScrollView) rootView;

      id = R.id.import_mms_checkbox;
      MyAppCompatCheckbox importMmsCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (importMmsCheckbox == null) {
        break missingId;
      }

      // Checked last, so it is reported only when the holder and the MMS checkbox were both found.
      id = R.id.import_sms_checkbox;
      MyAppCompatCheckbox importSmsCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (importSmsCheckbox == null) {
        break missingId;
      }

      return new DialogImportMessagesBinding((ScrollView) rootView, importMessagesHolder,
          importMessagesScrollview, importMmsCheckbox, importSmsCheckbox);
    }
    // getResourceName gives the package:type/name form, for example ending in
    // id/import_sms_checkbox when that is the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
