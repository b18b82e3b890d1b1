/*
 * Row view for one MailBoxMessage in a message list. The constructor inflates the message layout,
 * installs a MessageCellFiller and wires the checkbox and five action buttons to this object,
 * which forwards each event to the MessageCellListener given at construction. performFill lets the
 * filler populate the views and then stores the message, which setStarred and the
 * unselected-background logic read. The theme color given to setThemeColor is kept in a field and
 * reused for the back panel, unread picture frames and the selected highlight.
 */
package com.lanrinix.mail.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanrinix.mail.R;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.view.helper.ColorModificationUtil;
import com.lanrinix.mail.view.helper.cellfiller.MessageCellFiller;

/**
 * Displays a shallow representation of a mail message. 
 * For implementation details see {@link MessageCellFiller}
 */
@SuppressLint("ViewConstructor")
public class MessageCell extends MailCell<MailBoxMessage> implements CompoundButton.OnCheckedChangeListener, 
        View.OnClickListener, View.OnTouchListener {

    public static final String TAG = MessageCell.class.getSimpleName();

    private ViewGroup frontView;
	private ToggleButton cellCheckBox;
	private TextView fromView;
	private TextView messageTitle;
	private TextView messageSubTitle;
	private MailBoxMessage message;
	
	/**
	 * Theme color for unread frames and the selection highlight. It stays 0 until setThemeColor is
	 * called, so call that before setRead or any selection change.
	 */
	private int themeColor;
	
	/**
	 * Listener interface to capture clicks to the
	 * check box and the action buttons
	 */
	public static interface MessageCellListener {
		public void onMessageCellSelected(final MessageCell cell,
				final boolean checked);

        public void onMessageCellDeleteClick(final MessageCell cell);

        public void onMessageCellReplyClick(final MessageCell cell);

        public void onMessageCellReplyAllClick(final MessageCell cell);

        public void onMessageCellForwardClick(final MessageCell cell);

        public void onMessageCellStarredClick(final MessageCell cell);
	}
	
	/**
	 * May be null; every callback below is skipped in that case.
	 */
	private final MessageCellListener listener;

	public MessageCell(final Context context, 
			final MessageCellListener listener) {
		super(context);
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.cell_message, this, true);
		this.listener = listener;
		this.setCellFiller(new MessageCellFiller());
		assignActions();
	}

    private void assignActions() {
        cellCheckBox = (ToggleButton) findViewById(R.id.message_checkbox);
        cellCheckBox.setOnCheckedChangeListener(this);

        // Lookups through findViewWithId are cached by id in MailCell, so later setters reuse
        // these views without searching the tree again.
        ImageButton replyButton = (ImageButton) findViewWithId(R.id.reply_button);
        ImageButton replyAllButton = (ImageButton) findViewWithId(R.id.reply_all_button);
        ImageButton forwardButton = (ImageButton) findViewWithId(R.id.forward_button);
        ImageButton starredButton = (ImageButton) findViewWithId(R.id.starred_button);
        ImageButton deleteButton = (ImageButton) findViewWithId(R.id.delete_button);

        // The front panel is kept in a field because selection and setEnabled change it directly.
        frontView = (ViewGroup) findViewWithId(R.id.front);

        replyButton.setOnClickListener(this);
        replyAllButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        starredButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

	/** Notifies the listener about the selection and highlights the cell */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Without a listener the check state still changes, but the front view is not
		// re-highlighted.
		if (listener != null) {
			this.listener.onMessageCellSelected(this, isChecked);
            setFrontViewSelected(isChecked);
		}
	}

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Dispatches on the clicked view's id, because assignActions registers every action
            // button with this single handler.
            switch (v.getId()) {
                case R.id.delete_button:
                    listener.onMessageCellDeleteClick(this);
                    break;
                case R.id.reply_button:
                    listener.onMessageCellReplyClick(this);
                    break;
                case R.id.reply_all_button:
                    listener.onMessageCellReplyAllClick(this);
                    break;
                case R.id.forward_button:
                    listener.onMessageCellForwardClick(this);
                    break;
                case R.id.starred_button:
                    listener.onMessageCellStarredClick(this);
                    break;
                default:
                    Log.w(TAG, "Unknown button clicked!");
                    break;
            }
        }
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true reports every touch passed to this listener as consumed.
		return true;
	}

    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
        ViewGroup back = (ViewGroup) findViewWithId(R.id.back);
        back.setBackgroundColor(themeColor);
    }

	@Override
	public void setEnabled(final boolean enabled) {
		// Enables or disables only the checkbox and the front panel; the action buttons keep their
		// state.
		this.cellCheckBox.setEnabled(enabled);
		this.frontView.setEnabled(enabled);
	}

	public ToggleButton getCheckbox() {
		return this.cellCheckBox;
	}

	public MailBoxMessage getMessage() {
		return this.message;
	}
	
	/**
	 * Sets the message body for the sub title
	 * @param body the body of the mail message.
	 */
	public void setMessageBody(final CharSequence body) {
		final TextView v = (TextView) findViewWithId(R.id.message_subtitle);
		v.setText(body);
	}
	
	/**
	 * Passes the attachment state to the cell filler
	 * @param hasAttachments true if the cell has attachements, false otherwise
	 */
	public void setHasAttachments(final boolean hasAttachments) {
		// The cast relies on the constructor having installed a MessageCellFiller. Setting a
		// filler of another type through setCellFiller would make this throw ClassCastException.
		MessageCellFiller cellFiller = (MessageCellFiller) this.getCellFiller();
		cellFiller.setHasAttachment(this, hasAttachments);
	}
	
	/** Colors the picture frame based on read status of mail.
	 * Read messages get light grey, unread ones the theme color.
	 * @param isRead
	 */
	public void setRead(final boolean isRead) {
		// Read gives LightGrey and unread gives themeColor. The color goes to both the picture and
		// the badge backgrounds, and PictureFrame skips the badge while it is hidden.
		final int color;
		if (isRead) {
			color = this.getResources().getColor(R.color.LightGrey);
		} else {
			color = themeColor;
		}

		PictureFrame pictureFrame = (PictureFrame) findViewWithId(R.id.picture_frame);
		pictureFrame.setPictureBackgroundColor(color);
		pictureFrame.setBadgeBackgroundColor(color);
	}
	
	/** Applies starred graphics depending on starred status.
	 * @param starred
	 */
	public void setStarred(final boolean starred) {	
		final int color;
		// Reads the stored message, so performFill must have run first. For unread messages the
		// starred flag is ignored and the theme color wins; read messages get Gold when starred
		// and LightGrey otherwise.
		if (this.message.isRead()) {
			if (starred) {
				color = this.getResources().getColor(R.color.Gold);
			} else {
				color = this.getResources().getColor(R.color.LightGrey);
			}
		} else { 
			color = themeColor;
		}

		PictureFrame pictureFrame = (PictureFrame) findViewWithId(R.id.picture_frame);
		pictureFrame.setPictureBackgroundColor(color);
		pictureFrame.setBadgeBackgroundColor(color);
	}
	
	/** 
	 * Sets the select state of the check box for the
	 * current cell
	 * @param selected
	 */
	public void setCheckboxSelected(final Boolean selected) {
		
		final boolean newSelected;
		// A null Boolean is treated as unselected.
		if (selected == null) {
			newSelected = false;
		} else {
			newSelected = selected.booleanValue();
		}

		final ToggleButton checkBox =(ToggleButton) findViewWithId(R.id.message_checkbox);
		// setChecked fires onCheckedChanged when the state actually changes, so the listener is
		// notified here as well. The explicit highlight below also covers an unchanged state and a
		// cell with no listener.
		checkBox.setChecked(newSelected);
        setFrontViewSelected(newSelected);
	}

    private void setFrontViewSelected(Boolean selected) {
        // The parameter is unboxed, so null is not allowed. Selected rows take the theme color
        // passed through modifyColorValue with 1.2 and then modifyColorSaturation with 0.2.
        // Unselected rows need the stored message, using white for unread and the read background
        // for read.
        if (selected) {
            int customBg = ColorModificationUtil.modifyColorValue(themeColor, 1.2f);
            customBg = ColorModificationUtil.modifyColorSaturation(customBg, 0.2f);
            frontView.setBackgroundColor(customBg);
        } else if (! message.isRead()) {
            frontView.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            frontView.setBackgroundColor(getResources().getColor(R.color.WhiteReadEmailBackground));
        }
        frontView.invalidate();
    }

	/** Sets unread on read text color dependent on the read status */
	public void setTextColor(final MailBoxMessage m) {
		final TextView fromView = (TextView) findViewWithId(R.id.from_view);
		final TextView messageTitle = (TextView) findViewWithId(R.id.message_title);
		final TextView messageSubTitle = (TextView) findViewWithId(R.id.message_subtitle);
		
		// A read message gets the read title color on the sender and the read description color on
		// the title and subtitle; an unread one is black on all three.
		if (m.isRead()) {
			fromView.setTextColor(this.getResources().getColor(R.color.WhiteReadTitle));
			messageSubTitle.setTextColor(this.getResources().getColor(R.color.WhiteReadDescription));
			messageTitle.setTextColor(this.getResources().getColor(R.color.WhiteReadDescription));
		} else {
			fromView.setTextColor(this.getResources().getColor(R.color.Black));
			messageSubTitle.setTextColor(this.getResources().getColor(R.color.Black));
			messageTitle.setTextColor(this.getResources().getColor(R.color.Black));
		}
	}
	
	@Override
	public void performFill(final MailBoxMessage message) {
		// The filler runs before the message field is updated. Code inside the fill that calls
		// getMessage therefore sees the previously filled message, or null on the first fill.
		super.performFill(message);
		this.message = message;
	}
}
