/*
 * Collects a mail account's incoming and outgoing server settings from a form prefilled with the
 * launching intent's extras, then turns them into a saved account. Pressing accept runs a
 * connectivity check, hides the keyboard and validates the fields, then builds Options from the
 * form and hands them to TransportOptionsVerificationTask. Its callback either reports a failure
 * or starts SaveAccountAsyncTask with Options rebuilt from the same fields. The save callback
 * either reports an error or returns RESULT_OK, and on first launch also opens MainActivity in a
 * cleared task. Both tasks drive the one shared progressDialog through the
 * ProgressDialogController methods implemented here.
 */
package com.lanrinix.mail.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.controller.ProgressDialogController;
import com.lanrinix.mail.asynctask.RefreshContactsTask;
import com.lanrinix.mail.asynctask.SaveAccountAsyncTask;
import com.lanrinix.mail.asynctask.TransportOptionsVerificationTask;
import com.lanrinix.mail.model.MailAccountAttributes;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.model.helper.TransportOptionsBuilder;
import com.lanrinix.mail.view.ThemeDialog;
import com.lanrinix.mail.view.helper.FontHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class AccountCreateAdvancedActivity extends ThemeActivity implements ProgressDialogController, TransportOptionsVerificationTask.TransportOptionsVerificationTaskListener, SaveAccountAsyncTask.SaveAccountAsyncTaskListener {


    /**
     * Intent extra keys read by fillValues; SETTINGS must hold a serializable Map<String,String>
     * keyed by MailAccountAttributes names, and FIRST_LAUNCH decides whether showMainActivity
     * opens MainActivity.
     */
    public static final String EXTRAS_KEY_EMAIL = "EMAIL";
    public static final String EXTRAS_KEY_NAME = "NAME";
    public static final String EXTRAS_KEY_SETTINGS = "SETTINGS";
    public static final String EXTRAS_KEY_IS_FIRST_LAUNCH = "FIRST_LAUNCH";

    public static final int REQUEST_CODE_CREATE_ACCOUNT = 1;

    private static final Pattern rfc2822 = Pattern.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$", Pattern.CASE_INSENSITIVE);

    /**
     * Created once in assignOutlets and reused for every task, so showProgressDialog only swaps
     * its message.
     */
    private ProgressDialog progressDialog;

    private EditText yourNameField;
    private EditText emailField;
    private Button receivingServerTypeButton;
    private Button receivingServerEncryptionButton;
    private EditText hostField;
    private EditText portField;
    private EditText hostLoginField;
    private EditText hostPasswordField;
    private Button sendingServerTypeButton;
    private Button sendingServerEncryptionButton;
    private EditText smtpHostField;
    private EditText smtpPortField;
    private EditText smtpLoginField;
    private EditText smtpPasswordField;
    private Button acceptButton;

    /**
     * Stays false when the activity is started without extras.
     */
    private boolean isFirstLaunch;

    /**
     * Holds the most recent dialog from showToast so onStop can hide it; each showToast call
     * replaces it.
     */
    private ThemeDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_advanced);
        // Views must be looked up before fillValues writes into them, and fillValues runs before
        // configureTextFields so its setText calls fire no watcher and prefilled values keep their
        // italic look.
        assignOutlets();
        fillValues();
        configureTextFields();
    }

    /**
     * Each editable server field gets its own watcher bound to it; the name and email fields get
     * none.
     */
    private void configureTextFields() {
        hostField.addTextChangedListener(new TextChangedListener(hostField));
        portField.addTextChangedListener(new TextChangedListener(portField));
        hostLoginField.addTextChangedListener(new TextChangedListener(hostLoginField));
        hostPasswordField.addTextChangedListener(new TextChangedListener(hostPasswordField));
        smtpHostField.addTextChangedListener(new TextChangedListener(smtpHostField));
        smtpPortField.addTextChangedListener(new TextChangedListener(smtpPortField));
        smtpLoginField.addTextChangedListener(new TextChangedListener(smtpLoginField));
        smtpPasswordField.addTextChangedListener(new TextChangedListener(smtpPasswordField));
    }

    private void assignOutlets() {
        progressDialog = new ProgressDialog(this);
        yourNameField = (EditText) findViewById(R.id.your_name_field);
        emailField = (EditText) findViewById(R.id.email_field);
        receivingServerTypeButton = (Button) findViewById(R.id.receiving_server_type_button);
        receivingServerEncryptionButton = (Button) findViewById(R.id.receiving_server_encryption_button);
        hostField = (EditText) findViewById(R.id.host_field);
        portField = (EditText) findViewById(R.id.port_field);
        hostLoginField = (EditText) findViewById(R.id.host_login_field);
        hostPasswordField = (EditText) findViewById(R.id.host_password_field);
        sendingServerTypeButton = (Button) findViewById(R.id.sending_server_type_button);
        sendingServerEncryptionButton = (Button) findViewById(R.id.sending_server_encryption_button);
        smtpHostField = (EditText) findViewById(R.id.smtp_host_field);
        smtpPortField = (EditText) findViewById(R.id.smtp_port_field);
        smtpLoginField = (EditText) findViewById(R.id.smtp_login_field);
        smtpPasswordField = (EditText) findViewById(R.id.smtp_password_field);
        acceptButton = (Button) findViewById(R.id.accept_button);
    }

    /**
     * Without extras nothing is filled, the layout defaults stay and isFirstLaunch stays false.
     */
    public void fillValues() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String name = extras.getString(EXTRAS_KEY_NAME);
            String email = extras.getString(EXTRAS_KEY_EMAIL);
            @SuppressWarnings("unchecked")
            Options options = new Options((Map<String,String>) extras.getSerializable(EXTRAS_KEY_SETTINGS));

            yourNameField.setText(name);
            emailField.setText(email);

            // The type buttons show placeholder text rather than a protocol, so
            // onTypeSelectorButtonClick finds no match and preselects the first item.
            receivingServerTypeButton.setText(getString(R.string.server_type_field_placeholder));
            receivingServerEncryptionButton.setText(options.get(MailAccountAttributes.IMAP_ENCRYPTION));
            sendingServerTypeButton.setText(getString(R.string.sending_server_field_placeholder));
            sendingServerEncryptionButton.setText(options.get(MailAccountAttributes.SMTP_ENCRYPTION));
            hostField.setText(options.get(MailAccountAttributes.IMAP_HOST));
            portField.setText(options.get(MailAccountAttributes.IMAP_PORT));
            hostLoginField.setText(options.get(MailAccountAttributes.IMAP_LOGIN));
            hostPasswordField.setText(options.get(MailAccountAttributes.IMAP_PASSWORD));
            smtpHostField.setText(options.get(MailAccountAttributes.SMTP_HOST));
            smtpPortField.setText(options.get(MailAccountAttributes.SMTP_PORT));
            smtpLoginField.setText(options.get(MailAccountAttributes.SMTP_SENDER_LOGIN));
            smtpPasswordField.setText(options.get(MailAccountAttributes.SMTP_SENDER_PASSWD));

            // Italic marks a value as prefilled; the password fields are left out, and
            // TextChangedListener or a selection switches a view to the default typeface once the
            // user changes it.
            FontHelper.applyDefaultItalicTypeFaceToTextView(this, receivingServerTypeButton);
            FontHelper.applyDefaultItalicTypeFaceToTextView(this, receivingServerEncryptionButton);
            FontHelper.applyDefaultItalicTypeFaceToTextView(this, sendingServerTypeButton);
            FontHelper.applyDefaultItalicTypeFaceToTextView(this, sendingServerEncryptionButton);
            FontHelper.applyDefaultItalicTypeFaceToTextView(this, hostField);
            FontHelper.applyDefaultItalicTypeFaceToTextView(this, portField);
            FontHelper.applyDefaultItalicTypeFaceToTextView(this, hostLoginField);
            FontHelper.applyDefaultItalicTypeFaceToTextView(this, smtpHostField);
            FontHelper.applyDefaultItalicTypeFaceToTextView(this, smtpPortField);
            FontHelper.applyDefaultItalicTypeFaceToTextView(this, smtpLoginField);

            isFirstLaunch = extras.getBoolean(EXTRAS_KEY_IS_FIRST_LAUNCH);
        }
    }

    @Override
    protected boolean overrideTheme() {
        return true;
    }

    /**
     * Steps run only in this order: no network means no keyboard hiding and no validation, and a
     * failed validation leaves the button enabled.
     */
    public void onAcceptButtonClick(View view) {
        if (performConnectivityStatusCheck()) {
            hideKeyboard();
            if (performFieldsValidation()) {
                // Disabled before the task starts so repeated taps cannot launch a second
                // verification; every failure callback below re-enables it.
                acceptButton.setEnabled(false);
                performAccountVerification();
            }
        }
    }

    @Override
    protected void onResume() {
        // Re-enabled whenever the activity returns to the foreground, so a button left disabled
        // while the activity was stopped is usable again.
        acceptButton.setEnabled(true);
        super.onResume();
    }

    /**
     * Encryption values are read from the button labels, so they are the displayed strings (the
     * localized SSL, TLS or none texts, or whatever fillValues set) rather than separate codes.
     */
    private Options createTransportOptions() {
        TransportOptionsBuilder builder = new TransportOptionsBuilder();

        builder.setReceivingServerEncryption(receivingServerEncryptionButton.getText().toString())
               .setReceivingServerAddress(hostField.getText().toString())
               .setReceivingServerPort(portField.getText().toString())
               .setReceivingServerLogin(hostLoginField.getText().toString())
               .setReceivingServerPassword(hostPasswordField.getText().toString())
               .setSendingServerEncryption(sendingServerEncryptionButton.getText().toString())
               .setSendingServerAddress(smtpHostField.getText().toString())
               .setSendingServerPort(smtpPortField.getText().toString())
               .setSendingServerLogin(smtpLoginField.getText().toString())
               .setSendingServerPassword(smtpPasswordField.getText().toString());

        return builder.create();
    }

    /**
     * Checks run in a fixed order and only the first failure is reported in a dialog; the method
     * returns true only when every check passes.
     */
    public boolean performFieldsValidation() {
        boolean shouldContinue = false;
        String receivingServerPort = portField.getText().toString();
        String smtpServerPort = smtpPortField.getText().toString();

        String email = emailField.getText().toString();

        String host = hostField.getText().toString();
        String smtpHost = smtpHostField.getText().toString();
        String login = hostLoginField.getText().toString();
        String smtpLogin = smtpLoginField.getText().toString();
        String password = hostPasswordField.getText().toString();
        String smtpPassword = smtpPasswordField.getText().toString();

        // Ports are tested before anything else, so a bad port hides any later problem with the
        // email or credentials.
        if (!isNumeric(receivingServerPort)) {
            showToast(getString(R.string.wrong_port_format_message));
        } else if (!isNumeric(smtpServerPort)) {
            showToast(getString(R.string.wrong_sending_port_format_message));
        } else if (!rfc2822.matcher(email).matches()) {
            showToast(getString(R.string.wrong_email_format_message));
        } else if (getMailAccountsService().findByEmail(email.toLowerCase(Locale.US)) != null) {
            showToast(getString(R.string.account_already_exists));
        } else if (host.length() == 0) {
            showToast(getString(R.string.empty_host));
        } else if (smtpHost.length() == 0) {
            showToast(getString(R.string.empty_smtp_host));
        } else if (login.length() == 0) {
            showToast(getString(R.string.empty_host_login));
        } else if (smtpLogin.length() == 0) {
            showToast(getString(R.string.empty_smtp_login));
        } else if (password.length() == 0) {
            showToast(getString(R.string.empty_host_password));
        } else if (smtpPassword.length() == 0) {
            showToast(getString(R.string.empty_smtp_password));
        } else {
            shouldContinue = true;
        }

        return shouldContinue;
    }

    /**
     * Accepts any text Double.parseDouble can parse, so "993" passes and "99x" fails via the
     * caught NumberFormatException.
     */
    public static boolean isNumeric(String str) {
        boolean result = false;
        try {
            Double.parseDouble(str);
            result = true;
        } catch (NumberFormatException ignored) {}

        return result;
    }

    /**
     * The task reports progress through this activity as dialog controller and answers through
     * onFinishedOptionsVerification.
     */
    public void performAccountVerification() {
        Options options = createTransportOptions();
        TransportOptionsVerificationTask task = new TransportOptionsVerificationTask();
        task.setDialogController(this);
        task.setListener(this);
        task.setOptions(options);
        task.execute();
    }

    /**
     * One handler serves all four selector buttons; the list offered depends on which button was
     * tapped, and an unknown button yields an empty list.
     */
    public void onTypeSelectorButtonClick(View view) {
        final Button button = (Button) view;
        final List<String> items = new ArrayList<String>();
        if (button == receivingServerTypeButton) {
            items.add("IMAP");
        } else if (button == receivingServerEncryptionButton || button == sendingServerEncryptionButton) {
            items.add(getString(R.string.ssl_encryption_type));
            items.add(getString(R.string.tls_encryption_type));
            items.add(getString(R.string.none_encryption_type));
        } else if (button == sendingServerTypeButton) {
            items.add("SMTP");
        }

        // Preselects the entry matching the current label, e.g. a label equal to the TLS string
        // gives index 1; a placeholder or unmatched label gives -1, which falls back to 0.
        int selected = items.indexOf(button.getText().toString());
        if (selected < 0) {
            selected = 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(items.toArray(new CharSequence[items.size()]), selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Besides storing the choice, the label turns black and loses its italic face to
                // show it was picked by the user.
                button.setText(items.get(which));
                dialog.dismiss();
                button.setTextColor(getResources().getColor(R.color.black));
                FontHelper.applyDefaultTypeFaceToTextView(AccountCreateAdvancedActivity.this, button);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Despite its name this shows a modal ThemeDialog with an OK button, not a toast.
     */
    @Override
    public void showToast(CharSequence message) {
        dialog = new ThemeDialog(this);
        dialog.setTitle(getString(R.string.alert_dialog_title));
        dialog.setMessage(message);
        dialog.setButtons(ThemeDialog.BUTTON_OK);
        // Lets links in a Spanned message be tapped, which the invalid-credentials message relies
        // on.
        dialog.setMessageMovementMethod(LinkMovementMethod.getInstance());
        dialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dialogs are closed when the activity stops so none stays attached to a window that is no
        // longer shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.hide();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the focused view's window token to close the soft keyboard before any dialog
        // appears.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
    }

    @Override
    public void showProgressDialog() {
        showProgressDialog(getString(R.string.default_busybox_message));
    }

    @Override
    public void showProgressDialog(String message) {
        // Used by the tasks through ProgressDialogController; the no-argument overload supplies
        // the default busy message.
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onFinishedOptionsVerification(int result) {
        // Any value but the two failures is treated as success and goes straight to saving.
        switch (result) {
            // For both failures the user sees a dialog and the accept button is re-enabled so the
            // form can be corrected and resubmitted.
            case TransportOptionsVerificationTask.CHECK_ACCOUNT_RESULT_INVALID_CREDENTIALS:
                displayInvalidCredentialsResult();
                acceptButton.setEnabled(true);
                break;
            case TransportOptionsVerificationTask.CHECK_ACCOUNT_RESULT_TRANSPORT_ERROR:
                showToast(getString(R.string.wrong_configurations));
                acceptButton.setEnabled(true);
                break;
            default:
                saveAccount();
        }
    }

    /**
     * For addresses matched by isTryingToCreateGmailAccount the message is built as HTML with a
     * line break and a link about two-step verification; otherwise the plain text is shown.
     */
    private void displayInvalidCredentialsResult() {
        String wrongCredentialsMessage = getString(R.string.wrong_credentials_message);
        if (isTryingToCreateGmailAccount()) {
            String twoStepsVerificationMessage = getString(R.string.two_steps_verification_message);
            Spanned twoStepsVerification = Html.fromHtml(wrongCredentialsMessage + "<br />" +
                                                         twoStepsVerificationMessage + " " +
                                                         "<a href=\"https://accounts.google.com/b/0/IssuedAuthSubTokens\">" +
                                                         getString(R.string.two_steps_verification_link) + "</a>");
            showToast(twoStepsVerification);
        } else {
            showToast(wrongCredentialsMessage);
        }
    }

    private boolean isTryingToCreateGmailAccount() {
        // The test is a case-sensitive suffix match on the raw field text, so an upper-case domain
        // does not match.
        return emailField.getText().toString().endsWith("gmail.com");
    }

    /**
     * Options are built again from the current fields rather than reused from verification; the
     * fields are not re-read by any other step between the two tasks.
     */
    private void saveAccount() {
        String name = yourNameField.getText().toString();
        String email = emailField.getText().toString();
        Options accountAttributes = createTransportOptions();

        SaveAccountAsyncTask task = new SaveAccountAsyncTask(name, email, accountAttributes);
        task.setDialogController(this);
        task.setListener(this);
        task.execute();
    }

    @Override
    public void onFinishedSavingAccount(SaveAccountAsyncTask.SaveAccountAsyncTaskResult result) {
        // Each error case shows its own message and re-enables the accept button; any other result
        // counts as success.
        switch (result) {
            case DBError:
                showToast(getString(R.string.problems_with_db_message));
                acceptButton.setEnabled(true);
                break;
            case NetworkingError:
                showToast(getString(R.string.wrong_parameters_detection_message));
                acceptButton.setEnabled(true);
                break;
            case AuthErrorOnFoldersFetch:
                showToast(getString(R.string.wrong_credentials_message));
                acceptButton.setEnabled(true);
                break;
            default:
                showMainActivity();
                break;
        }
    }

    /**
     * RESULT_OK is set before finish so a caller that started this activity for a result receives
     * it.
     */
    private void showMainActivity() {
        setResult(RESULT_OK);

        if (isFirstLaunch) {
            // On first launch a contact refresh is started and MainActivity is opened with
            // NEW_TASK and CLEAR_TASK, which removes the existing activities of the task so back
            // does not return to account setup.
            new RefreshContactsTask().execute();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // Runs in both cases; without first launch the activity simply closes and returns to its
        // caller.
        finish();
    }

    /**
     * Watcher tied to one field; only afterTextChanged acts, so any edit, including deleting text,
     * marks the field as user-entered.
     */
    private class TextChangedListener implements TextWatcher {

        private final EditText editText;

        public TextChangedListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable editable) {
            // Black text and the default typeface replace the italic prefilled look set in
            // fillValues.
            editText.setTextColor(getResources().getColor(R.color.black));
            FontHelper.applyDefaultTypeFaceToTextView(AccountCreateAdvancedActivity.this, editText);
        }
    }
}
