/*
 * Shows one color as three circles from the cell_color layout. The left circle takes the given
 * color, and the top and right circles take variants derived from it. The circle views are looked
 * up on first use and then cached.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanrinix.mail.R;
import com.lanrinix.mail.view.helper.ColorModificationUtil;

/**
 * This class represents the color cell view from cell_color.xml layout.
 */
public class ColorCell extends RelativeLayout{

    private ImageView topCircle;
    private ImageView leftCircle;
    private ImageView rightCircle;

    public ColorCell(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cell_color, this, true);
    }
    public void setColor(int color) {
        // mutate gives each circle its own drawable state, so recoloring one cell does not change
        // other views that share the same background resource.
        GradientDrawable topCircleGradient = (GradientDrawable) getTopCircle().getBackground().mutate();
        // The top circle gets modifyColorValue with factor 0.7 and the right one factor 0.8, so
        // the cell shows the color next to two variants of it.
        topCircleGradient.setColor(ColorModificationUtil.modifyColorValue(color, 0.7f));
        GradientDrawable leftCircleGradient = (GradientDrawable) getLeftCircle().getBackground().mutate();
        leftCircleGradient.setColor(color);
        GradientDrawable rightCircleGradient = (GradientDrawable) getRightCircle().getBackground().mutate();
        rightCircleGradient.setColor(ColorModificationUtil.modifyColorValue(color, 0.8f));

    }
    /**
     * Each getter looks up its circle on the first call and caches it for later setColor calls.
     */
    private ImageView getTopCircle() {
        if (topCircle == null) {
            topCircle = (ImageView) findViewById(R.id.top_circle);
        }
        return topCircle;
    }

    private ImageView getLeftCircle() {
        if (leftCircle == null) {
            leftCircle = (ImageView) findViewById(R.id.left_circle);
        }
        return leftCircle;
    }

    private ImageView getRightCircle() {
        if (rightCircle == null) {
            rightCircle = (ImageView) findViewById(R.id.right_circle);
        }
        return rightCircle;
    }

}
