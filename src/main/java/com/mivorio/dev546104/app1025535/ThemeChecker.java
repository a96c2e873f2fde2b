/*
 * Answers true only for the name "material", and then only if the context's theme resolves
 * colorPrimary; every other name gives false.
 */
package com.mivorio.dev546104.app1025535;

import android.content.Context;
import android.util.TypedValue;

/**
 * Tells whether a theme family is in force for a context.
 */
public class ThemeChecker {

    /**
     * "material" is in force when the context's theme defines colorPrimary.
     */
    public boolean check(Context context, String theme) {
        return "material".equals(theme)
                && context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
    }
}
