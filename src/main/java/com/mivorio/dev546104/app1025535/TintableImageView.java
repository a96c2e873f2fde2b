/*
 * An ImageView that tints its drawable through a color filter taken from a ColorStateList. The
 * list comes from the styled "tint" attribute when the view is inflated, or from setImageTintList
 * at run time. The filter color is picked for the view's current drawable state, and
 * drawableStateChanged picks it again whenever that state changes.
 */
package com.mivorio.dev546104.app1025535;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its color with the tint; it stays the mode
     * until setImageTintList passes another one.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStyledTint(context, attrs, defStyleAttr);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyledTint(context, attrs, 0);
    }

    private void applyTint() {
        if (tintList != null) {
            // A list with no entry for the current state yields color 0 here.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadStyledTint(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context == null) {
            return;
        }
        // A Resources.NotFoundException is swallowed, so a bad tint resource leaves the view
        // untinted instead of failing inflation.
        try {
            TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, AppResources.StyleableAttrs.TintableImageView, defStyleAttr, 0);
            int resourceId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
            // A nonzero id is resolved through AppCompatResources so selector resources work; id 0
            // means the attribute was an inline value, which is read directly.
            tintList = (resourceId == 0) ? array.getColorStateList(R.styleable.TintableImageView_tint) : AppCompatResources.getColorStateList(context, resourceId);
            array.recycle();
            applyTint();
        }
        catch (Resources.NotFoundException e) {
        }
    }

    public final void setImageTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
            return;
        }
        // A null list removes the filter altogether.
        super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists are re-applied, because a single-color list gives the same color in
        // every state.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
