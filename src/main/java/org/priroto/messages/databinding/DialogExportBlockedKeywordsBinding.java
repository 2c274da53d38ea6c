/*
 * Binds the views of the dialog_export_blocked_keywords layout to typed final fields so callers
 * can reach them without their own id lookups. Both inflate methods build the layout and pass its
 * root to bind. bind finds five required children by id, stops at the first one absent, and treats
 * the root ScrollView as the wrapper view. A binding can only be obtained through inflate or bind,
 * because the constructor is private.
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

import com.google.android.material.textfield.TextInputEditText;

import org.priroto.commons.views.MyTextInputLayout;
import org.priroto.commons.views.MyTextView;
import org.priroto.messages.R;

public final class DialogExportBlockedKeywordsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText exportBlockedKeywordsFilename;

  @NonNull
  public final MyTextView exportBlockedKeywordsFolder;

  @NonNull
  public final MyTextView exportBlockedKeywordsFolderLabel;

  @NonNull
  public final MyTextInputLayout exportBlockedKeywordsHint;

  @NonNull
  public final LinearLayout exportBlockedKeywordsHolder;

  /**
   * This is the same object as rootView: the layout's root ScrollView also serves as the wrapper,
   * so bind makes no child lookup for it.
   */
  @NonNull
  public final ScrollView exportBlockedKeywordsWrapper;

  /**
   * Only bind calls this, and only after every lookup has returned a non-null view, so none of the
   * stored fields can be null.
   */
  private DialogExportBlockedKeywordsBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText exportBlockedKeywordsFilename,
      @NonNull MyTextView exportBlockedKeywordsFolder,
      @NonNull MyTextView exportBlockedKeywordsFolderLabel,
      @NonNull MyTextInputLayout exportBlockedKeywordsHint,
      @NonNull LinearLayout exportBlockedKeywordsHolder,
      @NonNull ScrollView exportBlockedKeywordsWrapper) {
    this.rootView = rootView;
    this.exportBlockedKeywordsFilename = exportBlockedKeywordsFilename;
    this.exportBlockedKeywordsFolder = exportBlockedKeywordsFolder;
    this.exportBlockedKeywordsFolderLabel = exportBlockedKeywordsFolderLabel;
    this.exportBlockedKeywordsHint = exportBlockedKeywordsHint;
    this.exportBlockedKeywordsHolder = exportBlockedKeywordsHolder;
    this.exportBlockedKeywordsWrapper = exportBlockedKeywordsWrapper;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExportBlockedKeywordsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no parent-generated layout params and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExportBlockedKeywordsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false always returns the layout's own root rather than the parent, while a
    // non-null parent still supplies layout params. Attaching by hand afterwards means a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_export_blocked_keywords, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExportBlockedKeywordsBinding bind(@NonNull View rootView) {
    // A missing child breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // The lookups run in this order, so when several views are absent the error names the first
      // one. For example, if the filename view is present but the folder view is missing, the
      // reported id is export_blocked_keywords_folder.
      id = R.id.export_blocked_keywords_filename;
      TextInputEditText exportBlockedKeywordsFilename = ViewBindings.findChildViewById(rootView, id);
      if (exportBlockedKeywordsFilename == null) {
        break missingId;
      }

      id = R.id.export_blocked_keywords_folder;
      MyTextView exportBlockedKeywordsFolder = ViewBindings.findChildViewById(rootView, id);
      if (exportBlockedKeywordsFolder == null) {
        break missingId;
      }

      id = R.id.export_blocked_keywords_folder_label;
      MyTextView exportBlockedKeywordsFolderLabel = ViewBindings.findChildViewById(rootView, id);
      if (exportBlockedKeywordsFolderLabel == null) {
        break missingId;
      }

      id = R.id.export_blocked_keywords_hint;
      MyTextInputLayout exportBlockedKeywordsHint = ViewBindings.findChildViewById(rootView, id);
      if (exportBlockedKeywordsHint == null) {
        break missingId;
      }

      id = R.id.export_blocked_keywords_holder;
      LinearLayout exportBlockedKeywordsHolder = ViewBindings.findChildViewById(rootView, id);
      if (exportBlockedKeywordsHolder == null) {
        break missingId;
      }

      // The root is cast rather than searched for. A root that is not a ScrollView fails here with
      // ClassCastException instead of the missing-view error.
      ScrollView exportBlockedKeywordsWrapper = (ScrollView) rootView;

      return new DialogExportBlockedKeywordsBinding((ScrollView) rootView,
          exportBlockedKeywordsFilename, exportBlockedKeywordsFolder,
          exportBlockedKeywordsFolderLabel, exportBlockedKeywordsHint,
          exportBlockedKeywordsHolder, exportBlockedKeywordsWrapper);
    }
    // This is reached only through a break, when id holds the lookup that failed. getResourceName
    // turns that numeric id into its full resource name, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
