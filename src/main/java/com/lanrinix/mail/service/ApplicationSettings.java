/*
 * Stores user preferences and last-used UI state in one private SharedPreferences file named after
 * the app_name string resource. Each setting has three methods: a no-argument getter that supplies
 * the class default, an overload that reads with a caller-given default, and a setter that goes
 * through one of the typed setSetting overloads. A key must always be written and read with the
 * same type, because getInt, getLong, getBoolean and getString each expect the type the value was
 * put with.
 */
package com.lanrinix.mail.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrinix.mail.R;

public class ApplicationSettings {

	/**
	 * These strings are the stored identifiers, so renaming one makes values saved under the old
	 * name unreachable and the getters fall back to their defaults.
	 */
	private static final String KEY_SAVED_FOLDER_ID = "com.lanrinix.mail.folder_id";
	private static final String KEY_SAVED_ACCOUNT_ID = "com.lanrinix.mail.account_id";
	private static final String KEY_SAVED_LAYOUT_STATE = "com.lanrinix.mail.layout_state";
	private static final String KEY_NUMBER_OF_MESSAGES_TO_SHOW = "com.lanrinix.mail.number_of_messages_to_show";

	private static final String KEY_RECEIVE_MAIL_PERIOS = "com.lanrinix.mail.mail_period";
	private static final String KEY_NUMBER_OF_LINES_IN_PREVIEW = "com.lanrinix.mail.number_of_lines_in_preview";

	private static final String KEY_HIDE_AVATAR = "com.lanrinix.mail.hide_avatar";
	private static final String KEY_SHOULD_BE_SILENT = "com.lanrinix.mail.silent_mode";

	private static final String KEY_SHOW_ONE_INBOX = "com.lanrinix.mail.show_one_inbox";

	private static final String KEY_SEND_AND_ARCHIVE = "com.lanrinix.mail.send_and_archive";
	private static final String KEY_LABEL_AND_ARCHIVE = "com.lanrinix.mail.label_and_archive";
	private static final String KEY_SHOW_REVERSED_THREAD = "com.lanrinix.mail.reversed_thread";

	/**
	 * Defaults apply only while a key has never been written; once a setter has run, the stored
	 * value is returned instead.
	 */
	private static final boolean DEFAULE_SHOULD_BE_SILENT_MODE = false;
	/**
	 * Kept as the constant's name so that getSavedLayoutState can turn it back into the enum with
	 * LayoutState.valueOf.
	 */
	private static final String DEFAULT_LAYOUT_STATE = LayoutState.ACCOUNTS_VISIBLE.toString();
	// Maximum number of lines to show in preview
	public static final int MAX_LINES_TO_PREVIEW = 3;

	// Settings default values
	private static final int DEFAULT_MAIL_RECEIVE_PERIOD = 10;
	private static final int DEFAULT_NUMBER_OF_LINES_IN_PREVIEW = 1;
	private static final boolean DEFAULT_SHOULD_HIDE_AVATAR = false;
	private static final boolean DEFAULT_SHOULD_SHOW_ONE_INBOX = false;
	private static final int DEFAULT_NUMBER_OF_MESSAGES_TO_SHOW = 25;

	private static final boolean DEFAULT_SHOULD_SEND_AND_ARCHIVE = false;
	private static final boolean DEFAULT_SHOULD_LABEL_AND_ARCHIVE = false;
	
	private static final boolean DEFAULT_SHOULD_SHOW_REVERSED_THREAD = false;
	

	/**
	 * Obtained once in the constructor and used by every getter and setter.
	 */
	private final SharedPreferences preferences;

	public enum LayoutState {
		MESSAGES_VISIBLE, FOLDERS_VISIBLE, ACCOUNTS_VISIBLE
	};

	/**
	 * The preferences file name comes from the app_name resource, so a different app_name value
	 * points to a different preferences file that starts out empty.
	 */
	public ApplicationSettings(Context applicationContext) {
		preferences = applicationContext.getSharedPreferences(applicationContext.getResources()
				.getString(R.string.app_name), Context.MODE_PRIVATE);

	}

	/**
	 * Returns -1 when no folder ID has been saved yet; getSavedAccountId uses the same -1 default.
	 */
	public long getSavedFolderId() {
		return getSavedFolderId(-1);
	}

	public long getSavedFolderId(long defaultValue) {
		return preferences.getLong(KEY_SAVED_FOLDER_ID, defaultValue);
	}

	public void setSavedFolderId(long value) {
		setSetting(KEY_SAVED_FOLDER_ID, value);
	}

	public long getSavedAccountId() {
		return getSavedAccountId(-1);
	}

	public long getSavedAccountId(long defaultValue) {
		return preferences.getLong(KEY_SAVED_ACCOUNT_ID, defaultValue);
	}

	public void setSavedAccountId(long value) {
		setSetting(KEY_SAVED_ACCOUNT_ID, value);
	}

	public LayoutState getSavedLayoutState() {
		return getSavedLayoutState(DEFAULT_LAYOUT_STATE);
	}

	/**
	 * Parses the stored text with LayoutState.valueOf. That call throws IllegalArgumentException
	 * if the stored text, or the given default, is not exactly one of the three constant names.
	 * For example, a stored "FOLDERS_VISIBLE" maps back to FOLDERS_VISIBLE.
	 */
	public LayoutState getSavedLayoutState(String defaultValue) {
		return LayoutState.valueOf(preferences.getString(KEY_SAVED_LAYOUT_STATE, defaultValue));
	}

	/**
	 * String.valueOf writes the constant's name, which is the form valueOf expects when the
	 * setting is read back.
	 */
	public void setSavedLayoutState(LayoutState state) {
		setSetting(KEY_SAVED_LAYOUT_STATE, String.valueOf(state));
	}

	public int getNumberOfMessagesToShow() {
		return getNumberOfMessagesToShow(DEFAULT_NUMBER_OF_MESSAGES_TO_SHOW);
	}

	public int getNumberOfMessagesToShow(int defaultValue) {
		return preferences.getInt(KEY_NUMBER_OF_MESSAGES_TO_SHOW, defaultValue);
	}

	public void setNumberOfMessagesToShow(int value) {
		setSetting(KEY_NUMBER_OF_MESSAGES_TO_SHOW, value);
	}

	public int getNumberOfLinesInPreview() {
		return getNumberOfLinesInPreview(DEFAULT_NUMBER_OF_LINES_IN_PREVIEW);
	}

	public int getNumberOfLinesInPreview(int defaultValue) {
		return preferences.getInt(KEY_NUMBER_OF_LINES_IN_PREVIEW, defaultValue);
	}

	public void setNumberOfLinesInPreview(int value) {
		setSetting(KEY_NUMBER_OF_LINES_IN_PREVIEW, value);
	}

	public int getMailPeriod() {
		return getMailPeriod(DEFAULT_MAIL_RECEIVE_PERIOD);
	}

	public int getMailPeriod(int defaultValue) {
		return preferences.getInt(KEY_RECEIVE_MAIL_PERIOS, defaultValue);
	}

	public void setMailPeriod(int value) {
		setSetting(KEY_RECEIVE_MAIL_PERIOS, value);
	}

	public boolean shouldHideAvatar() {
		return shouldHideAvatar(DEFAULT_SHOULD_HIDE_AVATAR);
	}

	public boolean shouldHideAvatar(boolean defaultValue) {
		return preferences.getBoolean(KEY_HIDE_AVATAR, defaultValue);
	}

	public void setShouldHideAvatar(boolean value) {
		setSetting(KEY_HIDE_AVATAR, value);
	}

	/**
	 * Delegates to shoulwShowOneInbox, which reads the same key with the given default.
	 */
	public boolean shouldShowOneInbox() {
		return shoulwShowOneInbox(DEFAULT_SHOULD_SHOW_ONE_INBOX);
	}

	public boolean shoulwShowOneInbox(boolean defaultValue) {
		return preferences.getBoolean(KEY_SHOW_ONE_INBOX, defaultValue);
	}

	public void setShouldShowOneInbox(boolean value) {
		setSetting(KEY_SHOW_ONE_INBOX, value);
	}

	public boolean shouldBeSilentMode() {
		return shouldBeSilentMode(DEFAULE_SHOULD_BE_SILENT_MODE);
	}

	public boolean shouldBeSilentMode(boolean defaultValue) {
		return preferences.getBoolean(KEY_SHOULD_BE_SILENT, defaultValue);
	}

	public void setShouldBeSilentMode(boolean value) {
		setSetting(KEY_SHOULD_BE_SILENT, value);
	}

	public boolean shouldSendAndAcrhive() {
		return shouldSendAndAcrhive(DEFAULT_SHOULD_SEND_AND_ARCHIVE);
	}

	public boolean shouldSendAndAcrhive(boolean defaultValue) {
		return preferences.getBoolean(KEY_SEND_AND_ARCHIVE, defaultValue);
	}

	/**
	 * Writes the key that both shouldSendAndAcrhive overloads read.
	 */
	public void setShoulwSendAndArchive(boolean value) {
		setSetting(KEY_SEND_AND_ARCHIVE, value);
	}

	public boolean shouldLabelAndAcrhive() {
		return shouldLabelAndAcrhive(DEFAULT_SHOULD_LABEL_AND_ARCHIVE);
	}

	public boolean shouldLabelAndAcrhive(boolean defaultValue) {
		return preferences.getBoolean(KEY_LABEL_AND_ARCHIVE, defaultValue);
	}

	public void setShouldLabelAndArchive(boolean value) {
		setSetting(KEY_LABEL_AND_ARCHIVE, value);
	}

	public boolean shouldShowReversedThread() {
		return shouldShowReversedThread(DEFAULT_SHOULD_SHOW_REVERSED_THREAD);
	}

	public boolean shouldShowReversedThread(boolean defaultValue) {
		return preferences.getBoolean(KEY_SHOW_REVERSED_THREAD, defaultValue);
	}

	public void setShouldShowReversedThread(boolean value) {
		setSetting(KEY_SHOW_REVERSED_THREAD, value);
	}

	/**
	 * Each setSetting overload opens its own editor and commits a single key. Because commit
	 * writes synchronously, the calling thread waits for storage before the setter returns.
	 */
	private void setSetting(String key, int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * The overload is chosen by the argument's static type. The long folder and account IDs land
	 * here, which matches the getLong calls in their getters.
	 */
	private void setSetting(String key, long value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	private void setSetting(String key, boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	private void setSetting(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

}
