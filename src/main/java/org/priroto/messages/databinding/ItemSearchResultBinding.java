/*
 * Gives typed access to the views of a search-result row: date, image, snippet and title, plus the
 * holder. Views reach bind either from inflate or from the caller. bind resolves the children in a
 * fixed order and throws on the first missing one. The holder is the root RelativeLayout itself,
 * so only four of the five fields need a lookup.
 */
package org.priroto.messages.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.priroto.messages.R;

@SuppressWarnings("UnusedDeclaration")
public final class ItemSearchResultBinding implements ViewBinding {
    /**
     * Returned by getRoot and identical to searchResultHolder.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView searchResultDate;

    @NonNull
    public final RelativeLayout searchResultHolder;

    @NonNull
    public final ImageView searchResultImage;

    @NonNull
    public final TextView searchResultSnippet;

    @NonNull
    public final TextView searchResultTitle;

    private ItemSearchResultBinding(
        @NonNull RelativeLayout rootView,
        @NonNull TextView searchResultDate,
        @NonNull RelativeLayout searchResultHolder,
        @NonNull ImageView searchResultImage,
        @NonNull TextView searchResultSnippet,
        @NonNull TextView searchResultTitle
    ) {
        this.rootView = rootView;
        this.searchResultDate = searchResultDate;
        this.searchResultHolder = searchResultHolder;
        this.searchResultImage = searchResultImage;
        this.searchResultSnippet = searchResultSnippet;
        this.searchResultTitle = searchResultTitle;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSearchResultBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Using parent without attaching keeps the returned view as the layout root while giving
        // it parent-derived layout params; a true attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.item_search_result, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSearchResultBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup sets id first, so a break leaves the failing view's id ready for the error
        // message.
        missingId:
        {
            id = R.id.search_result_date;
            TextView searchResultDate = ViewBindings.findChildViewById(rootView, id);
            if (searchResultDate == null) {
                break missingId;
            }

            // Taken from the root rather than searched for; a root of another type throws
            // ClassCastException here, after the date lookup has already succeeded.
            RelativeLayout searchResultHolder = (RelativeLayout) rootView;

            id = R.id.search_result_image;
            ImageView searchResultImage = ViewBindings.findChildViewById(rootView, id);
            if (searchResultImage == null) {
                break missingId;
            }

            id = R.id.search_result_snippet;
            TextView searchResultSnippet = ViewBindings.findChildViewById(rootView, id);
            if (searchResultSnippet == null) {
                break missingId;
            }

            id = R.id.search_result_title;
            TextView searchResultTitle = ViewBindings.findChildViewById(rootView, id);
            if (searchResultTitle == null) {
                break missingId;
            }

            // rootView and searchResultHolder receive the same object.
            return new ItemSearchResultBinding(
                (RelativeLayout) rootView,
                searchResultDate,
                searchResultHolder,
                searchResultImage,
                searchResultSnippet,
                searchResultTitle
            );
        }
        // Turns the failing id into its resource name; a layout missing only the title would
        // report search_result_title.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
