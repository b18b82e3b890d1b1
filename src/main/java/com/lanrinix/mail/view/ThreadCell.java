/*
 * List cell for a message in a thread, built on MailCell with a ThreadCellFiller supplying its
 * content. The constructor inflates cell_thread into itself, hides the badges on the left and
 * right picture frames and, when hosted by a ThemeActivity, subscribes both frames to appearance
 * changes. The setters act on separate aspects: setEven mirrors which side shows the date and
 * which the photo, setLast changes only the visibility of the connecting lines and corners, and
 * setThemeColor changes only their background drawables, so none of them undoes another.
 */
package com.lanrinix.mail.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.ThemeActivity;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.view.helper.ColorTransformUtil;
import com.lanrinix.mail.view.helper.cellfiller.ThreadCellFiller;

public class ThreadCell extends MailCell<MailBoxMessage> {

	public ThreadCell(final Context context) {

		super(context);
		((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.cell_thread, this, true);

		setCellFiller(new ThreadCellFiller());

		// Both frames are configured up front, whichever side setEven later shows.
		PictureFrame leftPictureFrame = (PictureFrame) findViewWithId(R.id.picture_frame);
		PictureFrame rightPictureFrame = (PictureFrame) findViewWithId(R.id.right_picture_frame);

		leftPictureFrame.setBadgeHidden(true);
		rightPictureFrame.setBadgeHidden(true);

		
		// Subscription happens only for a ThemeActivity context; with any other context the frames
		// stay as inflated.
		if(context instanceof ThemeActivity)
		{
			leftPictureFrame.subscribeOnAppearance((ThemeActivity)context);
			rightPictureFrame.subscribeOnAppearance((ThemeActivity)context);
		}
		
		
		
	}

	/**
	 * Even rows show the date and corner on the left and the photo on the right; odd rows mirror
	 * this. Exactly one group of each pair is visible, and GONE removes the hidden one from layout
	 * so it takes no space.
	 */
	public void setEven(boolean even) {
		ViewGroup leftMailDateAndCorner = (ViewGroup) findViewWithId(R.id.left_time_and_corner);
		ViewGroup leftPhotoAndLine = (ViewGroup) findViewWithId(R.id.left_photo_and_line);
		ViewGroup rightMailDateAndCorner = (ViewGroup) findViewWithId(R.id.right_time_and_corner);
		ViewGroup rightPhotoAndLine = (ViewGroup) findViewWithId(R.id.right_photo_and_line);

		if (even) {
			leftMailDateAndCorner.setVisibility(View.VISIBLE);
			leftPhotoAndLine.setVisibility(View.GONE);
			rightMailDateAndCorner.setVisibility(View.GONE);
			rightPhotoAndLine.setVisibility(View.VISIBLE);

		} else {
			leftMailDateAndCorner.setVisibility(View.GONE);
			leftPhotoAndLine.setVisibility(View.VISIBLE);
			rightMailDateAndCorner.setVisibility(View.VISIBLE);
			rightPhotoAndLine.setVisibility(View.GONE);

		}
	}

	/**
	 * The last cell hides all five connector images and any other cell shows them. Only visibility
	 * changes, so drawables set by setThemeColor stay in place for when the cell is reused as a
	 * non-last row.
	 */
	public void setLast(boolean last) {
		ImageView leftVerticalLine = (ImageView) findViewById(R.id.vertical_line);
		ImageView leftCorner = (ImageView) findViewById(R.id.left_corner);
		ImageView rightVerticalLine = (ImageView) findViewById(R.id.right_vertical_line);
		ImageView rightCorner = (ImageView) findViewById(R.id.right_corner);
		ImageView horizontalLine = (ImageView) findViewById(R.id.horizontal_line);

		int visibility = last ? View.GONE : View.VISIBLE;
		leftVerticalLine.setVisibility(visibility);
		rightVerticalLine.setVisibility(visibility);
		leftCorner.setVisibility(visibility);
		rightCorner.setVisibility(visibility);
		horizontalLine.setVisibility(visibility);
	}

	/**
	 * Picks one drawable set for the five connector images: the int is mapped to a COLOR constant,
	 * and each case sets both vertical lines, both corners and the horizontal line from the
	 * drawables named after that colour.
	 */
	public void setThemeColor(int color) {
		ImageView rightVerticalLine = (ImageView) findViewWithId(R.id.right_vertical_line);
		ImageView rightCorner = (ImageView) findViewWithId(R.id.right_corner);
		ImageView horizontalLine = (ImageView) findViewWithId(R.id.horizontal_line);
		ImageView leftCorner = (ImageView) findViewWithId(R.id.left_corner);
		ImageView leftVerticalLine = (ImageView) findViewWithId(R.id.vertical_line);

		
		// transformInt is called a second time when its first result is non-null; a null result,
		// for a colour it cannot map, falls back to GREEN.
		ColorTransformUtil.COLOR themeColor = ColorTransformUtil.transformInt(color) == null ? ColorTransformUtil.COLOR.GREEN : ColorTransformUtil.transformInt(color);
		
		
		switch (themeColor) {
		case GREEN:
			rightVerticalLine
					.setBackgroundResource(R.drawable.right_vertical_line_green);
			rightCorner.setBackgroundResource(R.drawable.right_corner_green);
			horizontalLine
					.setBackgroundResource(R.drawable.horizontal_line_green);
			leftCorner.setBackgroundResource(R.drawable.left_corner_green);
			leftVerticalLine
					.setBackgroundResource(R.drawable.left_vertical_line_green);
			break;

		case BLUE:
			rightVerticalLine
					.setBackgroundResource(R.drawable.right_vertical_line_blue);
			rightCorner.setBackgroundResource(R.drawable.right_corner_blue);
			horizontalLine
					.setBackgroundResource(R.drawable.horizontal_line_blue);
			leftCorner.setBackgroundResource(R.drawable.left_corner_blue);
			leftVerticalLine
					.setBackgroundResource(R.drawable.left_vertical_line_blue);
			break;

		case BROWN:
			rightVerticalLine
					.setBackgroundResource(R.drawable.right_vertical_line_brown);
			rightCorner.setBackgroundResource(R.drawable.right_corner_brown);
			horizontalLine
					.setBackgroundResource(R.drawable.horizontal_line_brown);
			leftCorner.setBackgroundResource(R.drawable.left_corner_brown);
			leftVerticalLine
					.setBackgroundResource(R.drawable.left_vertical_line_brown);
			break;

		// The CHOKO constant selects the drawables whose names end in choco.
		case CHOKO:
			rightVerticalLine
					.setBackgroundResource(R.drawable.right_vertical_line_choco);
			rightCorner.setBackgroundResource(R.drawable.right_corner_choco);
			horizontalLine
					.setBackgroundResource(R.drawable.horizontal_line_choco);
			leftCorner.setBackgroundResource(R.drawable.left_corner_choco);
			leftVerticalLine
					.setBackgroundResource(R.drawable.left_vertical_line_choco);
			break;

		case LIME:
			rightVerticalLine
					.setBackgroundResource(R.drawable.right_vertical_line_lime);
			rightCorner.setBackgroundResource(R.drawable.right_corner_lime);
			horizontalLine
					.setBackgroundResource(R.drawable.horizontal_line_lime);
			leftCorner.setBackgroundResource(R.drawable.left_corner_lime);
			leftVerticalLine
					.setBackgroundResource(R.drawable.left_vertical_line_lime);
			break;

		case NAVY:
			rightVerticalLine
					.setBackgroundResource(R.drawable.right_vertical_line_navy);
			rightCorner.setBackgroundResource(R.drawable.right_corner_navy);
			horizontalLine
					.setBackgroundResource(R.drawable.horizontal_line_navy);
			leftCorner.setBackgroundResource(R.drawable.left_corner_navy);
			leftVerticalLine
					.setBackgroundResource(R.drawable.left_vertical_line_navy);
			break;
		case PINK:
			rightVerticalLine
					.setBackgroundResource(R.drawable.right_vertical_line_pink);
			rightCorner.setBackgroundResource(R.drawable.right_corner_pink);
			horizontalLine
					.setBackgroundResource(R.drawable.horizontal_line_pink);
			leftCorner.setBackgroundResource(R.drawable.left_corner_pink);
			leftVerticalLine
					.setBackgroundResource(R.drawable.left_vertical_line_pink);
			break;

		case PURPLE:
			rightVerticalLine
					.setBackgroundResource(R.drawable.right_vertical_line_purple);
			rightCorner.setBackgroundResource(R.drawable.right_corner_purple);
			horizontalLine
					.setBackgroundResource(R.drawable.horizontal_line_purple);
			leftCorner.setBackgroundResource(R.drawable.left_corner_purple);
			leftVerticalLine
					.setBackgroundResource(R.drawable.left_vertical_line_purple);
			break;

		case RED:
			rightVerticalLine
					.setBackgroundResource(R.drawable.right_vertical_line_red);
			rightCorner.setBackgroundResource(R.drawable.right_corner_red);
			horizontalLine.setBackgroundResource(R.drawable.horizontal_line_red);
			leftCorner.setBackgroundResource(R.drawable.left_corner_red);
			leftVerticalLine
					.setBackgroundResource(R.drawable.left_vertical_line_red);
			break;

		case YELLOW:
			rightVerticalLine
					.setBackgroundResource(R.drawable.right_vertical_line_yellow);
			rightCorner.setBackgroundResource(R.drawable.right_corner_yellow);
			horizontalLine
					.setBackgroundResource(R.drawable.horizontal_line_yellow);
			leftCorner.setBackgroundResource(R.drawable.left_corner_yellow);
			leftVerticalLine
					.setBackgroundResource(R.drawable.left_vertical_line_yellow);
			break;

		// ONE_INBOX has its own drawable set, handled like the plain colours.
		case ONE_INBOX:
			rightVerticalLine
					.setBackgroundResource(R.drawable.right_vertical_line_one_inbox);
			rightCorner
					.setBackgroundResource(R.drawable.right_corner_one_inbox);
			horizontalLine
					.setBackgroundResource(R.drawable.horizontal_line_one_inbox);
			leftCorner.setBackgroundResource(R.drawable.left_corner_one_inbox);
			leftVerticalLine
					.setBackgroundResource(R.drawable.left_vertical_line_one_inbox);
			break;

		// Any enum constant without its own case also gets the green drawables, the same outcome
		// as a null mapping above.
		default:
			rightVerticalLine
					.setBackgroundResource(R.drawable.right_vertical_line_green);
			rightCorner.setBackgroundResource(R.drawable.right_corner_green);
			horizontalLine
					.setBackgroundResource(R.drawable.horizontal_line_green);
			leftCorner.setBackgroundResource(R.drawable.left_corner_green);
			leftVerticalLine
					.setBackgroundResource(R.drawable.left_vertical_line_green);
			break;

		}

	}
}
