/*
 * Confirmation dialog whose title, message, button labels and listener are set through setters
 * before the dialog is built; onCreateDialog reads those fields once and routes button clicks to
 * the listener.
 */
package com.lanrinix.mail.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.lanrinix.mail.R;

public class CustomConfirmDialog extends DialogFragment {
	
	/**
	 * No-op ConfirmListener, so callers can override only the callback they need.
	 */
	public static class ConfirmListenerWrapper implements ConfirmListener{
		@Override
		public void onOkeListenner(int whichButton) {
			
		}
		
		@Override
		public void onCancelListenner(int whichButton) {
		
		}
	}
	
	public interface ConfirmListener{
		public void onOkeListenner(int whichButton);
		public void onCancelListenner(int whichButton);
	}

	Context context;
	/**
	 * -1 means no custom view was set, and onCreateDialog then uses the builder's plain title and
	 * message.
	 */
	int resourceView = -1;
	String title="",message="";
	String yesValue,noValue;
	ConfirmListener confirmListener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// In the custom layout, the title and message views are hidden when their text is empty,
		// so a dialog with an empty title shows only the message.
		if(resourceView!=-1&&context!=null){
			View layout = View.inflate(context, R.layout.confirmation_dialog, null);
			TextView textViewTitle = (TextView) layout.findViewById(R.id.textViewTitle);
			TextView textViewMessage = (TextView) layout.findViewById(R.id.textViewMessage);
			
			textViewTitle.setText(title);
			textViewMessage.setText(message);
	
			if(title.equalsIgnoreCase(""))
				textViewTitle.setVisibility(View.GONE);
			if(message.equalsIgnoreCase(""))
				textViewMessage.setVisibility(View.GONE);

			builder.setView(layout);
		}else{
			builder.setTitle(title);
			builder.setMessage(message);
		}
		// Both buttons check for a null listener, so a dialog without one just closes on either
		// click; whichButton is the AlertDialog button constant passed through.
		builder.setPositiveButton(yesValue, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
				if (confirmListener != null)
					confirmListener.onOkeListenner(whichButton);
	           }});
		
		builder.setNegativeButton(noValue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
				if (confirmListener != null)
					confirmListener.onCancelListenner(whichButton);
            }});

		return builder.create();
	}
	

	/**
	 * Both values must be set, a context that is not null and a resource other than -1, for the
	 * custom layout branch to run.
	 */
	public void setCustomView(Context context, int resourceView){
		this.context = context;
		this.resourceView = resourceView;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setMessage(String message){
		this.message = message;
	}
	public void setYesValue(String value){
		yesValue = value;
	}
	public void setNoValue(String value){
		noValue = value;
	}
	
	public void setConfirmListener(ConfirmListener listener){
		this.confirmListener=listener;
	}
	
	    public void show(FragmentManager manager, String tag) {

	    }
	
}
