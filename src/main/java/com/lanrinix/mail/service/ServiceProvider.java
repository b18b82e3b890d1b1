/*
 * Builds and holds one shared graph of the mail client's services over a single DaoProvider and
 * TransportProvider, and hands them out through getters. initInstance creates the files manager
 * and transport provider before the constructor wires each service from the DAOs and from services
 * already built. The instance and the last used Context are static, so getInstance returns
 * whatever initInstance last stored. Senders and receivers are not cached: each call builds a
 * fresh one for the given account. open and close go straight to the DAO layer, and the background
 * service calls go to BackgroundServicesManager.
 */
package com.lanrinix.mail.service;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrinix.mail.db.DaoProvider;
import com.lanrinix.mail.db.MailClientDbHelper;
import com.lanrinix.mail.service.background.BackgroundServicesManager;
import com.lanrinix.mail.service.detector.MailAccountSettingsChecker;
import com.lanrinix.mail.service.receiver.MailReceiver;
import com.lanrinix.mail.service.sender.MailSender;
import com.lanrinix.mail.transport.TransportProvider;
import com.lanrinix.mail.transport.sender.SenderTransport;

public class ServiceProvider {

    private final Resources resources;
    private final MailClientFilesManager filesManager;

    /**
     * Static so that __getInstance can rebuild the instance without a caller-supplied Context; it
     * holds the Context passed to the most recent constructor call.
     */
    private static Context context;

    private final TransportProvider transportProvider;

    private final DaoProvider daoProvider;

    private final BackgroundServicesManager backgroundServicesManager;
    private final MailFoldersService mailFoldersService;
    private final MailContactsService mailContactsService;
    private final MailAccountsService mailAccountsService;
    private final CompositeMailFoldersService compositeMailFoldersService;
    private final CompositeMailAccountsService compositeMailAccountsService;
    private final MailThreadsService mailThreadsService;
    private final BackgroundTasksService backgroundTasksService;
    private final MailAttachmentService mailAttachmentService;
    private final MailMessagesService mailMessagesService;
    private final CompositeMailMessagesService compositeMailMessagesService;
    private final BitmapCacheService bitmapCacheService;

    /**
     * Set only by initInstance; createInstance builds an object without storing it here.
     */
    private static ServiceProvider instance;

    private ServiceProvider(Context context, SQLiteOpenHelper dbHelper, TransportProvider transportProvider, MailClientFilesManager filesManager) {

        ServiceProvider.context = context;

        this.resources = context.getResources();

        this.filesManager = filesManager;
        this.transportProvider = transportProvider;
        this.daoProvider = new DaoProvider(dbHelper, context);
        backgroundServicesManager = new BackgroundServicesManager(context);

        // Folders and contacts are built first because the account, thread and message services
        // below take them as arguments; Java rejects reading these final fields before they are
        // assigned, so the statement order here must follow the dependencies.
        mailFoldersService = new MailFoldersService(daoProvider.getFoldersDao(),
                daoProvider.getMessagesDao(), this.transportProvider);
        mailContactsService = new MailContactsService(daoProvider.getContactsDao(),
                daoProvider.getDeviceContactsDao());
        // Each account service gets its own MailAccountSettingsChecker, both built from the same
        // transport provider and context.
        mailAccountsService = new MailAccountsService(resources,
                daoProvider.getMailAccountDao(), daoProvider.getAccountAttributesDao(),
                mailFoldersService, mailContactsService,
                new MailAccountSettingsChecker(this.transportProvider, context));
        // Takes mailAccountsService, so it must come after it.
        compositeMailFoldersService = new CompositeMailFoldersService(mailAccountsService,
                daoProvider.getFoldersDao(), daoProvider.getMessagesDao(), this.transportProvider);
        compositeMailAccountsService = new CompositeMailAccountsService(
                daoProvider.getMailAccountDao(), daoProvider.getAccountAttributesDao(), mailFoldersService,
                mailContactsService, resources, new MailAccountSettingsChecker(
                    this.transportProvider, context));
        mailThreadsService = new MailThreadsService(daoProvider.getThreadsDao(),
                mailFoldersService);
        backgroundTasksService = new BackgroundTasksService(daoProvider.getBackgroundTasksDao());
        mailAttachmentService = new MailAttachmentService(daoProvider.getAttachmentDao(),
                this.filesManager);
        mailMessagesService = new MailMessagesService(daoProvider.getMessagesDao(),
                daoProvider.getHeadersDao(), daoProvider.getReferencesDao(), mailAccountsService,
                mailContactsService, mailThreadsService, mailFoldersService, backgroundTasksService,
                mailAttachmentService, this.transportProvider, this.filesManager,
                backgroundServicesManager, context.getResources());
        // Same collaborators as mailMessagesService, except that folders come from the composite
        // folder service instead of the per-account one.
        compositeMailMessagesService = new CompositeMailMessagesService(
                daoProvider.getMessagesDao(), daoProvider.getHeadersDao(),
                daoProvider.getReferencesDao(), mailAccountsService, mailContactsService,
                mailThreadsService, compositeMailFoldersService, backgroundTasksService,
                mailAttachmentService, this.transportProvider, this.filesManager,
                backgroundServicesManager, context.getResources());
        bitmapCacheService = new BitmapCacheService(context.getResources());
    }

    // lazily creates the instance from the last known context, ignoring failures
    public static ServiceProvider __getInstance() {
        // If initInstance throws, the exception is dropped and instance keeps its earlier value,
        // so the caller may get null; when instance is already set, the stored context is not used
        // at all.
        try {
            if (instance == null) {
                initInstance(context);
            }
        } catch (Exception e) {
        }
        return instance;
    }

    /**
     * Returns null until initInstance has run; unlike __getInstance it never creates anything.
     */
    public static ServiceProvider getInstance() {
        return instance;
    }

    /**
     * Closing and reopening reach only the DAO provider; the service objects stay alive and keep
     * the DAO references they were given in the constructor.
     */
    public void close() {
        daoProvider.close();
    }

    public void open() {
        daoProvider.open();
    }

    public CompositeMailAccountsService getCompositeMailAccountsService() {
        return compositeMailAccountsService;
    }

    public MailAccountsService getMailAccountsService() {
        return mailAccountsService;
    }

    public MailAttachmentService getMailAttachmentService() {
        return mailAttachmentService;
    }

    public CompositeMailFoldersService getCompositeMailFoldersService() {
        return compositeMailFoldersService;
    }


    public MailFoldersService getMailFoldersService() {
        return mailFoldersService;
    }

    public MailThreadsService getMailThreadsService() {
        return mailThreadsService;
    }

    public CompositeMailMessagesService getCompositeMailMessagesService() {
        return compositeMailMessagesService;
    }

    public MailMessagesService getMailMessagesService() {
        return mailMessagesService;
    }

    public MailContactsService getMailContactsService() {
        return mailContactsService;
    }

    /**
     * Looks up the account's stored attributes, lets the transport provider choose a sender
     * transport for them, and wraps it in a new MailSender on each call.
     */
    public MailSender getMailSender(long mailAccountId) {
        SenderTransport senderTransport = transportProvider.getSenderTransport(mailAccountsService.getAttributes(mailAccountId));
        return new MailSender(senderTransport, mailMessagesService, resources);
    }

    /**
     * Same pattern as getMailSender with a receiver transport; the returned MailReceiver is not
     * cached.
     */
    public MailReceiver getMailReceiver(long mailAccountId) {
        return new MailReceiver(transportProvider.getReceiverTransport(getMailAccountsService().getAttributes(mailAccountId)), mailMessagesService);
    }

    public BitmapCacheService getBitmapCacheService() {
        return bitmapCacheService;
    }

    public MailClientFilesManager getFilesManager() {
        return filesManager;
    }

    /**
     * Starting before binding makes it a started service as well, so under Android's service rules
     * it keeps running after unbindBackgroundServices drops the binding.
     */
    public void bindToBackgroundServices() {
        backgroundServicesManager.startServices();
        backgroundServicesManager.bindToServices();
    }

    public void unbindBackgroundServices() {
        backgroundServicesManager.unbindServices();
    }

    public BackgroundTasksService getBackgroundTasksService() {
        return backgroundTasksService;
    }

    public BackgroundServicesManager getBackgroundServicesManager() {
        return backgroundServicesManager;
    }

    /**
     * The files manager is shared: the transport provider and the service graph receive the same
     * object. Calling this again replaces any earlier instance.
     */
    public static void initInstance(Context context) {
        MailClientFilesManager filesManager = new MailClientFilesManager(context);
        TransportProvider transportProvider = new TransportProvider(filesManager);
        instance = createInstance(context, transportProvider, filesManager);
    }

    /**
     * Lets callers supply their own transport provider and files manager; the database helper is
     * always a new MailClientDbHelper on the given context.
     */
    public static ServiceProvider createInstance(Context context,
                                                 TransportProvider transportProvider,
                                                 MailClientFilesManager filesManager)
    {
        return new ServiceProvider(context, new MailClientDbHelper(context),
                transportProvider, filesManager);
    }
}
