/*
 * Runs the application settings screen: onCreate loads stored preferences into selector buttons
 * and toggles, and persistSettings writes them back only when Accept is pressed, while the back
 * key leaves without saving. The text on each selector button is the pending value, because
 * persistSettings parses the number back out of the label. Facebook login goes through a
 * LoginButton whose CallbackManager is fed from onActivityResult, and the logged-in user name is
 * cached in Prefs under USER_NAME. The refresh-contacts and image-sync tasks drive one shared
 * progress dialog through the ProgressDialogController methods, and the image sync ends in
 * startUpdateImage.
 */
package com.lanrinix.mail.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.controller.ProgressDialogController;
import com.lanrinix.mail.asynctask.RefreshContactsTask;
import com.lanrinix.mail.asynctask.RequestFacebookImage;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.service.ApplicationSettings;
import com.lanrinix.mail.service.background.service.BackgroundMailService;
import com.lanrinix.mail.util.CustomConfirmDialog;
import com.lanrinix.mail.view.AccountDetailedCell;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationSettingsActivity extends ThemeActivity implements ProgressDialogController,
        RequestFacebookImage.ImageUpdater {

    public static final int REQUEST_CODE_OPEN_SETTINGS = 2;

    public static final String TAG = ApplicationSettingsActivity.class.getSimpleName();

    private ProgressDialog progressDialog;

    private ToggleButton reversedThreadCheckbox;
    private ToggleButton hideAvatarCheckbox;
    private ToggleButton showOneInboxCheckbox;
    private ToggleButton silentMode;

    /**
     * Set true only after a choice in the receive-period dialog; while false, persistSettings
     * leaves the stored mail period as it is.
     */
    private boolean isReceive;
    /**
     * True when the first receive option was chosen; persistSettings reads it only together with
     * isReceive.
     */
    private boolean desableBackgroundService;

    private Button numberOfMessagesToShowButton;

    private Button previewButton;

    private Button receiveButton;
    private CallbackManager callbackManager;
    private LoginButton facebookAuthButton;
    protected TextView facebookLoginButtonCaption;
    public static final String USER_NAME = "USER_NAME";
    /**
     * Cell of the first account in the list, replaced on every fillAccountsList run and null when
     * there are no accounts; startUpdateImage opens this account.
     */
    public AccountDetailedCell accountDetailedCell;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefs must be ready before initControls reads the cached USER_NAME.
        Prefs.initPrefs(this);

        setContentView(R.layout.activity_application_settings);
        // initControls must run first, because fill and fillAccountsList write into the views and
        // fields it looks up.
        initControls();
        fill();
        fillAccountsList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back ends the screen as cancelled without calling persistSettings, so unsaved
            // selector and toggle changes are dropped.
            returnWithResult(RESULT_CANCELED);
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The account list is rebuilt for every returning result, including the account details
        // opened by startUpdateImage.
        fillAccountsList();
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding is required for the login started from the LoginButton to reach the callback
        // registered in initControls.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    /**
     * Runs after a successful login: asks the Graph API for the user's profile, stores the name
     * under USER_NAME and shows it in the caption; the callback runs when the response arrives.
     */
    public void requestGraphUser(LoginResult loginResult) {

        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object,GraphResponse response) {
                // A failed request (no network) brings no object, and the caption stays unchanged.
                if (object == null) {
                    return;
                }
                try {

                    String  userName = object.getString("name");
                    Prefs.putString(USER_NAME,userName);
                    System.out.println("response string json from facebook : " + object.toString());

                    String facebookLoginButtonTextFormat = getString(R.string.logged_in_to_facebook_format);
                    facebookLoginButtonCaption.setText(String.format(facebookLoginButtonTextFormat, userName));
                } catch (JSONException e) {
                    System.out.println(e.toString());
                }
            }
        });

        Bundle parameters = new Bundle();
        // Of these fields only "name" is read by this callback.
        parameters.putString("fields", "id,name,email,first_name,gender,last_name,picture");
        request.setParameters(parameters);
        request.executeAsync();

    }

    @Override
    protected boolean overrideTheme() {
        return true;
    }

    public void onAcceptButtonClick(View view) {
        persistSettings();
        returnWithResult(RESULT_OK);
    }

    public void onSyncFacebookContactsButtonClick(View view) {

        System.out.println("sync with facebook image ");
        // Without a current token only a hint toast appears; with one, the profile JSON goes to
        // RequestFacebookImage, which reports progress through this activity and hands the image
        // bytes to startUpdateImage.
        if (AccessToken.getCurrentAccessToken() != null) {

            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object,GraphResponse response) {
                    if (object == null) {
                        return;
                    }
                    RequestFacebookImage requestFacebookImage = new RequestFacebookImage();
                    requestFacebookImage.setProgressDialogController(ApplicationSettingsActivity.this);
                    requestFacebookImage.setImageUpdater(ApplicationSettingsActivity.this);
                    requestFacebookImage.execute(object);
                }
            });

            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email,first_name,gender,last_name,picture");
            request.setParameters(parameters);
            request.executeAsync();

        } else {
            Toast.makeText(this,R.string.login_to_your_facebook_account_suggestion,Toast.LENGTH_SHORT).show();
        }
    }

    public void onFAQButtonClick(View view){
        openUrl("http://www.mailapp.example/faq");
    }
    public void onAboutButtonClick(View view){
        openUrl("http://www.mailapp.example/");
    }

    private void openUrl(String url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    public void onRefreshContactsButtonClick(View view) {
        RefreshContactsTask task = new RefreshContactsTask();
        task.setProgressDialogController(this);
        task.execute();
    }

    public void onButtonLoginFacebookOnClick(View view) {

        // With no token a click on the LoginButton starts the login flow; otherwise the user is
        // offered a logout confirmation showing the cached name, which is empty if none was
        // stored.
        if(AccessToken.getCurrentAccessToken() == null) {
            facebookAuthButton.performClick();
        } else {

            CustomConfirmDialog customConfirmDialog = new CustomConfirmDialog();
            customConfirmDialog.setMessage("Logged in as : " + Prefs.getString(USER_NAME,"") );
            customConfirmDialog.setYesValue("Log out");
            customConfirmDialog.setNoValue("Cancel");
            customConfirmDialog.setConfirmListener(new CustomConfirmDialog.ConfirmListenerWrapper(){

                @Override
                public void onCancelListenner(int id) {
                }

                @Override
                public void onOkeListenner(int id) {
                    // Logout resets only the caption; the name stays cached under USER_NAME.
                    LoginManager.getInstance().logOut();
                    facebookLoginButtonCaption.setText(getString(R.string.login_to_facebook));
                }
            });
            customConfirmDialog.show(getSupportFragmentManager(),"logout_facebook");

        }



    }

    /**
     * Builds option labels in the same format fill writes, so indexOf can find the current button
     * text and preselect it.
     */
    public void onSelectorButtonClick(View view) {
        final Button button = (Button) view;

        final List<String> options = new ArrayList<String>();

        if (button == numberOfMessagesToShowButton) {
            options.addAll(getNumberOfMessagesOptions());
        } else if (button == previewButton) {
            // Offers 0 to MAX_LINES_TO_PREVIEW lines, e.g. i = 1 takes the singular suffix and
            // every other count the plural one.
            for (int i = 0; i <= ApplicationSettings.MAX_LINES_TO_PREVIEW; ++i) {
                options.add(i + (i == 1 ?
                        getString(R.string.number_preview_line) :
                        getString(R.string.number_preview_lines)));
            }
        } else if (button == receiveButton) {

            final List<String> tempOptions = getRecieveMailOptions();

            // The first entry stays bare and the others get " " plus the minutes suffix, e.g. an
            // entry "15" becomes "15 " + min, the same form fill shows for a stored period.
            for (int i = 0; i < tempOptions.size(); i++) {
                String s = "";
                if (i != 0) {
                    s = " " + getString(R.string.min);
                }
                options.add(tempOptions.get(i) + s);
            }
        }

        int selected = options.indexOf(button.getText().toString());
        // When the current text matches no option, the first item is preselected.
        if (selected < 0) {
            selected = 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setSingleChoiceItems(
                options.toArray(new CharSequence[options.size()]),
                selected,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen label is the value that persistSettings parses later.
                        button.setText(options.get(which));
                        if (button == receiveButton) {
                            // The first option turns periodic receiving off
                            desableBackgroundService = which == 0;
                            // Marks the period as chosen so persistSettings applies it.
                            isReceive = true;

                        }
                        dialog.dismiss();
                    }
                }
        );

        AlertDialog alert = builder.create();
        alert.show();
    }

    private List<String> getNumberOfMessagesOptions() {
        final List<String> options = new ArrayList<String>();
        // Copied into an ArrayList so the caller can add to the list.
        options.addAll(Arrays.asList(getResources().getStringArray(R.array.number_of_messages)));

        return options;
    }

    private List<String> getRecieveMailOptions() {
        final List<String> options = new ArrayList<String>();
        options.addAll(Arrays.asList(getResources().getStringArray(R.array.receive_mail_period)));

        return options;
    }

    private void initControls() {
        numberOfMessagesToShowButton = (Button) findViewById(R.id.number_of_messages_to_show_button);
        previewButton = (Button) findViewById(R.id.preview_button);
        receiveButton = (Button) findViewById(R.id.receive_mail_period);
        hideAvatarCheckbox = (ToggleButton) findViewById(R.id.hide_avatar_checkbox);
        showOneInboxCheckbox = (ToggleButton) findViewById(R.id.show_one_inbox_checkbox);
        reversedThreadCheckbox = (ToggleButton) findViewById(R.id.reversed_thread_checkbox);
        silentMode = (ToggleButton) findViewById(R.id.silent_mode_checkbox);

        facebookLoginButtonCaption = (TextView) findViewById(R.id.facebook_login_button_caption);

        facebookAuthButton = (LoginButton) findViewById(R.id.facebook_auth_button);

        facebookAuthButton.setReadPermissions(Arrays.asList("email", "user_likes", "user_status"));

        // Created here because onActivityResult forwards every result to this manager.
        callbackManager = CallbackManager.Factory.create();

        // Callback registration
        facebookAuthButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                requestGraphUser(loginResult);
                System.out.println("facebook callback : success");
            }

            @Override
            public void onCancel() {
                System.out.println("facebook callback : cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                System.out.println("facebook callback : error , " + exception.toString());
            }
        });

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        String  fbUserName = Prefs.getString(USER_NAME,"");

        // With a token but no stored name, the caption is formatted with an empty name.
        if (accessToken!= null) {
            String facebookLoginButtonTextFormat = getString(R.string.logged_in_to_facebook_format);
            facebookLoginButtonCaption.setText(String.format(facebookLoginButtonTextFormat, fbUserName));
        }


        // One dialog instance serves every showProgressDialog and hideProgressDialog call; it
        // cannot be dismissed by the user, so it stays until a task hides it.
        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.default_progress_dialog_message));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void fill() {
        ApplicationSettings settings = new ApplicationSettings(getApplicationContext());

        String numberOfMessagesToShow = String.valueOf(settings.getNumberOfMessagesToShow());
        int previewLinesCount = settings.getNumberOfLinesInPreview();
        boolean hideAvatar = settings.shouldHideAvatar();
        boolean showOneInbox = settings.shouldShowOneInbox();
        boolean reversedThread = settings.shouldShowReversedThread();
        boolean silentMode = settings.shouldBeSilentMode();
        // A period of 0 means no periodic receiving and is shown as "Manual".
        int mailReceivePeriod = settings.getMailPeriod();

        numberOfMessagesToShowButton.setText(numberOfMessagesToShow);

        if (mailReceivePeriod != 0) {
            receiveButton.setText(mailReceivePeriod + " " + getString(R.string.min));
        } else {
            receiveButton.setText("Manual");
        }

        // The count and a suffix join into one label, e.g. 3 gives "3" + number_preview_lines;
        // persistSettings reads the leading 3 back.
        previewButton.setText(
                new StringBuilder().append(Integer.toString(previewLinesCount)).append(
                        getString(
                                previewLinesCount == 1 ?
                                        R.string.number_preview_line :
                                        R.string.number_preview_lines
                        )
                ).toString()
        );

        hideAvatarCheckbox.setChecked(hideAvatar);
        showOneInboxCheckbox.setChecked(showOneInbox);
        reversedThreadCheckbox.setChecked(reversedThread);
        this.silentMode.setChecked(silentMode);

    }

    private void fillAccountsList() {
        LinearLayout accountsListView = (LinearLayout) findViewById(R.id.accounts_list);
        // Clearing first keeps repeated calls from onActivityResult from stacking duplicate cells.
        accountsListView.removeAllViews();

        List<MailAccount> mailAccounts = getMailAccountsService().findAll();

        for (int i = 0; i < mailAccounts.size(); i++){
            MailAccount toInsert = mailAccounts.get(i);

            System.out.println("account id fill : " + toInsert.getContact().getId() + " " + toInsert.getContact().getPersonal());
            AccountDetailedCell cell = new AccountDetailedCell(this, toInsert);
            accountsListView.addView(cell);

            if(i == 0){
                accountDetailedCell = cell;
            }
        }
    }

    /**
     * Turns the button labels back into numbers: the message count must be a plain integer string,
     * while the preview and period labels are read with Scanner.nextInt, which takes the leading
     * integer, e.g. "3 lines" gives 3 and "15 min" gives 15.
     */
    private void persistSettings() {

        ApplicationSettings settings = new ApplicationSettings(getApplicationContext());

        settings.setNumberOfMessagesToShow(Integer.parseInt(numberOfMessagesToShowButton.getText().toString()));
        settings.setNumberOfLinesInPreview(new Scanner(previewButton.getText().toString()).nextInt());
        settings.setShouldHideAvatar(hideAvatarCheckbox.isChecked());
        settings.setShouldShowOneInbox(showOneInboxCheckbox.isChecked());
        settings.setShouldShowReversedThread(reversedThreadCheckbox.isChecked());
        silentMode.isChecked();
        settings.setShouldBeSilentMode(silentMode.isChecked());

        // Choosing the first option stores period 0 and stops BackgroundMailService; any other
        // choice stores its minutes; with no choice the period is left alone.
        if (isReceive && desableBackgroundService) {
            settings.setMailPeriod(0);
            Intent backgroundServiceIntent = new Intent(this, BackgroundMailService.class);
            stopService(backgroundServiceIntent);
        } else if (isReceive) {
            settings.setMailPeriod(new Scanner(receiveButton.getText().toString()).nextInt());
        }
    }

    private void returnWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    public void showProgressDialog(String progressDialogMessage) {
        progressDialog.setMessage(progressDialogMessage);
        progressDialog.show();
    }

    /**
     * Each dismissal also opens RefreshActivity, so every task that hides the dialog leads there.
     */
    @Override
    public void hideProgressDialog() {
        progressDialog.dismiss();
        startActivity(new Intent(this, RefreshActivity.class));
    }

    @Override
    public void showProgressDialog() {

        // Falls back to the same default message that initControls sets.
        showProgressDialog(getString(R.string.default_progress_dialog_message));

    }

    /**
     * Opens the first account's details with the downloaded image. IS AUTOMATIC BACK is set, and
     * the result returns through onActivityResult, which rebuilds the account list. Without an
     * account there is no avatar to update.
     */
    @Override
    public void startUpdateImage(byte[] imageByteArray) {
        if (accountDetailedCell == null) {
            return;
        }

        Intent intent = new Intent(this, AccountDetailsActivity.class);

        intent.putExtra(AccountDetailsActivity.EXTRAS_KEY_ACCOUNT_ID, accountDetailedCell.getAccount().getId());
        intent.putExtra(AccountDetailsActivity.IMAGE_BYTE_ARRAY,imageByteArray);
        intent.putExtra(AccountDetailsActivity.IS_AUTOMATIC_BACK,true);

        startActivityForResult(intent, AccountDetailsActivity.REQUEST_CODE_SHOW_ACCOUNT);
    }
}
