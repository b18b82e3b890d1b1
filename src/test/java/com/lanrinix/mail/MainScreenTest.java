/*
 * Drives MainActivity the way a user would and checks what it shows against mail seeded on the
 * GreenMail server. Each test first stores messages in server folders with chosen received times,
 * creates the account, and then calls start. start launches through LauncherActivity, delivers the
 * service starts, closes the opening accounts pane and waits until the service's first tasks are
 * done. After that the test acts only through views: clicks, synthetic drags for pulls and swipes,
 * key events and dialog buttons. Visible rows are read back as titles with rows, or matched
 * exactly with waitRows, which polls the main looper until the list stops refreshing.
 */
package com.lanrinix.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.swipelistview.SwipeListView;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lanrinix.mail.activity.AccountCreateActivity;
import com.lanrinix.mail.activity.ComposeMailActivity;
import com.lanrinix.mail.activity.LauncherActivity;
import com.lanrinix.mail.activity.MailDetailsActivity;
import com.lanrinix.mail.activity.MailThreadActivity;
import com.lanrinix.mail.activity.MainActivity;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder.Kind;
import com.lanrinix.mail.model.MimeType;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.view.FilterMenu;
import com.lanrinix.mail.view.MessageCell;
import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 5-18: the main screen, started as the app starts it and driven through its views. */
public class MainScreenTest extends MailTestBase {

    /**
     * A fixed base time in epoch milliseconds; seeded messages are received at BASE plus whole
     * minutes, so minute 2 is BASE + 120000.
     */
    private static final long BASE = 1700000000000L;
    private MainActivity main;
    private ActivityController<MainActivity> mainScreen;

    // ---- helpers ----

    private void put(String folder, String from, String subject, int minute, Flags.Flag... flags) throws Exception {
        // The body is the subject plus " text"; the SMTP setup is only used to build the message,
        // and nothing is sent.
        append(folder, GreenMailUtil.createTextEmail(EMAIL, from, subject, subject + " text", greenMail.getSmtp().getServerSetup()), minute, flags);
    }

    /** Puts a message into a server folder with a given received time (minutes after BASE). */
    private void append(String folder, MimeMessage m, int minute, Flags.Flag... flags) throws Exception {
        Flags f = new Flags();
        for (Flags.Flag flag : flags) f.add(flag);
        // The long constant keeps the multiplication in long arithmetic; minute 5 gives BASE +
        // 300000.
        box(folder).appendMessage(m, f, new Date(BASE + minute * 60000L));
    }

    private void put(String from, String subject, int minute, Flags.Flag... flags) throws Exception {
        put("INBOX", from, subject, minute, flags);
    }

    private void start() {
        // The launcher must route to MainActivity, which needs an account to exist; without one it
        // opens AccountCreateActivity instead, as job1 shows.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the launcher's own intent, so any extras it carries reach the
        // screen.
        mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = mainScreen.get();
        // Delivers the starts MainActivity made while being set up, which begins the service's
        // start-up work.
        deliverStarts();
        settle();
        assertTrue("opens on the accounts pane", showing(R.id.bottom_sliding_menu));
        // Two taps on the strip are needed before neither pane shows, which the next assertion
        // checks.
        tapStrip();
        tapStrip();
        assertFalse(showing(R.id.bottom_sliding_menu) || showing(R.id.top_sliding_menu));
        // Waiting until two tasks are done and the pool stays quiet means server changes made
        // later reach the screen only through the pull or tap the test performs.
        waitServiceIdle(2);
    }

    @Override
    protected void settle() {
        // A shorter 300 ms step than the base, used by every click, drag and rows call in this
        // class.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) main.findViewById(id);
    }

    private SwipeListView swipeList() {
        return view(R.id.messages_list);
    }

    private ListView list() {
        // The pull-to-refresh wrapper holds the inner ListView whose children are the rows.
        return swipeList().getRefreshableView();
    }

    /** Titles of the message rows on screen, top to bottom. */
    private List<String> rows() {
        // Settles first so pending list updates are drawn; only laid-out children are read, and
        // children without a title view are skipped.
        settle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView title = list().getChildAt(i).findViewById(R.id.message_title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private void waitRows(String... titles) {
        try {
            // Needs the exact titles in the same order and the refresh spinner stopped; each poll
            // settles again through rows.
            waitFor(() -> rows().equals(Arrays.asList(titles)) && !swipeList().isRefreshing());
        } catch (AssertionError e) {
            // Replaces the bare timeout with the current rows and refresh state, e.g. "rows [Old]
            // refreshing true".
            throw new AssertionError("rows " + rows() + " refreshing " + swipeList().isRefreshing());
        }
    }

    private MessageCell row(String title) {
        for (int i = 0; i < list().getChildCount(); i++) {
            View v = list().getChildAt(i);
            // Returns the first visible MessageCell from the top whose title equals the given text
            // exactly.
            if (v instanceof MessageCell && title.equals(((TextView) v.findViewById(R.id.message_title)).getText().toString())) {
                return (MessageCell) v;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows());
    }

    private void click(View v) {
        // performClick fires even on a hidden or disabled view, so this assertion rejects taps a
        // user could not make.
        assertTrue(v + " usable", v.isShown() && v.isEnabled());
        v.performClick();
        settle();
    }

    private void click(int id) {
        click(view(id));
    }

    /** A finger drag from (x0,y0) to (x1,y1) over the view, in its own coordinates. */
    private void drag(View v, float x0, float y0, float x1, float y1) {
        // All events share one down time; eight moves 10 ms apart end with the up at t + 90, e.g.
        // x from 90 to 10 passes 80, 70 and on to 10.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 8; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x1, y1, 0));
        settle();
    }

    private void pull(boolean down) {
        // Either way the drag covers 395 px: from y 5 down to 400 at the top, or from 5 px above
        // the bottom up to 400 px above it.
        float x = swipeList().getWidth() / 2f, h = list().getHeight();
        if (down) drag(swipeList(), x, 5, x, 400);
        else drag(swipeList(), x, h - 5, x, h - 400);
    }

    /** Swipes the row to the left, as a user opening its actions. */
    private MessageCell swipe(String title) {
        MessageCell cell = row(title);
        // Drags across the row's vertical middle from 90% to 10% of its width, in the list's
        // coordinates.
        float y = cell.getTop() + cell.getHeight() / 2f;
        drag(swipeList(), cell.getWidth() * 0.9f, y, cell.getWidth() * 0.1f, y);
        // A front view moved left shows the actions opened; the row is looked up again because
        // settling may rebind the list's child views.
        assertTrue(row(title).findViewById(R.id.front).getTranslationX() < 0);
        return row(title);
    }

    private Intent nextActivity(Class<?> expected) {
        // Takes the oldest unconsumed started activity, so each call checks the next launch in
        // order.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
        // Runs a full second of looper time after the OK tap, longer than this class's settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void back() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    private boolean showing(int menuId) {
        return this.<SlidingMenu>view(menuId).isMenuShowing();
    }

    /** Taps the visible strip of the pane above the open menu. */
    private void tapStrip() {
        View menu = view(R.id.bottom_sliding_menu);
        // A drag of zero length 5 px inside the right edge at mid height, which acts as a tap on
        // the strip.
        float x = menu.getWidth() - 5, y = menu.getHeight() / 2f;
        drag(menu, x, y, x, y);
    }

    private void showAccounts() {
        // The messages button opens the top pane, and from there the folders button opens the
        // bottom pane with the accounts.
        click(R.id.slide_messages_button);
        click(R.id.slide_folders_button);
        assertTrue(showing(R.id.bottom_sliding_menu));
    }

    private View folderCell(String title) {
        ListView folders = view(R.id.folders_list);
        settle();
        for (int i = 0; i < folders.getChildCount(); i++) {
            View cell = folders.getChildAt(i);
            if (title.equals(((TextView) cell.findViewById(R.id.folder_title)).getText().toString())) return cell;
        }
        throw new AssertionError("no folder " + title);
    }

    private void openFolder(String title) {
        click(R.id.slide_messages_button);
        ListView folders = view(R.id.folders_list);
        View cell = folderCell(title);
        // The folders list is disabled while the bottom pane covers it, so opening a folder needs
        // the top pane showing.
        assertTrue(folders.isEnabled());
        folders.performItemClick(cell, folders.getPositionForView(cell), 0);
        settle();
    }

    private String folderCount(String title) {
        View cell = folderCell(title);
        // A count is shown only while the counter badge is visible, otherwise "" is returned; in
        // job6, two unseen INBOX messages give "2".
        return cell.findViewById(R.id.folder_counter_color).getVisibility() == View.VISIBLE
                ? ((TextView) cell.findViewById(R.id.folder_count)).getText().toString() : "";
    }

    private MailBoxMessage stored(String title) {
        return row(title).getMessage();
    }

    private void createBob() throws Exception {
        // Bob gets his own server user and copies Ann's settings with only the two login keys
        // changed; the password stays the same.
        greenMail.setUser(BOB, BOB, PASSWORD);
        Options options = serverOptions(PASSWORD);
        options.put("pixil.mail.imap.login", BOB);
        options.put("pixil.mail.smtp.sender.login", BOB);
        accounts().createAccount("Bob", BOB, options);
        GreenMailUtil.sendTextEmail(BOB, "carol@example.test", "For Bob", "hi", greenMail.getSmtp().getServerSetup());
    }

    // ---- jobs ----

    @Test
    public void job1_startOpensAccountCreationFirstThenMainScreen() throws Exception {
        // With no account stored, the launcher opens account creation flagged as the first launch.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent first = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AccountCreateActivity.class.getName(), first.getComponent().getClassName());
        assertTrue(first.getBooleanExtra("IS FIRST LAUNCH", false));
        createAccount();
        put("bob@example.test", "Hello", 1);
        start();
        waitRows("Hello");
    }

    @Test
    public void job5_addAccountCellOpensAccountCreationNotFirstLaunch() throws Exception {
        createAccount();
        start();
        showAccounts();
        AdapterView<?> grid = view(R.id.accounts_grid);
        // Two cells: Ann's account and the add cell, which is the second one tapped here.
        assertEquals(2, grid.getChildCount());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent create = nextActivity(AccountCreateActivity.class);
        assertFalse(create.getBooleanExtra("IS FIRST LAUNCH", false));
        Activity screen = Robolectric.buildActivity(AccountCreateActivity.class, create).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.view_pager).getVisibility());
    }

    @Test
    public void job6_showsFolderMailCountersAndEmptyPlaceholder() throws Exception {
        createAccount(Kind.TRASH);
        put("bob@example.test", "First", 1);
        put("carol@example.test", "Second", 2);
        // Only the two unseen messages count, and rows run newest first: minute 2, then 1, then 0.
        put("dan@example.test", "Old", 0, Flags.Flag.SEEN);
        start();
        waitRows("Second", "First", "Old");
        assertEquals("ann", this.<TextView>view(R.id.account_name_view).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.empty_folder_placeholder).getVisibility());
        assertEquals("2", folderCount("INBOX"));
        // TRASH holds no mail, so the placeholder becomes visible with the empty-folder text.
        openFolder("TRASH");
        waitRows();
        TextView placeholder = view(R.id.empty_folder_placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(main.getString(R.string.folder_is_empty_placeholder), placeholder.getText().toString());
    }

    @Test
    public void job7_slidesPanesWithButtonsAndBackKey() throws Exception {
        createAccount();
        start();
        // Opening the top pane disables its own button; opening the bottom pane then disables the
        // folders list beneath it.
        click(R.id.slide_messages_button);
        assertTrue(showing(R.id.top_sliding_menu));
        assertFalse(view(R.id.slide_messages_button).isEnabled());
        click(R.id.slide_folders_button);
        assertTrue(showing(R.id.bottom_sliding_menu));
        assertFalse(view(R.id.folders_list).isEnabled());
        tapStrip();
        tapStrip();
        assertTrue(view(R.id.slide_messages_button).isEnabled());
        // With both panes closed, Back opens the top pane, then the bottom pane, and only a third
        // press finishes the activity.
        back();
        assertTrue(showing(R.id.top_sliding_menu));
        back();
        assertTrue(showing(R.id.bottom_sliding_menu));
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void job8_switchesAccountFromGrid() throws Exception {
        createAccount();
        put("bob@example.test", "For Ann", 1);
        createBob();
        start();
        waitRows("For Ann");
        showAccounts();
        AdapterView<?> grid = view(R.id.accounts_grid);
        // The second grid cell is Bob's account; choosing it loads his inbox and closes both
        // panes.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        waitRows("For Bob");
        assertEquals("bob", this.<TextView>view(R.id.account_name_view).getText().toString());
        assertFalse(showing(R.id.bottom_sliding_menu) || showing(R.id.top_sliding_menu));
        // Back to an account whose folders are not there yet
        ServiceProvider.getInstance().getMailFoldersService().persistFolders(accounts().findByEmail(EMAIL).getId(), new ArrayList<>());
        showAccounts();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();
        assertEquals("ann", this.<TextView>view(R.id.account_name_view).getText().toString());
    }

    @Test
    public void job9_oneInboxShowsBothAccounts() throws Exception {
        createAccount();
        put("bob@example.test", "For Ann", 1);
        createBob();
        // The one-inbox setting is stored before the screen starts; the rows are checked as a set
        // because their order is not fixed.
        new ApplicationSettings(app).setShouldShowOneInbox(true);
        start();
        waitRows("For Ann");
        showAccounts();
        click(R.id.one_inbox_button);
        waitFor(() -> rows().containsAll(Arrays.asList("For Ann", "For Bob")) && rows().size() == 2);
    }

    @Test
    public void job10_pullDownPutsNewMailOnTop() throws Exception {
        createAccount();
        put("bob@example.test", "Old", 1);
        put("bob@example.test", "Gone", 0);
        start();
        waitRows("Old", "Gone");
        put("carol@example.test", "New", 5);
        // Index 1 is "Gone", the second message appended, so after the expunge the pull must drop
        // it and put "New" on top.
        box("INBOX").getMessages().get(1).setFlag(Flags.Flag.DELETED, true);
        box("INBOX").expunge();
        pull(true);
        waitFor(() -> !swipeList().isRefreshing());
        assertEquals(Arrays.asList("New", "Old"), rows());
        // An update delivered after the screen is gone leaves its list alone
        MailBoxMessage old = stored("Old");
        // The screen is destroyed first; the update that follows must leave the row's message
        // object unstarred.
        mainScreen.pause().stop().destroy();
        main.getMessagesListController().onMessageUpdated(old.getId(), true, true);
        assertFalse(old.isStarred());
    }

    @Test
    public void job11_pullUpLoadsOlderMail() throws Exception {
        // With a limit of two, the first fetch shows only the two newest rows and the pull up
        // brings in the third.
        new ApplicationSettings(app).setNumberOfMessagesToShow(2);
        createAccount();
        put("bob@example.test", "Oldest", 1);
        put("bob@example.test", "Middle", 2);
        put("bob@example.test", "Newest", 3);
        start();
        waitRows("Newest", "Middle");
        pull(false);
        waitRows("Newest", "Middle", "Oldest");
    }

    @Test
    public void job12_opensFolderFromFoldersList() throws Exception {
        createAccount(Kind.SENT);
        put("bob@example.test", "Inbox mail", 1);
        put("SENT", EMAIL, "Sent mail", 2);
        start();
        waitRows("Inbox mail");
        openFolder("SENT");
        waitRows("Sent mail");
        assertFalse(showing(R.id.top_sliding_menu));
        // Opening a folder closes the top pane and saves that folder's id in the settings.
        assertEquals(stored("Sent mail").getFolderId(), new ApplicationSettings(app).getSavedFolderId());
    }

    @Test
    public void job13_filtersAllStarredUnread() throws Exception {
        createAccount();
        put("bob@example.test", "Plain", 1);
        put("bob@example.test", "Flagged", 2, Flags.Flag.FLAGGED);
        put("bob@example.test", "Read", 3, Flags.Flag.SEEN);
        start();
        waitRows("Read", "Flagged", "Plain");
        click(R.id.filter_option_starred);
        // Starred shows only the FLAGGED message; unread hides only the SEEN one, keeping Flagged
        // and Plain in time order.
        assertEquals(Arrays.asList("Flagged"), rows());
        click(R.id.filter_option_unread);
        assertEquals(Arrays.asList("Flagged", "Plain"), rows());
        click(R.id.filter_option_all);
        assertEquals(Arrays.asList("Read", "Flagged", "Plain"), rows());
        FilterMenu menu = view(R.id.filter_radiogroup);
        menu.check(R.id.filter_option_starred, true);
        assertEquals(Arrays.asList("Flagged"), rows());
        // Unchecking the unread option while starred is chosen leaves the starred filter in force.
        menu.check(R.id.filter_option_unread, false);
        assertEquals(Arrays.asList("Flagged"), rows());
    }

    @Test
    public void job14_searchesLocallyBySender() throws Exception {
        createAccount();
        put("bob@example.test", "Lunch", 1);
        put("carol@example.test", "Party", 2);
        start();
        waitRows("Party", "Lunch");
        // The search cell is the list's second child; it is expanded and switched to the sender
        // field before searching.
        View search = list().getChildAt(1);
        click(search.findViewById(R.id.collapse_expand_button));
        click(search.findViewById(R.id.FROM_button));
        EditText field = search.findViewById(R.id.search_field);
        field.setText("carol");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Party"), rows());
        // A sender that matches nothing empties the list and shows the no-results placeholder
        // text.
        field.setText("nobody");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList(), rows());
        TextView placeholder = view(R.id.empty_folder_placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(main.getString(R.string.no_search_results_placeholder), placeholder.getText().toString());
    }

    @Test
    public void job15_opensMessageThreadOrDraft() throws Exception {
        createAccount(Kind.DRAFT);
        put("bob@example.test", "Lunch", 1);
        put("bob@example.test", "Re: Lunch", 2);
        MimeMessage memoMail = GreenMailUtil.createTextEmail(EMAIL, "carol@example.test", "Memo", "", greenMail.getSmtp().getServerSetup());
        memoMail.setContent("<p>Memo <b>text</b></p>", "text/html; charset=utf-8");
        append("INBOX", memoMail, 3);
        put("DRAFT", EMAIL, "Unfinished", 4);
        start();
        // "Lunch" and "Re: Lunch" share a single row titled by the newer one, so only two rows
        // show.
        waitRows("Memo", "Re: Lunch");
        long memo = stored("Memo").getId();
        // The content must be loaded before the tap, so opening can be checked to mark the message
        // read and record its HTML type.
        waitFor(() -> messages().isContentLoaded(memo));
        assertFalse(messages().find(memo).isRead());
        click(row("Memo").findViewById(R.id.front));
        assertEquals(memo, nextActivity(MailDetailsActivity.class).getLongExtra("MESSAGE_ID", -1));
        assertTrue(messages().find(memo).isRead());
        assertEquals(MimeType.TEXT_HTML, messages().find(memo).getMimeType());
        click(row("Re: Lunch").findViewById(R.id.front));
        // A row holding a thread opens the thread screen with the thread id rather than the
        // message details screen.
        assertEquals(stored("Re: Lunch").getMailThread().getId(), nextActivity(MailThreadActivity.class).getLongExtra("THREAD ID", -1));
        openFolder("DRAFT");
        waitRows("Unfinished");
        // In the DRAFT folder a tap opens the compose screen in edit mode for that message.
        click(row("Unfinished").findViewById(R.id.front));
        Intent edit = nextActivity(ComposeMailActivity.class);
        assertTrue(edit.getBooleanExtra("isEdit", false));
        assertEquals(stored("Unfinished").getId(), edit.getLongExtra("originalMessageId", -1));
    }

    @Test
    public void job16_swipeRowActions() throws Exception {
        createAccount();
        put("bob@example.test", "Keep", 1);
        put("bob@example.test", "Memo", 2);
        start();
        waitRows("Memo", "Keep");
        long memo = stored("Memo").getId();
        int[] ids = {R.id.reply_button, R.id.reply_all_button, R.id.forward_button};
        OutgoingMailMessage.SendType[] types = {OutgoingMailMessage.SendType.REPLY,
                OutgoingMailMessage.SendType.REPLY_TO_ALL, OutgoingMailMessage.SendType.FORWARD};
        for (int i = 0; i < ids.length; i++) {
            // Each action closes the row, so it is swiped again each time; the send type travels
            // as the enum's ordinal.
            click(swipe("Memo").findViewById(ids[i]));
            Intent compose = nextActivity(ComposeMailActivity.class);
            assertEquals(types[i].ordinal(), compose.getIntExtra("sendType", -1));
            assertEquals(memo, compose.getLongExtra("originalMessageId", -1));
        }
        click(swipe("Memo").findViewById(R.id.starred_button));
        assertTrue(messages().find(memo).isStarred());
        // The star is stored locally at once and then reaches the server as the FLAGGED flag.
        waitFor(() -> greenMail.getManagers().getImapHostManager().getAllMessages().stream()
                .anyMatch(m -> m.isSet(Flags.Flag.FLAGGED)));
        click(swipe("Memo").findViewById(R.id.delete_button));
        confirmDialog();
        // After confirming, the row and the stored message are gone at once, and the server drops
        // to one message later.
        assertEquals(Arrays.asList("Keep"), rows());
        assertNull(messages().find(memo));
        waitFor(() -> greenMail.getManagers().getImapHostManager().getAllMessages().size() == 1);
    }

    @Test
    public void job17_multiSelectArchiveMarkReadDelete() throws Exception {
        createAccount(Kind.TRASH);
        put("TRASH", "bob@example.test", "One", 1);
        put("TRASH", "bob@example.test", "Two", 2);
        start();
        openFolder("TRASH");
        waitRows("Two", "One");
        // Messages in TRASH are not grouped into threads.
        assertNull(stored("One").getMailThread());
        View toolbar = view(R.id.bulk_edit_toolbar);
        click(row("One").findViewById(R.id.message_checkbox));
        // Checking a row opens the bulk toolbar by giving it a height; archiving here only shows
        // the Gmail-only toast and collapses the toolbar to 0.
        assertTrue(toolbar.getLayoutParams().height > 0);
        click(R.id.archive_selected_button);
        assertEquals(main.getString(R.string.supported_only_by_gmail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, toolbar.getLayoutParams().height);
        // Checking the row again reopens the toolbar, so select-all then marks both messages read.
        click(row("One").findViewById(R.id.message_checkbox));
        click(R.id.select_all_button);
        click(R.id.mark_selected_read_button);
        assertTrue(messages().find(stored("One").getId()).isRead() && messages().find(stored("Two").getId()).isRead());
        click(row("Two").findViewById(R.id.message_checkbox));
        click(R.id.select_all_button);
        click(R.id.delete_selected_button);
        confirmDialog();
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void job17_threadKeepsOneRowForNewReplyAndAfterDeletingNewest() throws Exception {
        createAccount();
        put("bob@example.test", "Lunch", 1);
        put("bob@example.test", "Re: Lunch", 2);
        start();
        waitRows("Re: Lunch");
        // The new reply from minute 3 joins the existing thread, so a pull still shows a single
        // row.
        put("carol@example.test", "Re: Lunch", 3);
        pull(true);
        waitFor(() -> !swipeList().isRefreshing());
        assertEquals(Arrays.asList("Re: Lunch"), rows());
        click(row("Re: Lunch").findViewById(R.id.message_checkbox));
        click(R.id.delete_selected_button);
        confirmDialog();
        assertEquals(Arrays.asList("Re: Lunch"), rows());
        // Deleting the selected row removes only the thread's newest message, leaving the row at
        // the minute 2 time, BASE + 120000.
        assertEquals(BASE + 120000L, stored("Re: Lunch").getTimestamp().getTime());
    }

    @Test
    public void job17_newMailGettingIdsOfDeletedRowsShowsItsOwnTitles() throws Exception {
        createAccount();
        put("bob@example.test", "One", 1);
        put("bob@example.test", "Two", 2);
        put("bob@example.test", "Three", 3);
        start();
        waitRows("Three", "Two", "One");
        click(row("One").findViewById(R.id.message_checkbox));
        click(R.id.select_all_button);
        click(R.id.delete_selected_button);
        confirmDialog();
        // Waits until the server is empty, so the two new messages may be stored under ids the
        // deleted rows used, and must still show their own titles.
        waitFor(() -> box("INBOX").getMessageCount() == 0);
        put("carol@example.test", "Four", 4);
        put("carol@example.test", "Five", 5);
        pull(true);
        waitRows("Five", "Four");
    }

    @Test
    public void job18_outboxIndicatorCountsMessagesToSend() throws Exception {
        MailAccount account = createAccount();
        for (String subject : new String[] {"Pending 1", "Pending 2"}) {
            // Two outgoing messages are saved into the OUTBOX folder before the screen starts,
            // giving the count the indicator must show.
            OutgoingMailMessage out = messages().createNewOutgoingMessage(account, -1, OutgoingMailMessage.SendType.SEND_ONLY);
            out.setSubject(subject);
            out.setFolderId(folder(account, Kind.OUTBOX).getId());
            messages().persist(out);
        }
        start();
        assertEquals(View.VISIBLE, view(R.id.sent_messages_toolbar).getVisibility());
        assertEquals("2 messages to send", this.<TextView>view(R.id.sent_messages_textview).getText().toString());
    }
}
