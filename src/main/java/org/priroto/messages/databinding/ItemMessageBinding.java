/*
 * Wraps the views of a single message row in the thread layout as typed final fields. The entry
 * points are inflate, which creates the layout and delegates to bind, and bind itself. bind checks
 * six child ids one after another and aborts at the first absent one with a NullPointerException
 * that names it. The root ConstraintLayout fills both rootView and threadMessageHolder, so those
 * two always hold the same view.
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.priroto.messages.R;

@SuppressWarnings("UnusedDeclaration")
public final class ItemMessageBinding implements ViewBinding {
    /**
     * Top of the bound tree returned by getRoot; same object as threadMessageHolder.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout threadMessageAttachmentsHolder;

    @NonNull
    public final AppCompatTextView threadMessageBody;

    @NonNull
    public final ConstraintLayout threadMessageHolder;

    @NonNull
    public final ImageView threadMessagePlayOutline;

    @NonNull
    public final LinearLayout threadMessageReactions;

    @NonNull
    public final ImageView threadMessageSenderPhoto;

    @NonNull
    public final RelativeLayout threadMessageWrapper;

    private ItemMessageBinding(
        @NonNull ConstraintLayout rootView,
        @NonNull LinearLayout threadMessageAttachmentsHolder,
        @NonNull AppCompatTextView threadMessageBody,
        @NonNull ConstraintLayout threadMessageHolder,
        @NonNull ImageView threadMessagePlayOutline,
        @NonNull LinearLayout threadMessageReactions,
        @NonNull ImageView threadMessageSenderPhoto,
        @NonNull RelativeLayout threadMessageWrapper
    ) {
        this.rootView = rootView;
        this.threadMessageAttachmentsHolder = threadMessageAttachmentsHolder;
        this.threadMessageBody = threadMessageBody;
        this.threadMessageHolder = threadMessageHolder;
        this.threadMessagePlayOutline = threadMessagePlayOutline;
        this.threadMessageReactions = threadMessageReactions;
        this.threadMessageSenderPhoto = threadMessageSenderPhoto;
        this.threadMessageWrapper = threadMessageWrapper;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemMessageBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Inflating against parent without attaching gives the root proper layout params while
        // keeping the returned view the layout root. Attaching is then done by hand, which needs
        // parent to be non-null.
        View root = inflater.inflate(R.layout.item_message, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMessageBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the id of the lookup in progress, so a break leaves it pointing at the
        // view that was missing.
        missingId:
        {
            id = R.id.thread_message_attachments_holder;
            LinearLayout threadMessageAttachmentsHolder = ViewBindings.findChildViewById(rootView, id);
            if (threadMessageAttachmentsHolder == null) {
                break missingId;
            }

            id = R.id.thread_message_body;
            AppCompatTextView threadMessageBody = ViewBindings.findChildViewById(rootView, id);
            if (threadMessageBody == null) {
                break missingId;
            }

            // The holder is the root view itself, not a child. A root of another type fails here
            // with ClassCastException before the remaining lookups run.
            ConstraintLayout threadMessageHolder = (ConstraintLayout) rootView;

            id = R.id.thread_message_play_outline;
            ImageView threadMessagePlayOutline = ViewBindings.findChildViewById(rootView, id);
            if (threadMessagePlayOutline == null) {
                break missingId;
            }

            id = R.id.thread_message_reactions;
            LinearLayout threadMessageReactions = ViewBindings.findChildViewById(rootView, id);
            if (threadMessageReactions == null) {
                break missingId;
            }

            id = R.id.thread_message_sender_photo;
            ImageView threadMessageSenderPhoto = ViewBindings.findChildViewById(rootView, id);
            if (threadMessageSenderPhoto == null) {
                break missingId;
            }

            id = R.id.thread_message_wrapper;
            RelativeLayout threadMessageWrapper = ViewBindings.findChildViewById(rootView, id);
            if (threadMessageWrapper == null) {
                break missingId;
            }

            // The root is passed twice, once as rootView and once as threadMessageHolder, since
            // both name the same view.
            return new ItemMessageBinding(
                (ConstraintLayout) rootView,
                threadMessageAttachmentsHolder,
                threadMessageBody,
                threadMessageHolder,
                threadMessagePlayOutline,
                threadMessageReactions,
                threadMessageSenderPhoto,
                threadMessageWrapper
            );
        }
        // Converts the failing id to its resource name; for example, a layout without the
        // reactions view yields a message ending in thread_message_reactions.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
