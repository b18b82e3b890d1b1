package com.lanrinix.mail.service;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanrinix.mail.db.dao.MailAccountAttributesDAO;
import com.lanrinix.mail.db.dao.MailAccountsDAO;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailContact;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.MailFolder.Kind;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.model.helper.MailAccountBuilder;
import com.lanrinix.mail.service.detector.MailAccountSettingsChecker;
import com.lanrinix.mail.service.detector.MailServerSettingsType;
import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.DependentsPersistException;
import com.lanrinix.mail.service.exception.MailEntityNotFoundException;
import com.lanrinix.mail.service.exception.TransportException;
import com.lanrinix.mail.service.exception.UnableToDetectSettingsExcetion;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service for mail accounts, their attribute (option) rows and their folders. An account's contact
 * is shared with the contacts service by email address.
 */
public class MailAccountsService extends AbstractEntityService<MailAccount> {
    private static final String TAG = MailAccountsService.class.getSimpleName();

    private static final String ERR_MISSING_FIELD_VALUE = "Account cannot be persisted. \"{0}\" field value is mandatory and is null in given object.";
    private final Resources resources;
    private final MailFoldersService foldersService;
    private final MailAccountAttributesDAO attributesDao;
    private final MailAccountSettingsChecker settingsChecker;
    private final MailContactsService contactsService;

    public MailAccountsService(Resources resources, MailAccountsDAO abstractEntityDAO,
            MailAccountAttributesDAO attributesDao, MailFoldersService foldersService,
            MailContactsService contactsService, MailAccountSettingsChecker settingsChecker) {
        super(abstractEntityDAO);
        this.resources = resources;
        this.attributesDao = attributesDao;
        this.foldersService = foldersService;
        this.settingsChecker = settingsChecker;
        this.contactsService = contactsService;
    }

    /**
     * Linear scan over all accounts, using an exact, case-sensitive String.equals match. Returns
     * the first match, or null when none matches. Relies on every stored account having a contact,
     * which checkFields requires.
     */
    public MailAccount findByEmail(String email) {
        Collection<MailAccount> accounts = this.findAll();

        for (MailAccount account : accounts) {
            if (account.getContact().getEmailAddress().equals(email)) {
                return account;
            }
        }

        return null;
    }

    @Override
    protected void checkFields(MailAccount mailAccount) throws IllegalArgumentException {
        String missingAttribute = null;

        // The contact is the only mandatory field; the error message names it "accountContact".
        if (mailAccount.getContact() == null) {
            missingAttribute = "accountContact";
        }

        if (missingAttribute != null) {
            throw new IllegalArgumentException(MessageFormat.format(ERR_MISSING_FIELD_VALUE,
                    missingAttribute));
        }
    }

    /**
     * Every option must yield exactly one stored row. For example, 5 options with 4 inserted
     * throws with (5, 4) before setTransactionSuccessful, so this transaction ends without being
     * marked successful.
     */
    private void persistAttributes(long accountId, Options attributes)
            throws DependentsPersistException {
        SQLiteDatabase db = startTransaction();
        try {
            int insertedAttributes = attributesDao.persistAttributes(accountId, attributes);
            if (insertedAttributes != attributes.size()) {
                throw new DependentsPersistException("AccountAttributes", attributes.size(),
                        insertedAttributes);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The <i>application specific</i> method to create a <i>new</i> {@linkplain MailAccount} using
     * given attributes such as:
     * <ul>
     * <li><b>Account name</b></li>
     * <li><b>Email</b> address associated with this account</li>
     * <li><b>Account attributes (options)</b> such as: POP and SMTP servers details, user ids,
     * passwords and etc.</li>
     * </ul>
     * <p>
     * The account is built by {@linkplain MailAccountBuilder} and then stored by
     * {@link #saveAccount(MailAccount, Options)}.<br>
     * If given account attributes is null, the attributes are <b>not persisted</b>.<br>
     * The first created account on the device becomes the <b>default</b> account.
     *
     * @param accountName
     *            The name to be set to new created account
     * @param accountEmail
     *            The email address associated with new account
     * @param attributes
     *            The account attributes (options) - may be null
     * @throws DependentsPersistException
     *             If some of given attributes (options) or the account folders cannot be
     *             persisted.
     * @throws TransportException
     *             If cannot retrieve a default mail account folder structure from user's account
     *             due to failed connection
     * @throws AuthenticationException
     *             If given account credentials are not valid
     */
    public final void createAccount(String accountName, String accountEmail, Options attributes)
            throws DependentsPersistException, TransportException, AuthenticationException {

        MailAccountBuilder accountBuilder = new MailAccountBuilder(resources, findAll());
        MailAccount newAccount = accountBuilder.setName(accountName).setEmail(accountEmail)
                .create();
        saveAccount(newAccount, attributes);
    }

    /**
     * The <i>application specific</i> method to save a {@linkplain MailAccount} together with
     * its attributes (options) such as POP and SMTP servers details, user ids, passwords and etc.
     * <p>
     * If given account attributes is null, the attributes are <b>not persisted</b>.<br>
     * When saving a new account, its folders are fetched from the server and persisted, and an
     * outbox folder is added.<br>
     * The first saved account on the device becomes the <b>default</b> account.
     *
     * @param account
     *            The account object to be persisted
     * @param attributes
     *            The attributes to be persisted along with the account
     * @throws DependentsPersistException
     *             If some of given attributes (options) or the account folders cannot be
     *             persisted.
     * @throws TransportException
     *             If cannot retrieve a default mail account folder structure from user's account
     *             because of a failed connection
     * @throws AuthenticationException
     *             If given account credentials are not valid
     */
    public final void saveAccount(MailAccount account, Options attributes)
            throws DependentsPersistException, TransportException, AuthenticationException {

        // Account, attributes and folders are written in one transaction. Any exception below,
        // including network or authentication failures while fetching folders, skips
        // setTransactionSuccessful.
        SQLiteDatabase db = startTransaction();
        try {
            // Evaluated before persist, so it reflects the state before this save.
            boolean toCreateNewAccount = this.isNew(account);
            // Only a new account saved while no accounts exist becomes default. An already stored
            // account keeps its flag.
            if (toCreateNewAccount) {
                account.setDefault(this.findAll().size() == 0);
            }
            MailAccount persistedAccount = persist(account);

            if (attributes != null) {
                // Uses the account's id after persist. When attributes are null, nothing is
                // written for them.
                persistAttributes(account.getId(), attributes);
            }

            if (toCreateNewAccount) {
                // Folders are fetched from the server only for a new account, inside the open
                // transaction.
                Collection<MailFolder> folders = fetchAccountFolders(persistedAccount, attributes);

                if (folders != null) {
                    int insertedFolders = foldersService.persistFolders(persistedAccount.getId(),
                            folders);

                    // Each folder must produce one row; a shortfall throws with expected and
                    // actual counts.
                    if (insertedFolders != folders.size()) {
                        throw new DependentsPersistException("mailFolders",
                                folders.size(), insertedFolders);
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    protected MailAccount performPersistTransaction(MailAccount account)
            throws MailEntityNotFoundException {
        // Reuses a stored contact with the same address, overwriting its personal name with the
        // account's, so one address maps to one contact. The contact is persisted before the
        // account that refers to it.
        MailContact existingContact = contactsService.findByEmail(account.getContact()
                .getEmailAddress());
        if (existingContact != null) {
            existingContact.setPersonal(account.getContact().getPersonal());
            account.setContact(existingContact);
        }
        contactsService.persist(account.getContact());
        return super.performPersistTransaction(account);
    }

    private Collection<MailFolder> fetchAccountFolders(MailAccount account, Options attributes)
            throws AuthenticationException, TransportException {

        Map<Kind, MailFolder> newFolders = new HashMap<Kind, MailFolder>(); // By
                                                                            // kind
        for (MailFolder folder : foldersService.fetchAccountFolders(attributes)) {
            Kind kind = folder.getKind();

            // Only the first folder the server returns for a kind is kept; later folders of the
            // same kind are dropped.
            if (newFolders.get(kind) == null) { // keep only the first folder
                                                // of each kind
                newFolders.put(folder.getKind(), folder);
            }
        }

        // Process the folders to prepare them into desired order:
        Kind[] accountFoldersOrder = Kind.getAccountFoldersOrder();
        // The result follows Kind.getAccountFoldersOrder. Kinds absent from the server are logged
        // and skipped. Server folders whose kind is not in that order are not included.
        List<MailFolder> sortedFolders = new ArrayList<MailFolder>(accountFoldersOrder.length);
        for (Kind folderKind : accountFoldersOrder) {
            MailFolder folder = newFolders.get(folderKind);
            if (folder != null) {
                sortedFolders.add(folder);
            } else {
                Log.w(TAG, MessageFormat.format(
                        "Unable to detect folder of {0} for account {1}. Will not implicitly create one.",
                        folderKind.name(), account.getContact().getEmailAddress()));
            }
        }

        // ... the outgoing outbox mail folder is implicitly created:
        MailFolder folder = new MailFolder();
        // The outbox is always created locally and appended last, named after the enum constant.
        folder.setKind(Kind.OUTBOX);
        folder.setName(Kind.OUTBOX.name());
        folder.setAccountId(account.getId());
        sortedFolders.add(folder);

        return sortedFolders;
    }

    /**
     * Detects account settings based on the given email address and password.<br>
     * If detection fails for some features, the '<i>proposed</i>' options are available from the
     * thrown exception.
     *
     * @return the detected account attributes (such as INCOMING and OUTGOING servers details and
     *         etc.).
     * @throws UnableToDetectSettingsExcetion
     *             if some of account options is not detected. A '<i>proposed</i>' options are
     *             available from this exception.
     * @see #settingsChecker
     */
    public final Options detectAccountSettings(String email, String password)
            throws UnableToDetectSettingsExcetion {

        Options autoDetectedSettings = new Options();

        boolean isDetectionSuccessfull = true;
        try {
            // Receive settings are merged first, then send settings. With putAll, a key present in
            // both ends up with the send value. The second detection runs even if the first
            // failed, so the exception carries proposals for both directions.
            autoDetectedSettings.putAll(settingsChecker.detectMailReceiveSettings(email, password));
        } catch (UnableToDetectSettingsExcetion ins) {
            isDetectionSuccessfull = false;
            autoDetectedSettings.putAll(ins.getProposedSettings());
        }

        try {
            autoDetectedSettings.putAll(settingsChecker.detectMailSendSettings(email, password));
        } catch (UnableToDetectSettingsExcetion outs) {
            isDetectionSuccessfull = false;
            autoDetectedSettings.putAll(outs.getProposedSettings());
        }

        if (!isDetectionSuccessfull) {
            // The thrown options hold the detected values merged with the proposed ones.
            throw new UnableToDetectSettingsExcetion(autoDetectedSettings);
        }

        return autoDetectedSettings;
    }

    /**
     * Validates given account attributes for receiving (INCOMING) and sending (OUTGOING) mails.
     *
     * @throws AuthenticationException
     *             If given account credentials (force part of <b>attributes</b>) is invalid
     * @throws TransportException
     *             If cannot establish an connection to account server(s). Force fields part these
     *             attributes such as <b>connector type (SSL)</b> and <b>proper port</b> must be
     *             correct.
     */
    public void verifyAccountAttributes(Options attributes) throws AuthenticationException,
            TransportException {
        // INCOMING is checked first; if it throws, OUTGOING is never checked.
        settingsChecker.verifySettings(attributes, MailServerSettingsType.INCOMING);
        settingsChecker.verifySettings(attributes, MailServerSettingsType.OUTGOING);
    }

    public void clearAttributes(long accountId) {

        SQLiteDatabase db = startTransaction();
        try {
            // Removes every attribute of the account in one transaction.
            attributesDao.dropAttributes(accountId);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Options getAttributes(long accountId) {
        return new Options(attributesDao.getAttributes(accountId));
    }

    public void setAttribute(long accountId, String key, String value) {
        SQLiteDatabase db = startTransaction();
        try {
            int insertedAttributes = attributesDao.setAttribute(accountId, key, value);
            // Exactly one row must be written for the key; any other count throws.
            if (insertedAttributes != 1) {
                throw new DependentsPersistException("AccountAttributes", 1, insertedAttributes);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean dropAttribute(long accountId, String key) {
        SQLiteDatabase db = startTransaction();
        boolean success;
        try {
            // The transaction is marked successful even when nothing was dropped; the DAO result
            // is returned as is.
            success = attributesDao.dropAttribute(accountId, key);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return success;
    }

    public String getAttribute(long accountId, String key) {
        return attributesDao.getAttribute(accountId, key);
    }

    /**
     * Drops an account by given ID. If it is the default account, another account becomes the
     * default one.
     */
    @Override
    protected int performDropTransaction(long accountId) {

        // The replacement default is persisted before the drop. If no other account exists, no
        // default remains.
        if (getDefaultAccountId() == accountId) {
            MailAccount account = getDao().getNonDefaultAccount();
            if (account != null) {
                account.setDefault(true);
                persist(account);
            }
        }
        return super.performDropTransaction(accountId);
    }

    public long getDefaultAccountId() {
        return getDao().getDefaultAccountId();
    }

    /**
     * Sets the default account by given ID.
     */
    public void setDefaultAccount(long accountId) {
        SQLiteDatabase db = startTransaction();
        try {

            getDao().setDefaultAccountId(accountId);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setDefaultAccount(MailAccount account) {
        setDefaultAccount(account.getId());
    }

    private MailAccountsDAO getDao() {
        // The cast holds because the constructor only accepts a MailAccountsDAO.
        return (MailAccountsDAO) dao;
    }

    protected Resources getResources() {
        return resources;
    }

}
