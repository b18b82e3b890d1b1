/*
 * Menu made of a round toggle button and a ribbon of items that grows out of the button and
 * shrinks back when the button is clicked. After inflation, the child views declared in XML are
 * moved into the ribbon, and each gets an equal share of its length. When the menu is built from
 * XML, the ribbon starts at zero length on the menu axis, and ExpandAnimation resizes it on that
 * axis between zero and the container's current size. When the context is a ThemeActivity, the
 * menu registers for appearance changes and recolors both the ribbon background and the toggle
 * button's oval on each change.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.ThemeActivity;
import com.lanrinix.mail.view.helper.ColorModificationUtil;
import com.lanrinix.mail.view.helper.ColorTransformUtil;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObservable;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a custom expanding menu with set of views
 * in the layout custom_expanding_menu.xml.
 */
public class ExpandingMenu extends LinearLayout implements AppearanceObserver {
    /**
     * Holds the menu items and is the view that gets animated; its length on the menu axis is the
     * part of the menu that can be seen.
     */
    LinearLayout ribbon;
    /**
     * Animation length in milliseconds; it is 200 unless the menuAnimationDuration attribute sets
     * another value.
     */
    protected int expandingMenuAnimationDuration = 200;
    /**
     * Chooses the axis: true animates the ribbon's height and stacks the items top to bottom,
     * while false animates its width and lays them left to right.
     */
    protected boolean isVertical;
    /**
     * Its current size is the target the ribbon grows to when expanding.
     */
    RelativeLayout ribbonContainer;
    MenuToggleClickListener toggleClickListener;
    /**
     * Icon resources drawn over the oval; the expandIcon and collapseIcon attributes can replace
     * them.
     */
    private int expandIconResourceId = R.drawable.menu_icon_expand;
    private int collapseIconResourceId = R.drawable.menu_icon_collapse;
    private ToggleButton menuToggleButton;

    /**
     * Stays null when the context is not a ThemeActivity; the menu is then not registered and
     * never recolored.
     */
    private AppearanceObservable appearance;

    /**
     * Built without attributes, so the menu keeps its defaults: horizontal, 200 ms, the default
     * icons, and the ribbon size taken from the layout.
     */
    public ExpandingMenu(Context context) {
        super(context);
        this.initControls(context);
        if (context instanceof ThemeActivity) {
            appearance = ((ThemeActivity) context).getAppearance();
            appearance.addObserver(this);
        }
    }

    public ExpandingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initControls must run first, because applyAttributes resizes the toggle button,
        // container and ribbon that initControls looks up.
        this.initControls(context);
        this.applyAttributes(attrs);
        if (context instanceof ThemeActivity) {
            appearance = ((ThemeActivity) context).getAppearance();
            appearance.addObserver(this);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        appearance.removeObserver(this);
        super.finalize();
    }

    private void initControls(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_expanding_menu, this, true);
        // The ribbon must be looked up before the listener is created, because the listener's
        // constructor builds its animation on the ribbon.
        ribbon = (LinearLayout) findViewById(R.id.expanding_menu_ribbon);
        ribbonContainer = (RelativeLayout) findViewById(R.id.expanding_menu_ribbon_container);
        this.toggleClickListener = new MenuToggleClickListener();
        this.menuToggleButton = (ToggleButton) findViewById(R.id.expanding_menu_toggle_button);
        menuToggleButton.setOnClickListener(this.toggleClickListener);

    }

    private void applyThemeColor(int color) {
        Drawable ovalDrawable = createColoredOval(color);
        Drawable iconCollapse = getResources().getDrawable(this.collapseIconResourceId);
        Drawable iconExpand = getResources().getDrawable(this.expandIconResourceId);

        // The same oval instance is the bottom layer of both states.
        LayerDrawable collapse = new LayerDrawable(new Drawable[]{ovalDrawable, iconCollapse});
        LayerDrawable expand = new LayerDrawable(new Drawable[]{ovalDrawable, iconExpand});
        StateListDrawable statesDrawable = new StateListDrawable();
        statesDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_checked}, collapse);
        statesDrawable.addState(new int[]{android.R.attr.state_pressed}, collapse);
        statesDrawable.addState(new int[]{android.R.attr.state_checked}, collapse);
        // A StateListDrawable uses the first entry whose states all match, so this empty set,
        // added last, is the fallback that shows the expand icon.
        statesDrawable.addState(new int[]{}, expand);
        menuToggleButton.setBackgroundDrawable(statesDrawable);
    }


    private ShapeDrawable createColoredOval(int color) {
        ShapeDrawable oval = new ShapeDrawable();
        oval.setShape(new OvalShape());
        oval.getPaint().setColor(color);
        return oval;
    }

    private void applyAttributes(AttributeSet attrs) {

        // The TypedArray is recycled at the end of this method, after every value has been read.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandingView);

        //get dimensions
        float toggleMenuButtonWidth = attributes.getDimension(R.styleable.ExpandingView_toggleButtonSize, 30);

        //get drawable
        Drawable menuRibbonBackgroundDrawable = attributes.getDrawable(R.styleable.ExpandingView_ribbonBackground);

        //get ints
        int animationDuration = attributes.getInt(R.styleable.ExpandingView_menuAnimationDuration, 200);
        isVertical = attributes.getBoolean(R.styleable.ExpandingView_menuVertical,false);
        expandIconResourceId = attributes.getResourceId(R.styleable.ExpandingView_expandIcon, R.drawable.menu_icon_expand);
        collapseIconResourceId = attributes.getResourceId(R.styleable.ExpandingView_collapseIcon,R.drawable.menu_icon_collapse);

        RelativeLayout.LayoutParams menuToggleButtonParams = (RelativeLayout.LayoutParams) this
                .menuToggleButton.getLayoutParams();
        // Width and height both come from toggleButtonSize, so the button is square; the default
        // is 30 pixels.
        menuToggleButtonParams.width = (int) toggleMenuButtonWidth;
        menuToggleButtonParams.height = (int) toggleMenuButtonWidth;

        RelativeLayout.LayoutParams ribbonContainerParams = (RelativeLayout.LayoutParams) this.ribbonContainer
                .getLayoutParams();

        if (isVertical){
            // A margin of half the button size makes the ribbon end under the middle of the
            // button; for example, a 60 px button gives a 30 px margin.
            ribbonContainerParams.bottomMargin = (int) (toggleMenuButtonWidth / 2);
            ribbon.setOrientation(LinearLayout.VERTICAL);
            // Zero length is the collapsed state that the first expand animation starts from.
            ribbon.getLayoutParams().height = 0;
            ribbon.requestLayout();
        } else {
            ribbonContainerParams.rightMargin = (int) (toggleMenuButtonWidth / 2);
            ribbon.setOrientation(LinearLayout.HORIZONTAL);
            ribbon.getLayoutParams().width = 0;
            ribbon.requestLayout();
        }

        expandingMenuAnimationDuration = animationDuration;
        menuToggleButton.setLayoutParams(menuToggleButtonParams);
        ribbonContainer.setLayoutParams(ribbonContainerParams);
        // When the ribbonBackground attribute is not set, getDrawable gives null here and the
        // ribbon has no background until the theme color is applied.
        setRibbonDrawable(menuRibbonBackgroundDrawable);
        attributes.recycle();
    }

    private void setRibbonDrawable(Drawable menuRibbonBackgroundDrawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ribbon.setBackgroundDrawable(menuRibbonBackgroundDrawable);
        } else {
            ribbon.setBackground(menuRibbonBackgroundDrawable);
        }
    }

    @Override
    protected void onFinishInflate() {
        //because this class will be used as parent, we must put all child views except the frame into the ribbon layout
    	  final List<View> children = new ArrayList<View>();
          // Children are collected first and moved afterwards, because removing a child while
          // walking the list by index would shift the rest and skip some of them.
          for (int i = 0; i < getChildCount(); i++) {
              final View view = getChildAt(i);
              // The frame view stays where it is; every other direct child is moved into the
              // ribbon.
              if (view.getId() != R.id.expanding_menu_frame) {
                  children.add(view);
              }
          }
          for (View view : children) {
              
        	  // Only the last item gets an end margin, set to half the toggle button's width,
        	  // which is the same amount used for the container's margin.
        	  moveViewToRibbon(view, view == children.get(children.size() - 1));
          }
        super.onFinishInflate();
    }
    
    private void moveViewToRibbon(View v, boolean isLastOne) {
        ViewGroup parent = (ViewGroup) v.getParent();
        parent.removeView(v);
        LayoutParams params;
        // Zero length with weight 1 gives every item an equal share of the ribbon along the menu
        // axis, while MATCH_PARENT fills the ribbon across.
        if (isVertical) {
            params = new LayoutParams(
                    LayoutParams.MATCH_PARENT, 0, 1.0f);
            // Uses the button's layout width, which the XML constructor sets equal to its height.
            params.bottomMargin = isLastOne ? menuToggleButton.getLayoutParams().width / 2 : 0;
        } else {
            params = new LayoutParams(
                    0, LayoutParams.MATCH_PARENT, 1.0f);
            params.rightMargin = isLastOne ? menuToggleButton.getLayoutParams().width / 2 : 0;
        }
        v.setLayoutParams(params);
        ribbon.addView(v);
    }

    /**
     * Runs the same expand or collapse as a click; the listener ignores its view argument, so null
     * is passed. The toggle button's own checked state is not changed here.
     */
    public void toggle() {
        this.toggleClickListener.onClick(null);
    }

    /**
     * Picks a prebuilt background for each theme color and orientation; it replaces any
     * ribbonBackground set from XML.
     */
    private void applyThemeColorToRibbon(int color) {

        ColorTransformUtil.COLOR themeColor;
        // Colors that transformInt cannot map give null and fall back to green, as the default
        // branches do.
        if (ColorTransformUtil.transformInt(color) == null) {
            themeColor = ColorTransformUtil.COLOR.GREEN;
        } else {
            themeColor = ColorTransformUtil.transformInt(color);
        }

        if (isVertical) {
            switch (themeColor) {
                case GREEN:
                    ribbon.setBackgroundResource(R.drawable.menu_background_vertical_green);
                    break;
                case BLUE:
                    ribbon.setBackgroundResource(R.drawable.menu_background_vertical_blue);
                    break;
                case BROWN:
                    ribbon.setBackgroundResource(R.drawable.menu_background_vertical_brown);
                    break;
                case CHOKO:
                    ribbon.setBackgroundResource(R.drawable.menu_background_vertical_choco);
                    break;
                case LIME:
                    ribbon.setBackgroundResource(R.drawable.menu_background_vertical_lime);
                    break;
                case NAVY:
                    ribbon.setBackgroundResource(R.drawable.menu_background_vertical_navy);
                    break;
                case PINK:
                    ribbon.setBackgroundResource(R.drawable.menu_background_vertical_pink);
                    break;
                case PURPLE:
                    ribbon.setBackgroundResource(R.drawable.menu_background_vertical_purple);
                    break;
                case RED:
                    ribbon.setBackgroundResource(R.drawable.menu_background_vertical_red);
                    break;
                case YELLOW:
                    ribbon.setBackgroundResource(R.drawable.menu_background_vertical_yellow);
                    break;
                case ONE_INBOX:
                    ribbon.setBackgroundResource(R.drawable.menu_background_vertical_one_inbox);
                    break;
                default:
                    ribbon.setBackgroundResource(R.drawable.menu_background_vertical_green);
                    break;
            }
        } else {
            switch (themeColor) {
                case GREEN:
                    ribbon.setBackgroundResource(R.drawable.menu_background_green);
                    break;
                case BLUE:
                    ribbon.setBackgroundResource(R.drawable.menu_background_blue);
                    break;
                case BROWN:
                    ribbon.setBackgroundResource(R.drawable.menu_background_brown);
                    break;
                case CHOKO:
                    ribbon.setBackgroundResource(R.drawable.menu_background_choco);
                    break;
                case LIME:
                    ribbon.setBackgroundResource(R.drawable.menu_background_lime);
                    break;
                case NAVY:
                    ribbon.setBackgroundResource(R.drawable.menu_background_navy);
                    break;
                case PINK:
                    ribbon.setBackgroundResource(R.drawable.menu_background_pink);
                    break;
                case PURPLE:
                    ribbon.setBackgroundResource(R.drawable.menu_background_purple);
                    break;
                case RED:
                    ribbon.setBackgroundResource(R.drawable.menu_background_red);
                    break;
                case YELLOW:
                    ribbon.setBackgroundResource(R.drawable.menu_background_yellow);
                    break;
                case ONE_INBOX:
                    ribbon.setBackgroundResource(R.drawable.menu_background_one_inbox);
                    break;
                default:
                    ribbon.setBackgroundResource(R.drawable.menu_background_green);
                    break;
            }
        }
    }


    @Override
    public void updateAppearance() {
        // The ribbon uses the theme color itself, while the toggle oval gets modifyColorValue of
        // it with factor 0.7.
        int color = appearance.getThemeColor();
        applyThemeColorToRibbon(color);
        applyThemeColor(ColorModificationUtil.modifyColorValue(color, 0.7f));
    }

    /**
     * This class is responsible for the elements expand animation.
     */
    public class ExpandAnimation extends Animation {

        /**
         * The click listener sets these fields before each start: view is the ribbon, expanding
         * gives the direction, and the targets are the container's size at the time of the click.
         */
        View view;
        boolean expanding;
        int targetWidth;
        int targetHeight;

        public ExpandAnimation(View view, boolean expanding) {
            this.view = view;
            this.expanding = expanding;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int calc_height;
            int calc_width;
            // interpolatedTime runs from 0 to 1; with a 300 px target, a time of 0.25 gives 75 px
            // when expanding and 225 px when collapsing, ending at 300 and 0.
            if (expanding) {
                calc_height = (int) (targetHeight * interpolatedTime);
                calc_width = (int) (targetWidth * interpolatedTime);
            } else {
                calc_height = (int) (targetHeight * (1 - interpolatedTime));
                calc_width = (int) (targetWidth * (1 - interpolatedTime));
            }
            // Only the menu axis changes; the other dimension keeps its layout value.
            if (isVertical) {
                // The size is written into the layout params, so the value from the last frame
                // stays after the animation ends.
                view.getLayoutParams().height = calc_height;
            } else {
                view.getLayoutParams().width = calc_width;
            }
            // requestLayout makes each frame's new size take effect.
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * This class is responsible for click events on toggle button.
     */
    private class MenuToggleClickListener implements OnClickListener {

        /**
         * Tracks whether the ribbon is expanded; it is flipped after each animation starts, so
         * successive clicks alternate between expanding and collapsing.
         */
        private boolean expanded = false;
        private final ExpandAnimation animation;

        public MenuToggleClickListener() {
            // One animation object is reused for every click, and its fields are overwritten
            // before each start.
            this.animation = new ExpandAnimation(ribbon, true);
            this.animation.setDuration(expandingMenuAnimationDuration);
        }

        @Override
        public void onClick(View v) {
            // the duration may have been changed by XML attributes after construction
            this.animation.setDuration(expandingMenuAnimationDuration);
            // The targets are read on every click, so the animation follows a container whose size
            // has changed since the last click.
            this.animation.targetWidth = ribbonContainer.getWidth();
            this.animation.targetHeight = ribbonContainer.getHeight();
            this.animation.expanding = !expanded;
            ribbon.startAnimation(this.animation);
            expanded = !expanded;
        }
    }
}
