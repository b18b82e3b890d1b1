/*
 * Edits the signature of one mail account, which is loaded by the id passed as an extra and whose
 * color tints the screen. Accept copies the text into the account, persists it through the mail
 * accounts service and finishes with RESULT_OK. Leaving any other way sets no result, so the
 * caller gets Android's default of RESULT_CANCELED.
 */
package com.lanrinix.mail.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lanrinix.mail.R;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.service.MailAccountsService;

public class SignatureEditActivity extends ThemeActivity {

    public static int REQUEST_CODE_EDIT_SIGNATURE = 100;
    public static String EXTRAS_KEY_ACCOUNT_ID = "ACCOUNT ID";

    private EditText signatureField;

    private MailAccount account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_edit);

        signatureField = (EditText) findViewById(R.id.signature_field);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getLong returns 0 when the key is absent.
            long accountId = extras.getLong(EXTRAS_KEY_ACCOUNT_ID);
            account = getMailAccountsService().find(accountId);
            signatureField.setText(account.getSignature());
            getAppearance().setThemeColor(account.getColor());
        }
    }

    @Override
    protected boolean overrideTheme() {
        // True keeps onResume from replacing the account's color with the saved current account's
        // color.
        return true;
    }

    /**
     * The account field is set only when extras were present, so this relies on the activity being
     * started with EXTRAS_KEY_ACCOUNT_ID.
     */
    public void onAcceptButtonClick(View button) {
        MailAccountsService accountService = getMailAccountsService();

        account.setSignature(signatureField.getText().toString());
        accountService.persist(account);
        returnWithResult(RESULT_OK);
    }

    private void returnWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
