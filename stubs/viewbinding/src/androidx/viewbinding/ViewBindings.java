// Stand-in for androidx.viewbinding.ViewBindings, written from the generated bindings in this repo.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

/** View lookup used by the generated bind methods. */
public final class ViewBindings {
    private ViewBindings() {
    }

    /**
     * Looks for {@code id} below each direct child of {@code rootView}, in child order, and
     * returns the first match. The root itself is not matched. A root that is not a ViewGroup
     * gives null.
     */
    @Nullable
    public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int index = 0; index < group.getChildCount(); index++) {
            T view = group.getChildAt(index).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
