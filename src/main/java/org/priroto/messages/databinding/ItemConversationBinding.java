/*
 * Holds typed references to the views of the conversation row layout so callers can reach them
 * without repeated id lookups. There are two ways to get an instance. The inflate methods build
 * the layout and pass its root to bind. Callers can also call bind directly on a view tree they
 * already hold. bind resolves each required child by id in a fixed order and stops at the first
 * one that is absent, throwing with that resource's name. The root view itself serves as
 * conversationFrame. Every field is final and set once in the private constructor, so a binding
 * always refers to a single view tree.
 */
package org.priroto.messages.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.priroto.messages.R;

@SuppressWarnings("UnusedDeclaration")
public final class ItemConversationBinding implements ViewBinding {
    /**
     * Top of the bound tree, returned by getRoot; it is the same object as conversationFrame.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView conversationAddress;

    @NonNull
    public final TextView conversationBodyShort;

    @NonNull
    public final TextView conversationDate;

    @NonNull
    public final FrameLayout conversationFrame;

    @NonNull
    public final RelativeLayout conversationHolder;

    @NonNull
    public final ImageView conversationImage;

    @NonNull
    public final TextView draftIndicator;

    @NonNull
    public final ImageView pinIndicator;

    @NonNull
    public final RelativeLayout pinIndicatorL;

    private ItemConversationBinding(
        @NonNull FrameLayout rootView,
        @NonNull TextView conversationAddress,
        @NonNull TextView conversationBodyShort,
        @NonNull TextView conversationDate,
        @NonNull FrameLayout conversationFrame,
        @NonNull RelativeLayout conversationHolder,
        @NonNull ImageView conversationImage,
        @NonNull TextView draftIndicator,
        @NonNull ImageView pinIndicator,
        @NonNull RelativeLayout pinIndicatorL
    ) {
        this.rootView = rootView;
        this.conversationAddress = conversationAddress;
        this.conversationBodyShort = conversationBodyShort;
        this.conversationDate = conversationDate;
        this.conversationFrame = conversationFrame;
        this.conversationHolder = conversationHolder;
        this.conversationImage = conversationImage;
        this.draftIndicator = draftIndicator;
        this.pinIndicator = pinIndicator;
        this.pinIndicatorL = pinIndicatorL;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment, so the root gets no layout params from a
     * container.
     */
    @NonNull
    public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemConversationBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Passing parent with attach set to false lets the inflater build layout params from
        // parent while still returning the layout root. With attach set to true it would return
        // the parent, which bind cannot use. parent must be non-null whenever attachToParent is
        // true, because it is then called directly.
        View root = inflater.inflate(R.layout.item_conversation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemConversationBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores its resource id in id before searching. When a lookup returns null, the
        // break leaves id naming exactly that view for the message below, so only the first
        // missing view is reported.
        missingId:
        {
            id = R.id.conversation_address;
            TextView conversationAddress = ViewBindings.findChildViewById(rootView, id);
            if (conversationAddress == null) {
                break missingId;
            }

            id = R.id.conversation_body_short;
            TextView conversationBodyShort = ViewBindings.findChildViewById(rootView, id);
            if (conversationBodyShort == null) {
                break missingId;
            }

            id = R.id.conversation_date;
            TextView conversationDate = ViewBindings.findChildViewById(rootView, id);
            if (conversationDate == null) {
                break missingId;
            }

            // No lookup happens here: the frame is the root view itself. A root of another type
            // fails with ClassCastException rather than the missing-view error.
            FrameLayout conversationFrame = (FrameLayout) rootView;

            id = R.id.conversation_holder;
            RelativeLayout conversationHolder = ViewBindings.findChildViewById(rootView, id);
            if (conversationHolder == null) {
                break missingId;
            }

            id = R.id.conversation_image;
            ImageView conversationImage = ViewBindings.findChildViewById(rootView, id);
            if (conversationImage == null) {
                break missingId;
            }

            id = R.id.draft_indicator;
            TextView draftIndicator = ViewBindings.findChildViewById(rootView, id);
            if (draftIndicator == null) {
                break missingId;
            }

            id = R.id.pin_indicator;
            ImageView pinIndicator = ViewBindings.findChildViewById(rootView, id);
            if (pinIndicator == null) {
                break missingId;
            }

            id = R.id.pin_indicator_l;
            RelativeLayout pinIndicatorL = ViewBindings.findChildViewById(rootView, id);
            if (pinIndicatorL == null) {
                break missingId;
            }

            return new ItemConversationBinding(
                (FrameLayout) rootView,
                conversationAddress,
                conversationBodyShort,
                conversationDate,
                conversationFrame,
                conversationHolder,
                conversationImage,
                draftIndicator,
                pinIndicator,
                pinIndicatorL
            );
        }
        // Reached only through a break. getResourceName turns the numeric id into its readable
        // package:type/name form, so the message says which required view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
