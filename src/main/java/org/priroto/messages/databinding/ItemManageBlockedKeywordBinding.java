/*
 * Gives typed access to the views of the blocked-keyword row layout. inflate builds the layout and
 * passes its root to bind. bind looks up the title, the overflow anchor and the overflow icon by
 * id and throws, naming the first one not found. The root RelativeLayout also fills the holder
 * field, so two fields point at the same view.
 */
package org.priroto.messages.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.priroto.messages.R;

@SuppressWarnings("UnusedDeclaration")
public final class ItemManageBlockedKeywordBinding implements ViewBinding {
    /**
     * Returned by getRoot and identical to manageBlockedKeywordHolder.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final RelativeLayout manageBlockedKeywordHolder;

    @NonNull
    public final org.priroto.commons.views.MyTextView manageBlockedKeywordTitle;

    @NonNull
    public final View overflowMenuAnchor;

    @NonNull
    public final ImageView overflowMenuIcon;

    private ItemManageBlockedKeywordBinding(
        @NonNull RelativeLayout rootView,
        @NonNull RelativeLayout manageBlockedKeywordHolder,
        @NonNull org.priroto.commons.views.MyTextView manageBlockedKeywordTitle,
        @NonNull View overflowMenuAnchor,
        @NonNull ImageView overflowMenuIcon
    ) {
        this.rootView = rootView;
        this.manageBlockedKeywordHolder = manageBlockedKeywordHolder;
        this.manageBlockedKeywordTitle = manageBlockedKeywordTitle;
        this.overflowMenuAnchor = overflowMenuAnchor;
        this.overflowMenuIcon = overflowMenuIcon;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemManageBlockedKeywordBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemManageBlockedKeywordBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The parent is only used for layout params here. Attaching happens separately, so the
        // returned view is always the layout root, and a true attachToParent needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.item_manage_blocked_keyword, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemManageBlockedKeywordBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets any failed lookup jump straight to the error path with id still
        // set to the view that was not found.
        missingId:
        {
            // The holder is the root itself, so it is cast rather than looked up; a root that is
            // not a RelativeLayout throws ClassCastException.
            RelativeLayout manageBlockedKeywordHolder = (RelativeLayout) rootView;

            id = R.id.manage_blocked_keyword_title;
            // The generic lookup infers the custom MyTextView type from the variable, so a view
            // with this id of another class fails at the assignment with ClassCastException.
            org.priroto.commons.views.MyTextView manageBlockedKeywordTitle = ViewBindings.findChildViewById(rootView, id);
            if (manageBlockedKeywordTitle == null) {
                break missingId;
            }

            id = R.id.overflow_menu_anchor;
            View overflowMenuAnchor = ViewBindings.findChildViewById(rootView, id);
            if (overflowMenuAnchor == null) {
                break missingId;
            }

            id = R.id.overflow_menu_icon;
            ImageView overflowMenuIcon = ViewBindings.findChildViewById(rootView, id);
            if (overflowMenuIcon == null) {
                break missingId;
            }

            return new ItemManageBlockedKeywordBinding(
                (RelativeLayout) rootView,
                manageBlockedKeywordHolder,
                manageBlockedKeywordTitle,
                overflowMenuAnchor,
                overflowMenuIcon
            );
        }
        // Only reached by a break; the message carries the resource name of the first missing
        // view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
