package com.cyretia.hrrecomp;

import android.view.View;
import android.view.ViewGroup;
import java.util.function.Predicate;

/** The tests' search of a view tree. */
final class Views {
    private Views() {}

    /** The first view, depth first from view, that wanted accepts, or null. */
    static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }
}
