/*
 * Sets a view's padding to fixed base values plus the system insets selected by mask 647. When
 * consumeInsets is set, it passes on insets with those same types zeroed, so child views do not
 * apply them a second time. The builder that produces that copy is picked by API level.
 */
package ru.valtanor.crm;

import geometry.InsetValues;
import windowinsets.InsetsBuilder;
import windowinsets.InsetsBuilderApi29;
import windowinsets.InsetsBuilderApi30;
import windowinsets.InsetsBuilderApi31;
import windowinsets.InsetsBuilderApi34;
import windowinsets.InsetsBuilderLegacy;
import windowinsets.InsetsListener;
import windowinsets.WindowInsetsState;

import android.os.Build;
import android.view.View;

public final class WindowInsetsPaddingListener implements InsetsListener {

    public final boolean consumeInsets;
    /**
     * Base padding captured at construction. Each inset pass adds the current insets to these
     * values rather than to the view's existing padding, so repeated dispatches do not pile up.
     */
    public final int paddingLeft, paddingTop, paddingRight, paddingBottom;

    public WindowInsetsPaddingListener(
        int left,
        int top,
        int right,
        int bottom,
        boolean consumeInsets
    ) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
        this.consumeInsets = consumeInsets;
    }

    @Override
    public final WindowInsetsState onApplyWindowInsets(View view, WindowInsetsState insets) {
        // 647 is the mask of inset types added to the padding.
        InsetValues inset = insets.impl.getInsets(647);
        view.setPadding(paddingLeft + inset.left, paddingTop + inset.top,
                paddingRight + inset.right,
                paddingBottom + inset.bottom);
        if (consumeInsets) {
            InsetsBuilder builder;
            // Checks the newest API level first and falls back to the legacy builder below 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                builder = new InsetsBuilderApi34(insets);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder = new InsetsBuilderApi31(insets);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder = new InsetsBuilderApi30(insets);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder = new InsetsBuilderApi29(insets);
            } else {
                builder = new InsetsBuilderLegacy(insets);
            }
            builder.setInsets(647, InsetValues.NONE);
            return builder.build();
        }
        return insets;
    }

}
