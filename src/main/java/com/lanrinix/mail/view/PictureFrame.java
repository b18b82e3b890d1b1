/*
 * Compound view that shows a picture over a GradientDrawable background, with an optional badge
 * made of a background, an image and text layered on it. Both constructors inflate the layout and
 * cache the five child views; the XML constructor also applies the badge size and frame color
 * attributes. After subscribeOnAppearance, the frame registers as an AppearanceObserver and
 * recolors the picture and badge backgrounds with the theme color each time updateAppearance
 * fires.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.ThemeActivity;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObservable;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObserver;

public class PictureFrame extends RelativeLayout implements AppearanceObserver {

	private ImageView pictureBackgroundView;
	private ImageView pictureView;

	private ImageView badgeBackgroundView;
	private ImageView badgePictureView;
	private TextView badgeTextView;

	/**
	 * Set only by subscribeOnAppearance. updateAppearance dereferences it without a check, so it
	 * must not be triggered before subscribing.
	 */
	private AppearanceObservable appearance;

	public PictureFrame(Context context) {
		super(context);
		this.initControls(context);
	}

	public PictureFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initControls(context);
		this.applyAttributes(attrs);
	}

	public void subscribeOnAppearance(ThemeActivity activity) {
		appearance = activity.getAppearance();
		appearance.addObserver(this);
		// Applies the current theme color right away instead of waiting for the next change
		// notification.
		updateAppearance();
	}

	@Override
	protected void finalize() throws Throwable {
		// Unregisters from the observable on collection, if the frame ever subscribed.
		if (appearance != null) {
			appearance.removeObserver(this);
		}
		super.finalize();
	}

	private void initControls(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_picture_frame, this, true);

		pictureBackgroundView = (ImageView) this
				.findViewById(R.id.picture_background);
		pictureView = (ImageView) this.findViewById(R.id.picture);

		badgeBackgroundView = (ImageView) this
				.findViewById(R.id.badge_background);
		badgePictureView = (ImageView) this.findViewById(R.id.badge_picture);
		badgeTextView = (TextView) this.findViewById(R.id.badge_text);
	}

	private void applyAttributes(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.PictureFrame);

		// getDimension returns pixels, with 30 pixels as the fallback when the attribute is
		// absent. The float is truncated to an int below, so 30.7 becomes 30.
		final float badgeSize = a.getDimension(R.styleable.PictureFrame_badgeSize, 30);
		final int frameColor = a.getColor(R.styleable.PictureFrame_frameColor, 
		        getResources().getColor(R.color.WhiteTransparent));

		RelativeLayout.LayoutParams badgeBackgroundViewParams = 
		        (RelativeLayout.LayoutParams) badgeBackgroundView.getLayoutParams();
		RelativeLayout.LayoutParams badgePictureViewParams = 
		        (RelativeLayout.LayoutParams) badgePictureView.getLayoutParams();
        RelativeLayout.LayoutParams badgeTextViewParams = 
                (RelativeLayout.LayoutParams) badgeTextView.getLayoutParams();
        
        // All three badge layers get the same square size, for example 30 by 30.
        badgeBackgroundViewParams.width = (int) badgeSize;
        badgeBackgroundViewParams.height = (int) badgeSize;
        badgePictureViewParams.width = (int) badgeSize;
        badgePictureViewParams.height = (int) badgeSize;
        badgeTextViewParams.width = (int) badgeSize;
        badgeTextViewParams.height = (int) badgeSize;
        
        badgeBackgroundView.setLayoutParams(badgeBackgroundViewParams);
        badgePictureView.setLayoutParams(badgePictureViewParams);
        badgeTextView.setLayoutParams(badgeTextViewParams);
        
		// The frame color is the starting color for both backgrounds; a later theme update
		// replaces it.
		setPictureBackgroundColor(frameColor);
		setBadgeBackgroundColor(frameColor);

		// Returns the TypedArray to the system once the values are read.
		a.recycle();
	}

	public void setPictureBackgroundColor(final int color) {
		// mutate() gives this view its own drawable state, so changing the color does not recolor
		// other views that use the same background resource.
		GradientDrawable shape = (GradientDrawable) pictureBackgroundView.getBackground().mutate();
		shape.setColor(color);
	}

	public void setPicture(final Bitmap image) {
		pictureView.setImageBitmap(image);
	}
	
	public void setPicture(final int resourceId) {
		pictureView.setImageResource(resourceId);
	}	

	public void setBadgeBackgroundColor(final int color) {
		// A hidden badge keeps its old color. After setBadgeHidden(false) shows it again, the
		// color has to be set once more.
		if (badgeBackgroundView.getVisibility() == View.VISIBLE) {
			GradientDrawable shape = 
					(GradientDrawable) badgeBackgroundView.getBackground().mutate();
			shape.setColor(color);
		}
	}

	public void setBadgePicture(final Bitmap image) {
		badgePictureView.setImageBitmap(image);
	}
	
	public void setBadgePicture(final int resourceId) {
		badgePictureView.setImageResource(resourceId);
	}

	public void setBadgeText(final String text) {
		badgeTextView.setText(text);
	}

	public void setBadgeHidden(final boolean hidden) {
		final int hiddenVisibility;
		if (hidden) {
			// INVISIBLE keeps the badge's space in the layout, unlike GONE.
			hiddenVisibility = View.INVISIBLE;
		} else {
			hiddenVisibility = View.VISIBLE;
		}
		badgeBackgroundView.setVisibility(hiddenVisibility);
		badgePictureView.setVisibility(hiddenVisibility);
		badgeTextView.setVisibility(hiddenVisibility);
	}

    @Override
    public void updateAppearance() {
        int color =  appearance.getThemeColor();
        setPictureBackgroundColor(color);
        setBadgeBackgroundColor(color);
    }
}
