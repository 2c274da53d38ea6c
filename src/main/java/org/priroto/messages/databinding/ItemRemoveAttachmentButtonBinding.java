/*
 * Binds the single image button of the remove-attachment item layout. Callers use inflate, which
 * creates the layout and passes its root to bind, or call bind on an existing view. bind throws,
 * naming the button's id, when the button is absent.
 */
package org.priroto.messages.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.priroto.messages.R;

@SuppressWarnings("UnusedDeclaration")
public final class ItemRemoveAttachmentButtonBinding implements ViewBinding {
    /**
     * Returned by getRoot; a CoordinatorLayout wrapping the button.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final AppCompatImageView removeAttachmentButton;

    private ItemRemoveAttachmentButtonBinding(
        @NonNull CoordinatorLayout rootView,
        @NonNull AppCompatImageView removeAttachmentButton
    ) {
        this.rootView = rootView;
        this.removeAttachmentButton = removeAttachmentButton;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemRemoveAttachmentButtonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemRemoveAttachmentButtonBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The parent only provides layout params to the inflater. Attachment, when requested, is
        // done afterwards and needs a non-null parent.
        View root = inflater.inflate(R.layout.item_remove_attachment_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemRemoveAttachmentButtonBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // The only required child. If it is absent, id already names it when the break reaches
            // the error path.
            id = R.id.remove_attachment_button;
            AppCompatImageView removeAttachmentButton = ViewBindings.findChildViewById(rootView, id);
            if (removeAttachmentButton == null) {
                break missingId;
            }

            // The root must be a CoordinatorLayout, otherwise this cast throws ClassCastException.
            return new ItemRemoveAttachmentButtonBinding(
                (CoordinatorLayout) rootView,
                removeAttachmentButton
            );
        }
        // Only this one id can reach this point, so the message always names the remove button.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
