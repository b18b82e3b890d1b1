/*
 * Animates one dimension of a view's layout params between zero and a target, or the reverse,
 * resizing it on every frame; the caller sets the public fields before starting, and the view must
 * already have layout params.
 */
package com.lanrinix.mail.view.helper;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandViewAnimation extends Animation {

    private final View view;
    public boolean expanding;
    public boolean isVertical;
    public int targetHeight;
    public int targetWidth;
    public int minHeight;

    public ExpandViewAnimation(View view) {
        this.view = view;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int height;
        int width;

        if (expanding) {
            // With targetHeight 200, minHeight 40 and interpolatedTime 0.5 this gives 140;
            // collapsing ends at time 1 with height 40, while width has no floor and ends at 0.
            height = (int) (targetHeight * interpolatedTime) + minHeight;
            width = (int) (targetWidth * interpolatedTime);
        } else {
            height = (int) (targetHeight * (1 - interpolatedTime)) + minHeight;
            width = (int) (targetWidth * (1 - interpolatedTime));
        }

        if (isVertical) {
            view.getLayoutParams().height = height;
        } else {
            view.getLayoutParams().width = width;
        }

        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }
}
