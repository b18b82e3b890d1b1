/*
 * Runs as an Android service that keeps local mail storage in step with mail servers and sends
 * outgoing messages. Housekeeping passes start from onStartCommand and from a fixed-delay
 * scheduler. Each pass deletes obsolete attachment and temp files, submits stored background
 * tasks, queues receive tasks for the auto-refresh folders of every account, and posts a
 * notification counting new unread inbox messages. Receives, searches, sends and scheduled tasks
 * all go through one single-thread executor backed by a PriorityBlockingQueue, with
 * HIGHEST_PRIORITY for client requests and sends and LOWEST_PRIORITY for periodic syncs. The
 * ServiceProvider singleton is opened in onCreate and closed in onDestroy; a volatile timestamp
 * tells clients when message lists last changed.
 */
package com.lanrinix.mail.service.background.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.LauncherActivity;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailAccountAttributes;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.MailAccountsService;
import com.lanrinix.mail.service.MailClientFilesManager;
import com.lanrinix.mail.service.MailFoldersService;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.MessageFilter;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.service.background.tasks.ScheduledTasksFactory;
import com.lanrinix.mail.service.exception.ConnectivityException;
import com.lanrinix.mail.service.exception.MailEntityNotFoundException;
import com.lanrinix.mail.service.receiver.MailReceiver;
import com.lanrinix.mail.transport.receiver.IgnoreAddToFolderCallback;
import com.lanrinix.mail.transport.receiver.MailMessagesReceiveCallback;
import com.lanrinix.mail.transport.receiver.MailProcessingCallback;
import com.lanrinix.mail.util.NetworkUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BackgroundMailService extends Service {
    static final String TAG = BackgroundMailService.class.getSimpleName();
    /**
     * MessageFormat pattern; getFolder fills {0} with the folder id that had no match.
     */
    private static final String ERR_FOLDER_NOT_FOUND = "Unable to retrieve mails for folder with id = {0}. Cannot find such folder";
    /**
     * Used as both core and maximum pool size, so server tasks run one at a time on a single
     * worker thread.
     */
    private static final int THREAD_POOL_SIZE = 1;
    /**
     * Passed as the default to getNumberOfMessagesToShow, which supplies the fetch limit for each
     * receive.
     */
    private static final int FETCH_LIMIT = 25;
    /**
     * Static and not final because onCreate overwrites it from settings; the value is in minutes
     * and also drives whether the scheduler runs at all.
     */
    private static int RECEIVE_MAIL_PERIOD_MINS = 10;
    /**
     * Order in which each account's folders are submitted for sync; only the INBOX entry gets an
     * unread-counting callback.
     */
    private static final MailFolder.Kind[] AUTO_REFRESH_KINDS = {MailFolder.Kind.INBOX, MailFolder.Kind.SENT,
            MailFolder.Kind.DRAFT, MailFolder.Kind.TRASH, MailFolder.Kind.STARRED};
    private final ScheduledTasksFactory scheduledTasksFactory;
    private NotificationManager notificationManager;
    private PrioritizedThreadPoolExecutor tasksExecutorService;
    private Messenger messenger;
    /**
     * Volatile because it is written from the executor thread after a receive and from the
     * constructor, while clients read it from other threads.
     */
    private volatile long lastUpdateTimestamp;
    private ScheduledExecutorService mailUpdateExecutor;
    /**
     * Holds the player from the latest playSound call; each call replaces it, and the completion
     * listener releases the finished player.
     */
    private MediaPlayer mediaPlayer;

    public BackgroundMailService() {
        // The factory gets this service and later builds the stored background tasks that
        // processScheduledTasks submits.
        scheduledTasksFactory = new ScheduledTasksFactory(this);
        // Seeds the timestamp with the construction time, so getLastUpdateTimestamp returns a real
        // time before any sync finishes.
        notifyMessageListUpdated();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        // ServiceProvider must be initialised and opened here before any other method calls
        // getInstance; onDestroy closes it again.
        ServiceProvider.initInstance(this);
        ServiceProvider serviceProvider = ServiceProvider.getInstance();
        serviceProvider.open();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        messenger = new Messenger(new MailReceiveIncomingMessagesHandler(this));
        // Keep-alive is 0 and the PriorityBlockingQueue is unbounded, so extra tasks wait in the
        // queue instead of getting more threads.
        tasksExecutorService = new PrioritizedThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 0L,
                TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
        final ApplicationSettings settings = new ApplicationSettings(getApplicationContext());

        // Read once per service creation, so a changed mail period takes effect only when the
        // service is created again.
        RECEIVE_MAIL_PERIOD_MINS = settings.getMailPeriod();
        mailUpdateExecutor = Executors.newScheduledThreadPool(1);
        // doHouseKeeping only starts a thread and returns, so the fixed delay runs from that start
        // and not from the end of the work. A pass longer than the period can overlap the next
        // one. A period of 0 ("Manual") schedules nothing.
        if (RECEIVE_MAIL_PERIOD_MINS > 0) {
            mailUpdateExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    doHouseKeeping();
                }
            }, RECEIVE_MAIL_PERIOD_MINS, RECEIVE_MAIL_PERIOD_MINS, TimeUnit.MINUTES);
        }
    }

    /**
     * Returns at once; every call starts a new thread, so a pass from onStartCommand and one from
     * the scheduler can run concurrently.
     */
    void doHouseKeeping() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The inner finally makes the mail receive run even when cleanup throws; the
                    // outer catch then logs any Throwable from either step so the thread ends
                    // quietly.
                    try {
                        deleteObsoleteFiles();
                    } finally {
                        receiveAllMailBoxes();
                    }
                } catch (Throwable thr) {
                    Log.e(TAG, "Problem on deleting obsolete files", thr);
                }
            }
        }).start();
    }

    /**
     * Collects obsolete attachments and temp files into a HashSet, so a file reported by both
     * sources is deleted and counted once.
     */
    void deleteObsoleteFiles() {
        final String tag = TAG + "-Cleanup";
        Log.i(tag, "Starting cache clean up...");
        final ServiceProvider serviceProvider = ServiceProvider.getInstance();
        final MailClientFilesManager filesManager = serviceProvider.getFilesManager();
        final Set<File> filesToRemove = new HashSet<File>();
        final Collection<File> obsoleteAttachments = serviceProvider.getMailAttachmentService()
                .getObsoleteAttachmentFiles();
        Log.d(tag, MessageFormat.format("Detected {0} obsolete attachment files", obsoleteAttachments.size()));
        filesToRemove.addAll(obsoleteAttachments);

        final File[] tempFiles = filesManager.getTempFiles();
        Log.d(tag, MessageFormat.format("Detected {0} temp files", tempFiles.length));
        filesToRemove.addAll(Arrays.asList(tempFiles));
        Log.i(tag, "Start dropping files");
        long summarySize = 0;
        long numDeletedFiles = 0;
        for (final File file : filesToRemove) {
            // Length is read before deleting because a deleted file reports a length of 0.
            final long fileSize = file.length();
            // Failed deletes are skipped without logging or counting. Example: files of 100, 200
            // and 300 bytes with the middle delete failing log 2 files and 400 bytes freed.
            if (file.delete()) {
                Log.d(tag, MessageFormat.format("File {0} deleted", file.getAbsolutePath()));
                summarySize += fileSize;
                ++numDeletedFiles;
            }
        }

        Log.i(tag, MessageFormat.format("Cache clean up finished. Deleted {0} files. {1} bytes freed.",
                numDeletedFiles, summarySize));
    }

    void receiveAllMailBoxes() {
        Log.d(TAG, "Starting scheduled email update");
        // Without a network neither scheduled tasks nor folder receives are submitted, and no
        // notification is shown.
        if (!isNetworkAvailable()) {
            Log.d(TAG, "Aborting scheduled email update as far as there is no network connection at the moment");
        } else {
            // Stored background tasks are submitted before the folder receives.
            processScheduledTasks();

            final ServiceProvider serviceProvider = ServiceProvider.getInstance();
            final MailFoldersService mailFoldersService = serviceProvider.getMailFoldersService();
            final MailAccountsService mailAccountsService = serviceProvider.getMailAccountsService();

            // Ends up holding the future of the last folder submitted; it stays null when no
            // folder was submitted.
            Future<?> recentReceiveResult = null;

            final List<MailAccount> allAccounts = mailAccountsService.findAll();
            final Collection<AutoSyncInboxCallback> inboxesCallbacks = new ArrayList<AutoSyncInboxCallback>(
                    allAccounts.size());
            for (final MailAccount account : allAccounts) {
                final long accountId = account.getId();
                for (final MailFolder.Kind autoRefreshKind : AUTO_REFRESH_KINDS) {
                    try {
                        final MailFolder folder = mailFoldersService.getFolderByKind(autoRefreshKind, accountId);
                        // Folders that are missing or have no storage path are skipped.
                        if (folder != null && folder.getStorageFolderPath() != null) {
                            if (MailFolder.Kind.INBOX == folder.getKind()) {
                                // The inbox callback is kept so that its count of new unread
                                // messages can be summed after the receives.
                                final AutoSyncInboxCallback inboxCallback = new AutoSyncInboxCallback(folder);
                                inboxesCallbacks.add(inboxCallback);
                                recentReceiveResult = receiveMails(folder, inboxCallback);
                            } else {
                                recentReceiveResult = receiveMails(folder);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG,
                                MessageFormat.format(
                                        "Problem while getting mails for folder {0} of {1} account. Skipping...",
                                        autoRefreshKind.name(), account.getContact().getEmailAddress()), e);
                    }
                }
            }

            // When nothing was submitted there is nothing to wait for and no notification is
            // posted.
            if (recentReceiveResult != null) {
                try {
                    // Blocks this housekeeping thread on the last submitted receive; a failure or
                    // interrupt is only logged, and the counts are still summed.
                    recentReceiveResult.get();
                } catch (InterruptedException ie) {
                    Log.e(TAG, "Interrupted waiting of result of getting mail from server.", ie);
                } catch (ExecutionException ee) {
                    Log.e(TAG, "Problem while getting mail from server.", ee);
                }
                // Example: two inbox callbacks reporting 2 and 3 new unread messages give 5, which
                // selects the plural text.
                int newUnreadCount = 0;
                for (AutoSyncInboxCallback autoSyncInboxCallback : inboxesCallbacks) {
                    newUnreadCount += autoSyncInboxCallback.getNewUnreadMessagesCount();
                }
                showUnreadMailNotification(newUnreadCount);
            }
            Log.d(TAG, "Scheduled email update process completed");
        }
    }

    private void showUnreadMailNotification(int unreadCount) {
        // A count of zero or less shows nothing.
        if (unreadCount > 0) {
            final String text;
            // One message uses the fixed singular string; larger counts fill {0} of the plural
            // pattern, e.g. 5 gives that pattern with 5 substituted.
            if (unreadCount == 1) {
                text = getText(R.string.unread_mail_notification).toString();
            } else {
                final String notificationFormat = getText(R.string.unread_mails_notification).toString();
                text = MessageFormat.format(notificationFormat, unreadCount);

            }

            ApplicationSettings settings = new ApplicationSettings(getApplicationContext());
            boolean isSilentMode = settings.shouldBeSilentMode();
            Log.d("jdoe", "isSilent Mode :: " + isSilentMode);
            Log.d("jdoe", "interval :: " + RECEIVE_MAIL_PERIOD_MINS);

            // The header string id is also the notification id, so each new notification replaces
            // the previous one and onDestroy can cancel it by the same id.
            showNotification(R.string.unread_mail_notification_header, text);

        }
    }

    @SuppressLint("NewApi")
    private void showNotification(int captionId, String text) {
        final Notification.Builder builder = new Notification.Builder(getBaseContext());

        ApplicationSettings settings = new ApplicationSettings(getApplicationContext());
        boolean isSilentMode = settings.shouldBeSilentMode();

        // Silent mode drops the custom sound, vibration and lights; the ticker, title and text are
        // still shown.
        if (!isSilentMode) {
            // The sound URI is built from this package name and the raw resource id of the ring.
            builder.setSound(
                    Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.new_mail_ring));
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }
        builder.setTicker(text);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        // Tapping the notification opens LauncherActivity, and setAutoCancel then removes the
        // notification.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, LauncherActivity.class), 0);
        builder.setContentIntent(contentIntent);
        builder.setContentTitle(getText(captionId));
        builder.setContentText(text);
        notificationManager.notify(captionId, builder.build());
    }

    /**
     * Creates a fresh player for each call and starts it without waiting; the listener releases it
     * once playback completes.
     */
    void playSound(int soundId) {
        Log.d("jdoe", "Sound started");
        mediaPlayer = MediaPlayer.create(this, soundId);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Removes the unread-mail notification, using the same id that showNotification posts
        // under.
        notificationManager.cancel(R.string.unread_mail_notification_header);
        ServiceProvider.getInstance().close();
        // shutdownNow interrupts the running task and drops queued ones; the scheduler is stopped
        // the same way so no further passes start.
        tasksExecutorService.shutdownNow();
        mailUpdateExecutor.shutdownNow();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request triggers one housekeeping pass; a failure to launch it is logged and
        // the service still reports START_STICKY so the system restarts it.
        try {
            doHouseKeeping();
        } catch (Exception e) {
            Log.e(TAG, "Problem on doing house keeping", e);
        }
        return Service.START_STICKY;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients talk to the service through this Messenger, whose handler was given this
        // service in onCreate.
        return messenger.getBinder();
    }

    /**
     * Used by periodic sync: stores results through a database callback and fetches the newest
     * messages at lowest priority.
     */
    public Future<?> receiveMails(MailFolder mailFolder) throws MailEntityNotFoundException {
        final ServiceProvider serviceProvider = ServiceProvider.getInstance();
        return receiveMails(mailFolder,
                new MailSyncDbCallback(serviceProvider.getMailMessagesService(), serviceProvider.getMailThreadsService(), mailFolder));
    }

    private Future<?> receiveMails(MailFolder mailFolder, MailSyncDbCallback callback) throws MailEntityNotFoundException {
        // A message id of -1 selects the newest-messages mode in the main overload.
        return receiveMails(mailFolder, -1, callback, MailServerPrioritisedTask.LOWEST_PRIORITY);
    }

    /**
     * Retrieve messages older that certain message and save them to storage.
     *
     * @param folderId        of folder
     * @param messageId       of message before which other messages should be retrieved
     * @param clientCallback  retrieve callback
     * @return messages processing future
     * @throws MailEntityNotFoundException thrown if folder with specified id could not be found
     */
    public Future<?> receiveMails(long folderId, long messageId, MailSyncClientCallback clientCallback) throws MailEntityNotFoundException {
        // getFolder throws MailEntityNotFoundException when no folder has this id, before anything
        // is queued.
        final ServiceProvider serviceProvider = ServiceProvider.getInstance();
        final MailFolder mailFolder = getFolder(folderId);
        // Wraps the client's callback so results are stored and reported back; client requests run
        // at HIGHEST_PRIORITY.
        return receiveMails(mailFolder, messageId,
                new MailSyncClientCallbackAdapter(serviceProvider.getMailMessagesService(), serviceProvider.getMailThreadsService(), mailFolder, clientCallback), MailServerPrioritisedTask.HIGHEST_PRIORITY);
    }

    /**
     * Method for retrieving messages from server. Without a message id the most recent messages
     * are retrieved, otherwise messages older than the message specified.
     *
     * @param mailFolder  {@link com.lanrinix.mail.model.MailFolder} of folder to retrieve messages for.
     * @param messageId   identifier of message.
     * @param callback    callback to pass messages to.
     * @param priority    Priority of this task
     * @return messages receive future
     */
    Future<?> receiveMails(final MailFolder mailFolder, long messageId, MailSyncDbCallback callback, final int priority)
            throws MailEntityNotFoundException {
        final ServiceProvider serviceProvider = ServiceProvider.getInstance();
        // The fetch limit comes from settings, with FETCH_LIMIT as the default.
        final int fetchLimit = new ApplicationSettings(getApplicationContext()).getNumberOfMessagesToShow(FETCH_LIMIT);

        Log.d(TAG, MessageFormat.format("Getting mail messages for folder {0} of account {1}", mailFolder.getName(),
                mailFolder.getAccountId()));

        long useMessageId;
        // Zero or negative ids select newest-messages mode; otherwise the local message id is
        // turned into a server UID via getFirstAvailableUid.
        if (messageId <= 0) {
            useMessageId = -1;
        } else {
            useMessageId = serviceProvider.getMailMessagesService().getFirstAvailableUid(mailFolder.getId(), messageId);
        }

        // Newest mode applies when no positive UID was found, even if a message id was given.
        final boolean isNewer = useMessageId <= 0;

        if (isNewer) {
            Log.d(TAG, MessageFormat.format("Detecting recent messages with fetch limit {0}", fetchLimit));
            // Locally known recent server ids are handed to the callback as existing messages, and
            // the last id in the list becomes the UID the update starts from.
            final List<Long> recentMessagesIds = serviceProvider.getMailMessagesService().getRecentServerIds(
                    mailFolder.getId(), fetchLimit);
            Log.d(TAG, MessageFormat.format("Found {0} messages", recentMessagesIds.size()));
            callback.setExistsingMessages(recentMessagesIds);
            if (recentMessagesIds.size() > 0) {
                useMessageId = recentMessagesIds.get(recentMessagesIds.size() - 1);
            } else {
                // With no stored messages the update starts from -1.
                useMessageId = -1;
            }
            Log.d(TAG, MessageFormat.format("Starting update from server UID = {0}", useMessageId));
        } else {
            Log.d(TAG, MessageFormat.format("Going to retrieve messages before server UID = {0}", useMessageId));
        }
        // Final copy so the anonymous task can capture the chosen UID.
        final long fromUid = useMessageId;
        return tasksExecutorService.submit(new MailReceiverTask(priority, callback, mailFolder) {

            @Override
            public void performTask(MailReceiver mailReceiver) throws Throwable {
                // Network is checked again at run time because the task may have waited in the
                // queue.
                if (!isNetworkAvailable()) {
                    throw new ConnectivityException();
                } else if (isNewer || fromUid > 1) {
                    mailReceiver.receiveMessages(mailFolder, fromUid, fetchLimit, isNewer, (MailMessagesReceiveCallback) getCallback());
                    // The timestamp is updated only after receiveMessages returns normally; an
                    // exception leaves it unchanged.
                    notifyMessageListUpdated();
                }
            }
        });
    }

    /**
     * Shared lookup for receive, search and content loading; it never returns null and throws with
     * the formatted message and the id instead.
     */
    private MailFolder getFolder(long folderId) {
        final MailFolder folder = ServiceProvider.getInstance().getMailFoldersService().find(folderId);
        if (folder == null) {
            throw new MailEntityNotFoundException(MessageFormat.format(ERR_FOLDER_NOT_FOUND, folderId), folderId);
        }
        return folder;
    }

    /**
     * Searches on the server in the filter's folder at HIGHEST_PRIORITY; the returned TaskFuture
     * pairs the executor future with the task itself.
     */
    public Future<?> search(MessageFilter filter,
                            MailSearchClientCallback clientCallback) {
        final long folderId = filter.getFolderId();
        final MailFolder mailFolder = getFolder(folderId);
        final MailSearchDbCallback callback = new MailSearchClientCallbackAdapter(ServiceProvider.getInstance().getMailMessagesService(), folderId, clientCallback);
        Log.d(TAG, MessageFormat.format("Searching messages by filter {0}", filter.toString()));
        MailServerPrioritisedTask serviceTask = new MailReceiverTask(MailServerPrioritisedTask.HIGHEST_PRIORITY, callback, mailFolder) {
            @Override
            public void performTask(MailReceiver mailReceiver) throws Throwable {
                if (!isNetworkAvailable()) {
                    throw new ConnectivityException();
                } else {
                    mailReceiver.search(mailFolder, filter, callback);
                }
            }
        };
        return new TaskFuture<>(tasksExecutorService.submit(serviceTask), serviceTask);
    }

    /**
     * Returns null when there is no network or the factory yields no tasks; otherwise it returns
     * the future of the last task submitted.
     */
    public Future<?> processScheduledTasks() {
        Future f = null;
        if (!isNetworkAvailable()) {
            /* do nothing */
        } else {
            Log.d(TAG, "Starting processing background tasks queue");
            final Collection<MailServerPrioritisedTask> backgroundTasks = scheduledTasksFactory
                    .createTasks(MailServerPrioritisedTask.HIGHEST_PRIORITY);
            Log.d(TAG, MessageFormat.format("{0} tasks are in the queue. Starting processing.", backgroundTasks.size()));
            for (MailServerPrioritisedTask task : backgroundTasks) {
                f = tasksExecutorService.submit(task);
            }
            Log.d(TAG, "Finished processing all tasks");
        }
        return f;
    }

    /* package */boolean isNetworkAvailable() {
        // Checked both when work is scheduled and again inside each task just before it contacts
        // the server.
        return NetworkUtil.isNetworkAvailable(BackgroundMailService.this);
    }

    public Future<?> sendMailMessage(long messageId, long outboxFolderId) {
        final ServiceProvider serviceProvider = ServiceProvider.getInstance();
        // Default send path: the database callback gets the messages and background-tasks services
        // together with the message and outbox ids.
        return sendMailMessage(messageId, outboxFolderId, new MailSendDbCallback(serviceProvider.getMailMessagesService(),
                serviceProvider.getBackgroundTasksService(), messageId, outboxFolderId));
    }

    public Future<?> sendMailMessage(long messageId, long outboxFolderId, MailSendClientCallback clientCallback) {
        final ServiceProvider serviceProvider = ServiceProvider.getInstance();
        // Same as the default path, but results are also passed to the client callback.
        return sendMailMessage(messageId, outboxFolderId, new MailSendClientCallbackAdapter(
                serviceProvider.getMailMessagesService(), serviceProvider.getBackgroundTasksService(),
                messageId, outboxFolderId, clientCallback));
    }

    public Future<?> sendMailMessage(long messageId, long outboxFolderId, MailSendDbCallback callback) {
        Log.i(TAG, MessageFormat.format("Attempting to send message with id = {0}", messageId));
        // The sent sound plays on the caller's thread before the task is queued, so it sounds
        // whatever the outcome of the send.
        playSound(R.raw.mail_sent_ring);
        return tasksExecutorService.submit(new SendMailTask(MailServerPrioritisedTask.HIGHEST_PRIORITY, outboxFolderId, messageId, callback));
    }

    public long getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    /* package */void notifyMessageListUpdated() {
        // Called from the constructor and after each successful receive; clients compare the value
        // to detect list changes.
        lastUpdateTimestamp = System.currentTimeMillis();
    }

    /**
     * Already loaded content is reported synchronously on the caller's thread; otherwise loading
     * runs on a new thread outside the priority executor. In both cases the method returns null.
     */
    public Future<?> loadContent(final long messageId, final MailSyncClientCallback clientCallback) {
        final ServiceProvider serviceProvider = ServiceProvider.getInstance();
        final MailMessagesService messagesService = serviceProvider.getMailMessagesService();
        if (messagesService.isContentLoaded(messageId)) {
            clientCallback.onMessageDataReady(messageId);
            clientCallback.messagesProcessingSucceded();
        } else {
            final MailBoxMessage message = messagesService.find(messageId);
            // The message's folder must exist, or getFolder throws on the caller's thread before
            // any loading starts.
            final MailFolder mailFolder = getFolder(message.getFolderId());
            final MailSyncDbCallback callback = new MailSyncClientCallbackAdapter(messagesService,
                    serviceProvider.getMailThreadsService(),
                    mailFolder, clientCallback);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Rechecked on the worker thread because another load may have finished in
                        // the meantime, in which case the data is reported as ready without
                        // contacting the server.
                        if (!messagesService.isContentLoaded(messageId)) {
                            final MailReceiver receiver = serviceProvider.getMailReceiver(mailFolder.getAccountId());
                            receiver.loadMessageContent(mailFolder, message, callback);
                        } else {
                            clientCallback.onMessageDataReady(messageId);
                        }
                        // Success is reported after either branch; any exception from the receiver
                        // or the callbacks goes to messagesProcessingFailed instead.
                        clientCallback.messagesProcessingSucceded();
                    } catch (Exception e) {
                        clientCallback.messagesProcessingFailed(e);
                    }
                }
            }).start();
        }
        return null;
    }

    /**
     * Executor task that sends one stored outgoing message and then handles the account's Sent
     * folder according to the account attributes.
     */
    private final class SendMailTask extends MailServerPrioritisedTask {
        private final long outboxFolderId;
        private final long messageId;

        SendMailTask(int priority, long outboxFolderId, long messageId, MailProcessingCallback callback) {
            super(priority, callback);
            this.outboxFolderId = outboxFolderId;
            this.messageId = messageId;
        }

        @Override
        protected void performTask() throws Throwable {
            // A missing network fails the task with ConnectivityException so the callback can
            // record the failure.
            if (!isNetworkAvailable()) {
                throw new ConnectivityException();
            } else {
                final ServiceProvider serviceProvider = ServiceProvider.getInstance();
                final MailMessagesService messagesService = serviceProvider.getMailMessagesService();
                final MailBoxMessage mailMessage = messagesService.find(messageId);

                // A message no longer in storage is logged and ignored, and the task completes
                // normally.
                if (mailMessage != null) {
                    final OutgoingMailMessage outgoingMessage = messagesService.loadOutgoingMessage(mailMessage);

                    // The sending account is taken from the outbox folder, not from the message.
                    final MailFolder outboxFolder = serviceProvider.getMailFoldersService().find(outboxFolderId);
                    final long accountId = outboxFolder.getAccountId();

                    // The sender returns the message's global id, which later finds the server
                    // copy in the Sent folder.
                    final String globalMessageId = serviceProvider.getMailSender(accountId).sendMessage(outgoingMessage,
                            getCallback());
                    final MailFolder sentFolder = serviceProvider.getMailFoldersService().getFolderByKind(
                            MailFolder.Kind.SENT, accountId);
                    // Accounts without a Sent folder skip archiving, copying and the Sent refresh.
                    if (sentFolder != null) {
                        processMessageInSentFolder(sentFolder, outgoingMessage, globalMessageId);
                    }
                } else {
                    Log.i(TAG, MessageFormat.format(
                            "Unable to send message (id={0}) because it is absent in outbox. Ignoring.", messageId));
                }
            }
        }

        /**
         * Both account attributes go through Boolean.valueOf, so a null or any value other than a
         * case-insensitive "true" counts as off. Each step's failure is logged and does not fail
         * the send.
         */
        private void processMessageInSentFolder(MailFolder sentFolder, OutgoingMailMessage sentMessage,
                                                String globalMessageId) {
            final ServiceProvider serviceProvider = ServiceProvider.getInstance();
            final MailAccountsService accountsService = serviceProvider.getMailAccountsService();
            final String sendAndArchiveProperty =
                    accountsService.getAttribute(sentFolder.getAccountId(), MailAccountAttributes.SEND_AND_ARCHIVE);
            if (Boolean.valueOf(sendAndArchiveProperty)) {
                try {
                    // Archiving removes the server copy found by its global id from the Sent
                    // folder.
                    serviceProvider.getMailReceiver(sentFolder.getAccountId()).deleteMessageByGlobalId(
                            globalMessageId,
                            sentFolder);
                } catch (Exception ex) {
                    Log.w(TAG, "Failed to archive sent message.", ex);
                }
            }
            final String copyToSentProperty =
                    accountsService.getAttribute(sentFolder.getAccountId(),
                            MailAccountAttributes.COPY_TO_SENT_ON_SEND);
            if (Boolean.valueOf(copyToSentProperty)) {
                try {
                    // Appends the sent message to the server's Sent folder; the add result is
                    // discarded by the ignoring callback.
                    serviceProvider.getMailReceiver(sentFolder.getAccountId()).addMessagesToFolder(
                            sentFolder,
                            Collections.singleton(sentMessage),
                            new IgnoreAddToFolderCallback());
                } catch (Exception ex) {
                    Log.w(TAG, "Failed to add message to 'Sent' folder.", ex);
                }
            }
            // Queues a lowest-priority refresh of the Sent folder so local storage picks up the
            // archive or copy changes.
            receiveMails(sentFolder);
        }
    }
}
