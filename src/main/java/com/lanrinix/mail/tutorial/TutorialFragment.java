/*
 * Shows one tutorial picture chosen by the integer "id" argument, which the creator must supply in
 * the fragment's arguments.
 */
package com.lanrinix.mail.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrinix.mail.R;

public class TutorialFragment  extends Fragment  {
    private ImageView mTutorialImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means layout parameters declared on the layout's root element
        // are not applied.
        View view = inflater.inflate(R.layout.tutorial_fragment, null);
        mTutorialImageView = (ImageView) view.findViewById(R.id.iv_tutorial);
        // Throws if no arguments Bundle was set; a missing "id" key reads as 0, which selects the
        // first picture.
        int index = getArguments().getInt("id");
        setImage(index);
        return view;
    }


    private void setImage(int i) {
        // Indexes 0 to 3 map to the four pictures as backgrounds; any other value leaves the view
        // without one.
        switch (i) {
            case 0:
            	mTutorialImageView.setBackgroundResource(R.drawable.tutorial_1);
            	break;
            case 1:
            	mTutorialImageView.setBackgroundResource(R.drawable.tutorial_2);
            	 break;
            case 2:
            	mTutorialImageView.setBackgroundResource(R.drawable.tutorial_3);
            	break;
            case 3:
            	mTutorialImageView.setBackgroundResource(R.drawable.tutorial_4);
           	break;
        }
    }
}
