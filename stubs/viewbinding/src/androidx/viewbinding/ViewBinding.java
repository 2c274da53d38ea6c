// Stand-in for androidx.viewbinding.ViewBinding, written from the generated bindings in this repo.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A class holding the views of one inflated layout. */
public interface ViewBinding {
    /** The top view of the bound layout. */
    @NonNull
    View getRoot();
}
