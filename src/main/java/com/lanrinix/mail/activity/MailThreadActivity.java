/*
 * Shows the messages of one mail thread as a list, reading the thread id from the launching
 * intent's extras on every resume. The first resume fills the subject header and loads the list,
 * and later resumes only reload the list; the isFilled flag chooses between the two. List order
 * follows the reversed-thread setting in ApplicationSettings. A thread of one message or fewer is
 * not shown: the activity finishes with RESULT_OK instead. Tapping a row marks that message seen
 * through the messages service and opens it in MailDetailsActivity.
 */
package com.lanrinix.mail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.adapter.ThreadAdapter;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.ThreadMessagesOrderType;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.MailThreadsService;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.service.UpdateMailMessageFlagHandler;
import com.lanrinix.mail.transport.receiver.MailMessageFlag;

import java.util.Collections;
import java.util.List;

public class MailThreadActivity extends ThemeActivity implements OnItemClickListener, UpdateMailMessageFlagHandler {
	
	public static final int REQUEST_CODE_SHOW_THREAD = 175;
	public static final String EXTRAS_KEY_THREAD_ID = "THREAD ID";
	
	private TextView threadSubjectView;
	private ListView threadListView;
	private ThreadAdapter threadAdapter;
	private List<MailBoxMessage> threadMessages;
	
	/**
	 * Set once displayThreadWithId has filled the header, so later resumes go straight to
	 * refreshThreadData and leave the subject as it is.
	 */
	private boolean isFilled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_thread);
		
		assignOutlets();
	}
	
	private void assignOutlets() {
		threadSubjectView = (TextView) findViewById(R.id.thread_subject_view);
		threadListView = (ListView) findViewById(R.id.thread_listview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// getLong returns 0 when the key is absent, so 0 means "no thread id". In that case only a
		// toast is shown and the activity stays open with an empty list.
		Bundle intentExtras = getIntent().getExtras();
		if (intentExtras != null) {
			long threadId = intentExtras.getLong(EXTRAS_KEY_THREAD_ID);
			if (threadId == 0) {
				showToast(getString(R.string.unable_to_load_thread_message));
			} else {
				if (isFilled)
					refreshThreadData(threadId);
				else
					displayThreadWithId(threadId);
			}
		} else {
			showToast(getString(R.string.unable_to_load_thread_message));
		}
	}
	
	@Override
	protected boolean overrideTheme() { return false; }
	
	private void displayThreadWithId(long threadId) {
		if (!isFilled) {
			MailThreadsService threadsManager = getMailThreadsService();
			String subject = threadsManager.find(threadId).getTopic();
			// A null or empty topic falls back to the placeholder string, so the header is never
			// blank.
			if (subject == null || subject.length() == 0)
				subject = getString(R.string.no_subject_placeholder);
			threadSubjectView.setText(subject);
			refreshThreadData(threadId);
			isFilled = true;
		}
	}

	private void refreshThreadData(long threadId) {
		ApplicationSettings settings = new ApplicationSettings(getApplicationContext());
		// The reversed-thread setting gives ELDEST_ON_TOP; otherwise the list uses NEWEST_ON_TOP.
		ThreadMessagesOrderType threadOrderType = (settings.shouldShowReversedThread() ? ThreadMessagesOrderType.ELDEST_ON_TOP : ThreadMessagesOrderType.NEWEST_ON_TOP); 
		MailMessagesService messagesService = getMailMessagesService();
		List<MailBoxMessage> thread = messagesService.findThreadMessages(threadId, threadOrderType);
		// A thread of 0 or 1 messages gets no thread view. The activity closes with RESULT_OK, and
		// this can happen on any resume, not only the first.
		if (thread.size() <= 1) {
			setResult(RESULT_OK);
			finish();
		} else {
			// onItemClick indexes into threadMessages, so it must be the same list the adapter
			// shows. Both are replaced together on every refresh.
			threadMessages = thread;
			threadAdapter = new ThreadAdapter(threadMessages, getAppearance());
			threadListView.setAdapter(threadAdapter);
			threadListView.setOnItemClickListener(this);
			threadAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> listview, View cell, int index, long id) {
		Intent intent = new Intent(this, MailDetailsActivity.class);
		// The row index matches threadMessages only because the adapter was built from that same
		// list.
		MailBoxMessage message = threadMessages.get(index);
		intent.putExtra(MailDetailsActivity.EXTRAS_KEY_MESSAGE_ID, message.getId());
		// The message is marked seen before the details screen starts. The handler callbacks below
		// are all empty, so a failed flag update passes silently.
		setAsRead(message);
		startActivityForResult(intent, MailDetailsActivity.REQUEST_CODE_SHOW_MESSAGE);
	}
	
	private void setAsRead(MailBoxMessage message) {
		MailMessagesService messagesService = getMailMessagesService();
		// SEEN is set to true for just this one message, in its own folder, with this activity
		// passed as the result handler.
		messagesService.updateMessagesFlags(message.getFolderId(), Collections.singleton(message), MailMessageFlag.SEEN, true, this);
	}
	
	@Override
	public void onMessageProcessError(long uid, String errDescription, int errorCode) {
		// does nothing
	}

	@Override
	public void onMessagesProcessingCompleted() {
		// does nothing
	}

	@Override
	public void onGeneralError(int errorCode) {
		// does nothing
	}

	@Override
	public void onMessageFlagUpdated(long messageId, MailMessageFlag messageFlag, boolean isNewFlagValueTrue) {
		// does nothing
	}
	
	/**
	 * Throws a NullPointerException with a message when ServiceProvider has no threads service,
	 * rather than failing later at find().
	 */
	private MailThreadsService getMailThreadsService() {
		MailThreadsService threadsService = ServiceProvider.getInstance().getMailThreadsService();
		if (threadsService == null)
			throw new NullPointerException("MailThreadsService not initialized!");
		else return threadsService;
	}
	
}
