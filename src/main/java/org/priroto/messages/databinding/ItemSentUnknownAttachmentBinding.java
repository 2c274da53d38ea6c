/*
 * Binds the label and wrapper of the unknown sent-attachment item layout. inflate creates the
 * layout and calls bind. bind finds the label by id and throws with its name if it is absent,
 * while the wrapper is the root RelativeLayout itself.
 */
package org.priroto.messages.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.priroto.messages.R;

@SuppressWarnings("UnusedDeclaration")
public final class ItemSentUnknownAttachmentBinding implements ViewBinding {
    /**
     * Returned by getRoot; the same view as threadSentAttachmentWrapper.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView threadSentAttachmentLabel;

    @NonNull
    public final RelativeLayout threadSentAttachmentWrapper;

    private ItemSentUnknownAttachmentBinding(
        @NonNull RelativeLayout rootView,
        @NonNull TextView threadSentAttachmentLabel,
        @NonNull RelativeLayout threadSentAttachmentWrapper
    ) {
        this.rootView = rootView;
        this.threadSentAttachmentLabel = threadSentAttachmentLabel;
        this.threadSentAttachmentWrapper = threadSentAttachmentWrapper;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSentUnknownAttachmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSentUnknownAttachmentBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The parent only shapes layout params. Attaching is done by hand afterwards and needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.item_sent_unknown_attachment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSentUnknownAttachmentBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // The only lookup, so the label is the only view this method can report as missing.
            id = R.id.thread_sent_attachment_label;
            TextView threadSentAttachmentLabel = ViewBindings.findChildViewById(rootView, id);
            if (threadSentAttachmentLabel == null) {
                break missingId;
            }

            // The wrapper is the root itself; a root that is not a RelativeLayout fails with
            // ClassCastException instead of the missing-view error.
            RelativeLayout threadSentAttachmentWrapper = (RelativeLayout) rootView;

            return new ItemSentUnknownAttachmentBinding(
                (RelativeLayout) rootView,
                threadSentAttachmentLabel,
                threadSentAttachmentWrapper
            );
        }
        // Reached only when the label lookup breaks out of the block; the message carries the
        // label's resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
