/*
 * Drives the screen where a user adds a mail account: the accept button checks connectivity and
 * validates the email and password fields, then runs a credentials verification task. That task's
 * result either saves the account through a second task or passes the detected settings to the
 * advanced setup screen. Both tasks take this activity as listener and as the controller of one
 * shared, non-cancelable progress dialog. The accept button is disabled while a check runs and is
 * re-enabled on save failures or on resume. On first launch a tutorial pager may cover the form
 * until finishTutorial records that it was seen, and finishing a first-launch setup starts the
 * main activity in a fresh task.
 */
package com.lanrinix.mail.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.controller.ProgressDialogController;
import com.lanrinix.mail.adapter.TutorialAdapter;
import com.lanrinix.mail.asynctask.AccountCredentialsVerificationTask;
import com.lanrinix.mail.asynctask.RefreshContactsTask;
import com.lanrinix.mail.asynctask.SaveAccountAsyncTask;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.tutorial.AppSetting;
import com.lanrinix.mail.tutorial.TutorialInterface;
import com.lanrinix.mail.view.ThemeDialog;

import java.util.Locale;
import java.util.regex.Pattern;

public class AccountCreateActivity extends ThemeActivity
        implements ProgressDialogController,
        AccountCredentialsVerificationTask.AccountCredentialsVerificationTaskListener,
        SaveAccountAsyncTask.SaveAccountAsyncTaskListener, ViewTreeObserver.OnPreDrawListener,
        TutorialInterface {

    /**
     * Extras key read in onCreate; when the extras bundle is null or lacks it, isFirstLaunch stays
     * false.
     */
    public static final String EXTRAS_KEY_IS_FIRST_LAUNCH = "IS FIRST LAUNCH";
    public static final int REQUEST_CODE_NEW_ACCOUNT = 22;
    public static final String TAG = AccountCreateActivity.class.getSimpleName();
    /**
     * Case-insensitive, so an address with capital letters matches too.
     */
    private static final Pattern rfc2822 = Pattern.compile(
            "^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$",
            Pattern.CASE_INSENSITIVE);
    private ProgressDialog progressDialog;
    private TextView accountNameField;
    private TextView accountEmailField;
    private TextView accountPasswordField;
    private Button acceptButton;
    /**
     * True only when the launching intent set the first-launch extra; it decides whether the
     * tutorial can show, what back does, and whether saving starts the main activity.
     */
    private boolean isFirstLaunch;
    private AppSetting mAppSetting;
    /**
     * Assigned only on first launch in onCreate, so it is null otherwise; finishTutorial relies on
     * the tutorial path having set it.
     */
    ViewPager viewPager;
    private TextView copyRight;
    private ImageView mBackGround;
    private View greyLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        assignOutlets();
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            isFirstLaunch = extras.getBoolean(EXTRAS_KEY_IS_FIRST_LAUNCH);
        mAppSetting = AppSetting.getInstance(this);
        // Outside first launch neither hideViews nor showViews runs, so the form container keeps
        // the visibility the layout gives it.
        if (isFirstLaunch == true) {
            viewPager = (ViewPager) findViewById(R.id.view_pager);
            // A missing setting counts as "yes", so the tutorial shows until finishTutorial stores
            // "no"; the form container is hidden while the pager covers the screen.
            if (mAppSetting.getString(AppSetting.TUTORIAL, "yes")
                    .equals("yes")) {
                hideViews();
                TutorialAdapter adapter = new TutorialAdapter(getSupportFragmentManager());
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setAdapter(adapter);
            } else {
                showViews();
            }

        }
    }


    private void hideViews() {
        findViewById(R.id.view).setVisibility(View.GONE);
    }

    private void showViews() {
        findViewById(R.id.view).setVisibility(View.VISIBLE);
    }

    /**
     * Assigning views to variables and modifying some
     */
    private void assignOutlets() {
        accountNameField = (TextView) findViewById(R.id.account_name_field);
        accountEmailField = (TextView) findViewById(R.id.account_email_field);
        accountPasswordField = (TextView) findViewById(R.id.account_password_field);
        copyRight = (TextView) findViewById(R.id.copy_right);
        acceptButton = (Button) findViewById(R.id.accept_button);
        mBackGround = (ImageView) findViewById(R.id.envelope);
        greyLine = findViewById(R.id.gray_line);

        //set progress dialog to show waiting screen while checking user input
        // settings and verifing email account settings
        progressDialog = new ProgressDialog(this);
        // Neither back nor an outside touch can dismiss it, so the user cannot interact with the
        // form while a verification or save task is showing it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void applyAutoLayout() {
        ImageView img = (ImageView) findViewById(R.id.envelope);
        ViewTreeObserver vto = img.getViewTreeObserver();


        // Registers this activity so onPreDraw runs before the next draw, when the envelope has
        // been measured; onPreDraw unregisters itself, so the margin is set once per registration.
        vto.addOnPreDrawListener(this);

    }

    @Override
    protected void onResume() {
        // Re-enables the button when the user returns, for example from the advanced screen after
        // a detection failure, a path on which no callback re-enables it.
        acceptButton.setEnabled(true);
        super.onResume();
    }

    @Override
    protected boolean overrideTheme() {
        return true;
    }

    @Override
    public void showProgressDialog() {
        showProgressDialog(getString(R.string.default_busybox_message));
    }

    @Override
    public void showProgressDialog(String message) {
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void hideProgressDialog() {
        progressDialog.dismiss();
    }

    public void onAcceptButtonClick(View v) {
        // perfrom network connectivity check first
        if (performConnectivityStatusCheck()) {
            hideKeyboard();

            // perform field validations
            if (performFieldsValidation()) {
                // Disabled before the task starts so a second tap cannot launch another
                // verification; the save failure branches and onResume turn it back on.
                acceptButton.setEnabled(false);
                performAccountVerification();
            }
        }
    }

    /**
     * Perform all fields validation before doing IO
     * 
     * @return is all fields valid
     */
    private boolean performFieldsValidation() {
        boolean isValid = true;
        String accountEmail = accountEmailField.getText().toString();
        String accountPassword = accountPasswordField.getText().toString();
        if (rfc2822.matcher(accountEmail).matches() == false) {
            showToast(this.getString(R.string.wrong_email_format_message));
            isValid = false;
        } else if (getMailAccountsService().findByEmail(accountEmail.toLowerCase(Locale.US)) != null) {
            showToast(this.getString(R.string.account_already_exists));
            isValid = false;
        } else if (accountPassword.length() == 0) {
            showToast(this.getString(R.string.empty_password));
            isValid = false;
        }
        return isValid;
    }

    /**
     * Perform account credentials verificaiton
     */
    private void performAccountVerification() {
        String username = accountEmailField.getText().toString();
        String password = accountPasswordField.getText().toString();
        AccountCredentialsVerificationTask task = new AccountCredentialsVerificationTask();
        task.setDialogController(this);
        task.setListener(this);
        task.setEmail(username);
        task.setPassword(password);

        // The task gets this activity as dialog controller and listener, and its outcome comes
        // back in onFinishedAccountVerification.
        task.execute();
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            // getCurrentFocus returns null when no view has focus, and then there is no window
            // token to hide the keyboard from.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onFinishedAccountVerification(int accountVerificationTaskResult,
            Options accountAttributes) {
        // Success saves the detected settings, and a detection failure passes them to the
        // advanced screen as recommendations. Any other code does nothing here.
        switch (accountVerificationTaskResult) {
            case AccountCredentialsVerificationTask.CHECK_ACCOUNT_RESULT_OK:
                saveAccount(accountAttributes);
                break;
            case AccountCredentialsVerificationTask.CHECK_ACCOUNT_RESULT_DETECTION_FAILED:
                // settings could not be detected automatically
                showAdvancedAccountCreateActivity(accountAttributes);
                break;
            default:
                break;
        }
    }

    /**
     * Saving new account settings
     */
    private void saveAccount(Options accountAttributes) {
        // Name and email are read again from the fields at save time rather than carried through
        // the verification task.
        String name = accountNameField.getText().toString();
        String email = accountEmailField.getText().toString();
        SaveAccountAsyncTask task =
                new SaveAccountAsyncTask(name, email, accountAttributes);
        task.setDialogController(this);
        task.setListener(this);
        task.execute();
    }

    /**
     * Finishing current activity and showing mail list activity
     */
    private void showMainActivity(int resultCode) {
        // Set before finish so a caller that started this screen for a result receives RESULT_OK
        // after a save or RESULT_CANCELED after back.
        setResult(resultCode);

        // On first launch the main activity starts with NEW_TASK and CLEAR_TASK, which clear the
        // current task so it becomes the root; otherwise finish alone returns to whatever started
        // this screen.
        if (isFirstLaunch) {
            // Starting AsyncTask to refresh contacts list after account
            // settings saved
            RefreshContactsTask task = new RefreshContactsTask();
            task.execute();

            // staring main mail list activity
            final Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onFinishedSavingAccount(SaveAccountAsyncTask.SaveAccountAsyncTaskResult taskResult) {
        // Each error shows its own message and re-enables the accept button so the user can
        // correct the fields and retry; every other result is treated as success.
        switch (taskResult) {
            case DBError:
                showToast(this.getString(R.string.problems_with_db_message));
                acceptButton.setEnabled(true);
                break;
            case NetworkingError:
                showToast(this.getString(R.string.wrong_parameters_detection_message));
                acceptButton.setEnabled(true);
                break;
            case AuthErrorOnFoldersFetch:
                showToast(this.getString(R.string.wrong_credentials_message));
                acceptButton.setEnabled(true);
                break;
            default:
                showMainActivity(RESULT_OK);
        }
    }

    private void showAdvancedAccountCreateActivity(Options recommendedSettings) {
        final Intent intent = new Intent(this, AccountCreateAdvancedActivity.class);
        intent.putExtra(AccountCreateAdvancedActivity.EXTRAS_KEY_NAME,
                accountNameField.getText().toString());
        intent.putExtra(AccountCreateAdvancedActivity.EXTRAS_KEY_EMAIL,
                accountEmailField.getText().toString());
        intent.putExtra(AccountCreateAdvancedActivity.EXTRAS_KEY_SETTINGS,
                recommendedSettings);
        intent.putExtra(AccountCreateAdvancedActivity.EXTRAS_KEY_IS_FIRST_LAUNCH, isFirstLaunch);
        // NO_HISTORY keeps the advanced screen off the back stack once the user leaves it, and its
        // result still arrives in onActivityResult.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, AccountCreateAdvancedActivity.REQUEST_CODE_CREATE_ACCOUNT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is the one passed in showAdvancedAccountCreateActivity. Only
        // RESULT_OK from there closes this screen; any other result keeps the form open.
        if (requestCode == AccountCreateAdvancedActivity.REQUEST_CODE_CREATE_ACCOUNT && resultCode == RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showToast(CharSequence message) {
        // Despite the name, this shows a themed dialog with a title and an OK button, so the
        // message stays until the user dismisses it.
        ThemeDialog dialog = new ThemeDialog(this);
        dialog.setTitle(getString(R.string.alert_dialog_title));
        dialog.setMessage(message);
        dialog.setButtons(ThemeDialog.BUTTON_OK);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // On first launch the default back handling applies. Otherwise back goes through
        // showMainActivity with RESULT_CANCELED, which only sets the result and finishes because
        // isFirstLaunch is false.
        if (isFirstLaunch) {
            super.onBackPressed();
        } else {
            showMainActivity(RESULT_CANCELED);
        }
    }

    /**
     * Positions the gray line below the envelope image depending on screen density
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreDraw() {

        int padding = 0;
        ImageView img = (ImageView) findViewById(R.id.envelope);
        ViewTreeObserver vto = img.getViewTreeObserver();

        final DisplayMetrics displaymetrics = getResources().getDisplayMetrics();

        int height = img.getMeasuredHeight();
        int screenHeight = displaymetrics.heightPixels;

        Log.d("layout_debug", "Device Density : "
                + getResources().getDisplayMetrics().densityDpi);
        // Padding is a pixel offset chosen per density bucket; a density without a case, such as
        // 420 dpi, uses the dpi value itself, giving a padding of 420.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                System.out.println("screen type h");
                padding = 180;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                System.out.println("screen type m");
                padding = 80;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                System.out.println("screen type xh");
                padding = 248;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                System.out.println("screen type xxh");
                padding = 385;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                padding = 180;
                break;

            default:
                System.out.println("screen type default");
                padding = getResources().getDisplayMetrics().densityDpi;

        }

        View grayLineView = findViewById(R.id.gray_line);
        RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) grayLineView.getLayoutParams();
        // With screenHeight 1920, a measured image height of 600 and DENSITY_XHIGH, topMargin is
        // (1920 - 600) / 2 + 248 = 908 pixels.
        lparams.topMargin = (screenHeight - height) / 2 + padding;
        grayLineView.setLayoutParams(lparams);
        grayLineView.requestLayout();

        // Removed before returning so the margin is computed once instead of before every frame;
        // returning true lets the current draw proceed.
        vto.removeOnPreDrawListener(this);
        return true;
    }

    @Override
    public void finishTutorial() {
        // Storing "no" makes onCreate skip the tutorial on later first launches.
        mAppSetting.setString(AppSetting.TUTORIAL, "no");

        viewPager.setVisibility(View.GONE);
        showViews();
    }

}
