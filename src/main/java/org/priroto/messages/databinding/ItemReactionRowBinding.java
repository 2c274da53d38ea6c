/*
 * Binds the two text views of a reaction row, the emoji and the name. inflate creates the layout
 * and calls bind. bind looks up both ids in order, throwing at the first one missing.
 */
package org.priroto.messages.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.priroto.messages.R;

@SuppressWarnings("UnusedDeclaration")
public final class ItemReactionRowBinding implements ViewBinding {
    /**
     * Returned by getRoot; the row's LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView reactionEmoji;

    @NonNull
    public final TextView reactionName;

    private ItemReactionRowBinding(
        @NonNull LinearLayout rootView,
        @NonNull TextView reactionEmoji,
        @NonNull TextView reactionName
    ) {
        this.rootView = rootView;
        this.reactionEmoji = reactionEmoji;
        this.reactionName = reactionName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemReactionRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemReactionRowBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The parent only supplies layout params. It is attached manually when asked, which
        // requires a non-null parent.
        View root = inflater.inflate(R.layout.item_reaction_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemReactionRowBinding bind(@NonNull View rootView) {
        int id;
        // A break from this block skips the return and carries the failing id in id.
        missingId:
        {
            id = R.id.reaction_emoji;
            TextView reactionEmoji = ViewBindings.findChildViewById(rootView, id);
            if (reactionEmoji == null) {
                break missingId;
            }

            id = R.id.reaction_name;
            TextView reactionName = ViewBindings.findChildViewById(rootView, id);
            if (reactionName == null) {
                break missingId;
            }

            // The root must be a LinearLayout or this cast throws ClassCastException.
            return new ItemReactionRowBinding(
                (LinearLayout) rootView,
                reactionEmoji,
                reactionName
            );
        }
        // The message names the first view not found, using its resource name rather than the raw
        // number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
