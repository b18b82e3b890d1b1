/*
 * Wraps a platform Dialog around the custom_dialog layout, tints it with the hosting
 * ThemeActivity's theme colour, and scales the panel in on show and out before dismissing or
 * hiding. The constructor inflates the layout, looks up the panel, title, message and two buttons,
 * and wires the buttons to this object. It then applies the colour. Callers set the title, message
 * and visible buttons, then call show. A button tap runs dismiss, which plays the collapse
 * animation and only then closes the dialog and reports RESULT_OK or RESULT_CANCEL to the
 * listener.
 */
package com.lanrinix.mail.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.ThemeActivity;
import com.lanrinix.mail.view.helper.ColorTransformUtil;

public class ThemeDialog implements View.OnClickListener
{

    /**
     * Receives the outcome once the collapse animation has ended and the platform dialog has been
     * dismissed.
     */
    public interface ThemeDialogListener
    {
        public void onDialogResult(ThemeDialog dialog, ThemeDialogResult result);
    }
    
	private static final String TAG = ThemeDialog.class.getSimpleName();
	
	/**
	 * Bit flags for setButtons, combined with OR: BUTTON_OK | BUTTON_CANCEL is 3 and shows both
	 * buttons.
	 */
	public static final int BUTTON_OK = 1;
	public static final int BUTTON_CANCEL = 2;
	
	public enum ThemeDialogResult
	{
		RESULT_OK,
		RESULT_CANCEL
	}
	
	/**
	 * Length in milliseconds of both the expand and the collapse scale animations.
	 */
	private static final int ANIMATION_DURATION=200;
	
	final Dialog dialog;

    private ImageButton okButton;
	private ImageButton cancelButton;
	private RelativeLayout dialogView;
	private TextView titleView, messageView;
	
	/**
	 * Optional; when null a button tap still closes the dialog, but no one is told the result.
	 */
	ThemeDialogListener listener;
	
	public ThemeDialog(Activity activity)
	{
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View inflateView = layoutInflater.inflate(R.layout.custom_dialog, null);
		
		// Outlets must be found before assignActions and applyThemeColor, which both use the
		// looked-up views.
		assignOutlets(inflateView);
		assignActions();
		
		// The translucent, title-less theme leaves the inflated layout to draw the whole visible
		// dialog, including its themed background.
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(inflateView);
		
		if (activity instanceof ThemeActivity)
	           applyThemeColor(((ThemeActivity)activity).getAppearance().getThemeColor());
		
	}
	
	public boolean isShowing()
	{
		return dialog.isShowing();
	}
    
    private void applyThemeColor(int themeInt)
    {
        ColorTransformUtil.COLOR theme;
        // An unmapped theme integer gives null and falls back to ONE_INBOX, which the default
        // branch also uses for any constant not listed.
        if (ColorTransformUtil.transformInt(themeInt) == null)
            theme = ColorTransformUtil.COLOR.ONE_INBOX;
        else
            theme = ColorTransformUtil.transformInt(themeInt);
        
        switch (theme)
        {
            case GREEN:
                dialogView.setBackgroundResource(R.drawable.dialog_background_green);
                break;
            case LIME:
                dialogView.setBackgroundResource(R.drawable.dialog_background_lime);
                break;
            case NAVY:
                dialogView.setBackgroundResource(R.drawable.dialog_background_navy);
                break;
            case PINK:
                dialogView.setBackgroundResource(R.drawable.dialog_background_pink);
                break;
            case RED:
                dialogView.setBackgroundResource(R.drawable.dialog_background_red);
                break;
            case YELLOW:
                dialogView.setBackgroundResource(R.drawable.dialog_background_yellow);
                break;
            case BLUE:
                dialogView.setBackgroundResource(R.drawable.dialog_background_blue);
                break;
            case BROWN:
                dialogView.setBackgroundResource(R.drawable.dialog_background_brown);
                break;
            case CHOKO:
                dialogView.setBackgroundResource(R.drawable.dialog_background_choko);
                break;
            case PURPLE:
                dialogView.setBackgroundResource(R.drawable.dialog_background_purple);
                break;
			case	ONE_INBOX:
				dialogView.setBackgroundResource(R.drawable.dialog_background_one_inbox);
				break;
            default:
            	dialogView.setBackgroundResource(R.drawable.dialog_background_one_inbox);
                break;
        }   
    }
    
    public void setListener(ThemeDialogListener listener)
    {
        this.listener = listener;
    }

	/**
	 * Only makes buttons visible and never hides them, so a button not named in the mask keeps the
	 * visibility set by the layout; passing BUTTON_CANCEL (2) leaves the OK button as the layout
	 * declares it.
	 */
	public void setButtons(int buttons)
	{
		if ((buttons & BUTTON_OK) != 0)
			okButton.setVisibility(View.VISIBLE);
		if ((buttons & BUTTON_CANCEL) != 0)
			cancelButton.setVisibility(View.VISIBLE);
				
	}
	
	public void setTitle(CharSequence title)
	{
		titleView.setText(title);
	}
	
	public void setMessage(CharSequence message)
	{
		messageView.setText(message);
	}
	
	public void setMessageMovementMethod(MovementMethod method)
	{
		messageView.setMovementMethod(method);
	}
	
	private void assignOutlets(View inflateView)
	{
		dialogView = (RelativeLayout) inflateView.findViewById(R.id.dialog);
		titleView = (TextView) inflateView.findViewById(R.id.dialog_title);
		messageView = (TextView) inflateView.findViewById(R.id.dialog_message);
		okButton = (ImageButton) inflateView.findViewById(R.id.dialog_ok_button);
		cancelButton = (ImageButton) inflateView.findViewById(R.id.dialog_cancel_button);
	}
	
	private void assignActions()
	{
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	public void show()
	{
		dialog.show();
		// The dialog is shown first so the panel is attached when its zero-to-full scale animation
		// starts.
		if (dialogView != null)
			dialogView.startAnimation(getExpandAnimation());
	}
	
	/**
	 * The click listeners are never re-attached, so a dismissed instance's buttons stay inert;
	 * build a new ThemeDialog to ask again.
	 */
	public void dismiss(final ThemeDialogResult result)
	{
	    // One result per dialog: later taps during the collapse are ignored.
	    okButton.setOnClickListener(null);
	    cancelButton.setOnClickListener(null);
	    ScaleAnimation animation = getCollapseAnimation();
	    
	    animation.setAnimationListener(new Animation.AnimationListener() 
	    {    
            @Override
            public void onAnimationStart(Animation animation) {}   
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The listener runs in finally, so the result is reported even if dismissing the
                // platform dialog throws; that exception still propagates afterwards.
                try{
                dialog.dismiss();
                }
                finally{
                	if (listener != null)
                		listener.onDialogResult(ThemeDialog.this, result);
                }
            }
	    }
	    );
	    dialogView.startAnimation(animation);
		
	}

	/**
	 * Unlike dismiss, keeps the button listeners and notifies no one. The same dialog can
	 * therefore be shown again with show, which replays the expand animation.
	 */
	public void hide()
	{
	    ScaleAnimation animation = getCollapseAnimation();
	    
	    animation.setAnimationListener(new Animation.AnimationListener() 
	    {    
            @Override
            public void onAnimationStart(Animation animation) {}   
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
	                dialog.hide();
            }
	    }
	    );
	    dialogView.startAnimation(animation);
	}

	@Override
	public void onClick(View view)
	{
		// Any other view routed here is logged and treated as a cancel, so the dialog still
		// closes.
		switch (view.getId())
		{
			case R.id.dialog_ok_button:
				dismiss(ThemeDialogResult.RESULT_OK);
				break;
			case R.id.dialog_cancel_button:
				dismiss(ThemeDialogResult.RESULT_CANCEL);
				break;
			default:
				Log.w(TAG,"Unknown button pressed");
				dismiss(ThemeDialogResult.RESULT_CANCEL);
		}
	}
	   private ScaleAnimation getExpandAnimation()
	    {
	        // Scales from 0 to full size on both axes around the panel's centre, with the pivot at
	        // 0.5 of its own width and height.
	        ScaleAnimation resizeAnimation = new ScaleAnimation(0, 1.0f, 0, 1.0f,
	                Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	        resizeAnimation.setDuration(ANIMATION_DURATION);
	        // Fill-after keeps the end scale applied; for the collapse this holds the panel at
	        // zero size until the dialog is dismissed or hidden.
	        resizeAnimation.setFillAfter(true);
	        resizeAnimation.setFillEnabled(true);
	        
	        return resizeAnimation;
	    }
	   private ScaleAnimation getCollapseAnimation()
	    {
	        ScaleAnimation resizeAnimation = new ScaleAnimation(1.0f,0,1.0f,0,
	        		Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	        resizeAnimation.setDuration(ANIMATION_DURATION);
	        resizeAnimation.setFillAfter(true);
	        resizeAnimation.setFillEnabled(true);
	        
	        return resizeAnimation;
	    }

	
	
}
