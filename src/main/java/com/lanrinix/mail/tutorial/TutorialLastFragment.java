/*
 * Final tutorial page: it reuses the tutorial layout, shows its finish button and the fifth
 * picture, and hands the button click to the host activity through TutorialInterface.
 */
package com.lanrinix.mail.tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lanrinix.mail.R;

public class TutorialLastFragment extends Fragment {
    private ImageView mTutorialImageView;
    private Button mFinishButton;
    private TutorialInterface tutorialInterface;
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the host does not implement TutorialInterface, the failed cast is only printed
			// and the field stays null.
			tutorialInterface =(TutorialInterface) activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_fragment, null);
        
        mFinishButton=(Button)view.findViewById(R.id.btn_finish_tutorial);
        // The button is made visible here; the other tutorial page inflates the same layout
        // without touching it.
        mFinishButton.setVisibility(View.VISIBLE);
        mTutorialImageView = (ImageView) view.findViewById(R.id.iv_tutorial);
        // Set as the image content, not as the background the other tutorial page uses.
        mTutorialImageView.setImageResource(R.drawable.tutorial_5);
       
        mFinishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 tutorialInterface.finishTutorial();
				
			}
		});
        return view;
    }

}
