/*
 * A text label whose bubble background follows the theme colour of the hosting activity. When
 * created inside a ThemeActivity, it registers with that activity's appearance observable and
 * paints itself at once. Later theme changes reach it through updateAppearance, which repaints.
 * Outside a ThemeActivity no observable is held, so the background comes only from layout or
 * style. setUseThemeColor switches between the colour-matched bubble and a black one.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.util.AttributeSet;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.ThemeActivity;
import com.lanrinix.mail.view.helper.ColorTransformUtil;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObservable;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObserver;

public class ThemeBubbleTextView extends ThemeTextView implements AppearanceObserver
{

    /**
     * Null when the context is not a ThemeActivity; in that case the view is never registered as
     * an observer and is never repainted by this class.
     */
    private AppearanceObservable appearance;
    
    /**
     * True by default, so a new bubble shows the theme colour; false forces the black background
     * whatever the theme.
     */
    private boolean useThemeColor = true;
    
    public ThemeBubbleTextView(Context context)
    {
        super(context);
        
        // Registration and the first paint happen together, so the bubble matches the current
        // theme from construction on.
        if (context instanceof ThemeActivity)
        {
            appearance = ((ThemeActivity)context).getAppearance();
            appearance.addObserver(this);
            applyThemeColor(appearance.getThemeColor());
        }
    }
    
    public ThemeBubbleTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        if (context instanceof ThemeActivity)
        {
            appearance = ((ThemeActivity)context).getAppearance();
            appearance.addObserver(this);
            applyThemeColor(appearance.getThemeColor());
        }

    }
    
    public ThemeBubbleTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        if (context instanceof ThemeActivity)
        {
            appearance = ((ThemeActivity)context).getAppearance();
            appearance.addObserver(this);
            applyThemeColor(appearance.getThemeColor());
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        if (appearance != null)
            appearance.removeObserver(this);
        super.finalize();
    }
    
    @Override
    public void updateAppearance()
    {
        applyThemeColor(appearance.getThemeColor());
    }

    private void applyThemeColor(int themeInt)
    {
        ColorTransformUtil.COLOR theme;
        
        // Padding is captured before the background change and restored at the end, because
        // setting a background resource can replace the view's padding with the drawable's own
        // padding.
        int paddingBottom = getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        
        // A theme integer that transformInt cannot map yields null and falls back to GREEN; the
        // dialog in this package falls back to ONE_INBOX instead.
        if (ColorTransformUtil.transformInt(themeInt) == null)
            theme = ColorTransformUtil.COLOR.GREEN;
        else
            theme = ColorTransformUtil.transformInt(themeInt);
        
        if (useThemeColor)
        {
            // Each known colour picks its matching bubble drawable; any constant not listed here
            // shares the ONE_INBOX drawable through the default branch.
            switch (theme)
            {
                case GREEN:
                    setBackgroundResource(R.drawable.bubble_label_background_green);
                    break;
                case LIME:
                    setBackgroundResource(R.drawable.bubble_label_background_lime);
                    break;
                case NAVY:
                    setBackgroundResource(R.drawable.bubble_label_background_navy);
                    break;
                case PINK:
                    setBackgroundResource(R.drawable.bubble_label_background_pink);
                    break;
                case RED:
                    setBackgroundResource(R.drawable.bubble_label_background_red);
                    break;
                case YELLOW:
                    setBackgroundResource(R.drawable.bubble_label_background_yellow);
                    break;
                case BLUE:
                    setBackgroundResource(R.drawable.bubble_label_background_blue);
                    break;
                case BROWN:
                    setBackgroundResource(R.drawable.bubble_label_background_brown);
                    break;
                case CHOKO:
                    setBackgroundResource(R.drawable.bubble_label_background_choco);
                    break;
                case PURPLE:
                    setBackgroundResource(R.drawable.bubble_label_background_purple);
                    break;
				case	ONE_INBOX:
					setBackgroundResource(R.drawable.bubble_label_background_one_inbox);
					break;
                default:
                    setBackgroundResource(R.drawable.bubble_label_background_one_inbox);
                    break;
            }
        }
        else
        {
            // With theme colouring off the bubble is black regardless of the theme value, though
            // that value is still resolved above.
            setBackgroundResource(R.drawable.bubble_label_background_black);
        }
        
        // Restoring here keeps layout-set padding across every repaint, including those triggered
        // by updateAppearance and setUseThemeColor.
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
    
    /**
     * Re-applies at once so the change shows without waiting for the next appearance update.
     * Without an appearance the flag is only stored and the current background is kept.
     */
    public void setUseThemeColor(boolean useThemeColor)
    {
        this.useThemeColor = useThemeColor;
        if (appearance != null)
            applyThemeColor(appearance.getThemeColor());
    }
}
