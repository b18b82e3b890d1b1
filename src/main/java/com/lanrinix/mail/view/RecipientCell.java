/*
 * Row for recipient autocompletion. It inflates its layout once, keeps the title, subtitle and
 * image views, and offers setters for them plus a getter that reads the subtitle text back.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrinix.mail.R;

/** Cell for usage within recipient autocompletion */
public class RecipientCell extends RelativeLayout {

	private TextView title = null;
	private TextView subtitle = null;
	private ImageView image = null;
	
	public RecipientCell(final Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)  
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		inflater.inflate(R.layout.recipient_cell, this, true); 
		this.title = (TextView) this.findViewById(R.id.recipient_cell_title);
		this.subtitle = (TextView) this.findViewById(R.id.recipient_cell_subtitle);
		this.image = (ImageView) this.findViewById(R.id.recipient_cell_image_view);
	}
	
	public void setTitle(final String title) {
		this.title.setText(title);
	}
	
	/**
	 * Replaces the subtitle text; getSubtitle returns what was set here.
	 */
	public void setSubitle(final String subtitle) {
		this.subtitle.setText(subtitle);		
	}
	
	public void setBitmap(final Bitmap image) {
		this.image.setImageBitmap(image);
	}
	
	public String getSubtitle() {
		// Returns the subtitle text as a String, or an empty string if the subtitle view was not
		// found in the layout.
		return this.subtitle != null ?
				this.subtitle.getText().toString() : "";
	}	
}
