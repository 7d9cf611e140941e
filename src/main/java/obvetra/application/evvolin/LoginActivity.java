/*
 * Signs an account in or up and reports success to its caller with RESULT_OK. EXTRA_SIGN_UP picks
 * the mode: sign-up shows the password confirmation and hides account finding. Email sign-in runs
 * through BackendApi.runForceLoginTask and email sign-up through SignUpByEmailTask. Each provider
 * button opens a dialog whose token feeds ProviderSignInTask. Sign-in and provider results go
 * through handleSignInResult, which accepts three statuses. The find-account dialog chooses a
 * search type from the first filled field and lists the matching accounts in a dialog.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import obvetra.application.evvolin.backend.api.Account;
import obvetra.application.evvolin.backend.api.AccountSyncManager;
import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.model.Account.FindAccountBabyParams;
import obvetra.application.evvolin.backend.model.Account.FindAccountBirthdayParams;
import obvetra.application.evvolin.backend.model.Account.FindAccountParams;
import obvetra.application.evvolin.backend.model.Account.FindAccountResult;
import obvetra.application.evvolin.backend.model.Account.FindAccountUserParams;
import obvetra.application.evvolin.backend.model.Auth.SignInProviderParams;
import obvetra.application.evvolin.backend.model.Auth.SignInResult;
import obvetra.application.evvolin.backend.model.Auth.SignUpProviderParams;

/**
 * Email sign-up (boolean extra EXTRA_SIGN_UP) or sign-in, sign-in with a provider, and account
 * finding. Closes with RESULT_OK once an account is signed in; the startup gate then checks the
 * profile and the babies.
 */
public class LoginActivity extends AppCompatActivity {

    public static final String EXTRA_SIGN_UP = "extra_sign_up";

    private boolean mSignUp;
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mPasswordConfirmView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A missing extra defaults to false, so the screen opens in sign-in mode.
        mSignUp = getIntent().getBooleanExtra(EXTRA_SIGN_UP, false);

        mEmailView = (EditText) findViewById(R.id.etEmail);
        mPasswordView = (EditText) findViewById(R.id.etPassword);
        mPasswordConfirmView = (EditText) findViewById(R.id.etPasswordConfirm);
        // The confirmation field is used only when signing up; in sign-in mode it stays hidden and
        // is never read.
        mPasswordConfirmView.setVisibility(mSignUp ? View.VISIBLE : View.GONE);
        findViewById(R.id.btFindAccount).setVisibility(mSignUp ? View.GONE : View.VISIBLE);

        ((TextView) findViewById(R.id.tvTitle)).setText(mSignUp ? R.string.shell_sign_up : R.string.shell_sign_in);

        TextView submit = (TextView) findViewById(R.id.btSubmit);
        submit.setText(mSignUp ? R.string.shell_sign_up : R.string.shell_sign_in);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });

        // Each of the four provider buttons opens the same token dialog with its own provider
        // constant and title.
        setProviderButton(R.id.btGoogle, Auth.PROVIDER_GOOGLE, R.string.shell_sign_in_with_google);
        setProviderButton(R.id.btFacebook, Auth.PROVIDER_FACEBOOK, R.string.shell_sign_in_with_facebook);
        setProviderButton(R.id.btApple, Auth.PROVIDER_APPLE, R.string.shell_sign_in_with_apple);
        setProviderButton(R.id.btNaver, Auth.PROVIDER_NAVER, R.string.shell_sign_in_with_naver);

        findViewById(R.id.btFindAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFindAccountDialog();
            }
        });
    }

    /**
     * Opened by the startup gate itself (no caller waiting for a result), this screen is the only
     * way into the app, so leaving it leaves the app.
     */
    @Override
    public void onBackPressed() {
        // getCallingActivity() is null when the screen was started without startActivityForResult;
        // LoginIntroActivity starts it for a result, so back then returns there.
        if (getCallingActivity() == null) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    private void onSignedIn() {
        // The result is set before finish() so the caller receives RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Sign-in statuses other than ok, need_profile and has_no_baby (canceled, inactive, blocked)
     * leave the account unusable: its token is dropped again.
     */
    private void handleSignInResult(BackendResult<SignInResult> result) {
        // A backend failure shows its error dialog and leaves the screen open for another try.
        if (!result.isOk()) {
            BackendApi.defaultCheckErrorDialog(this, result.getBackendError());
            return;
        }
        String status = result.getData().getStatus();
        if (Auth.SIGN_IN_STATUS_OK.equals(status) || Auth.SIGN_IN_STATUS_NEED_PROFILE.equals(status)
                || Auth.SIGN_IN_STATUS_HAS_NO_BABY.equals(status)) {
            onSignedIn();
        } else {
            // The token stored by the sign-in is dropped before the dialog, and the screen stays
            // open.
            BackendApi.clearAccessTokenFromStore();
            new AlertDialog.Builder(this)
                    .setMessage(R.string.shell_account_unavailable)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    //////////////////////////////////
    // email
    //////////////////////////////////

    private void submitEmail() {
        // Only the email is trimmed; the password is sent exactly as typed, spaces included.
        final String email = mEmailView.getText().toString().trim();
        final String password = mPasswordView.getText().toString();
        // Both fields are required in either mode; an empty one stops with a toast before any
        // request.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Util.showToast(this, getString(R.string.shell_error_enter_email_and_password));
            return;
        }

        if (!mSignUp) {
            // Signing in also reads the profile and the baby list of the account.
            BackendApi.runForceLoginTask(this, email, password, new BackendApi.ForceLoginTask.OnTaskCompleted() {
                @Override
                public void onForceLoginComplete(BackendResult<SignInResult> result) {
                    handleSignInResult(result);
                }
            });
            return;
        }

        // The confirmation must match the password exactly; a mismatch stops with a toast and
        // nothing is sent.
        if (!password.equals(mPasswordConfirmView.getText().toString())) {
            Util.showToast(this, getString(R.string.shell_error_password_mismatch));
            return;
        }
        new SignUpByEmailTask(email, password).execute();
    }

    private class SignUpByEmailTask extends AsyncTask<Void, Void, BackendResult<?>> {
        private final String mEmail;
        private final String mPassword;
        private ProgressDialog mProgress;

        SignUpByEmailTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is kept in the task so onPostExecute can dismiss it.
            mProgress = EvvoLinUtils.showCircleProgressDialog(LoginActivity.this);
        }

        @Override
        protected BackendResult<?> doInBackground(Void... voids) {
            // The email is checked first; if the check fails its result is returned and no account
            // is created.
            BackendResult<Void> check = Auth.checkEmail(mEmail);
            if (!check.isOk()) {
                return check;
            }
            // The new account is created with the device's default time zone id.
            return Auth.signUpByEmail(mEmail, mPassword, Util.getDefaultTimezoneId());
        }

        @Override
        protected void onPostExecute(BackendResult<?> result) {
            if (!Util.isActivityAlive(LoginActivity.this)) {
                return;
            }
            dismissProgress(mProgress);
            // A successful sign-up closes the screen directly; handleSignInResult and its status
            // check are not used here.
            if (result.isOk()) {
                onSignedIn();
            } else {
                BackendApi.defaultCheckErrorDialog(LoginActivity.this, result.getBackendError());
            }
        }
    }

    /**
     * Static so either task can close its own dialog; a dialog that is null or no longer showing
     * is skipped, and an exception from dismiss() is ignored.
     */
    private static void dismissProgress(ProgressDialog progress) {
        if (progress != null && progress.isShowing()) {
            try {
                progress.dismiss();
            } catch (Exception e) {
                // the window is already gone
            }
        }
    }

    //////////////////////////////////
    // provider
    //////////////////////////////////

    private void setProviderButton(int viewId, final String provider, final int titleResId) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProviderTokenDialog(provider, titleResId);
            }
        });
    }

    /**
     * Stand-in for the provider's own sign-in: the access token (and the account email) the
     * provider would hand over are entered here and passed to the backend.
     */
    private void showProviderTokenDialog(final String provider, int titleResId) {
        // The dialog layout is built in code, with a token field and an email field stacked
        // vertically.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 16, 48, 0);
        final EditText tokenView = new EditText(this);
        tokenView.setHint(R.string.shell_provider_token);
        layout.addView(tokenView);
        final EditText emailView = new EditText(this);
        emailView.setHint(R.string.shell_email);
        emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailView);

        new AlertDialog.Builder(this)
                .setTitle(titleResId)
                .setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The token is trimmed; an empty token makes OK just close the dialog
                        // without a request.
                        String token = tokenView.getText().toString().trim();
                        if (!TextUtils.isEmpty(token)) {
                            // The email may be empty; it is sent as entered, trimmed, together
                            // with the provider and the default time zone id.
                            new ProviderSignInTask(new SignUpProviderParams(token, provider,
                                    emailView.getText().toString().trim(), Util.getDefaultTimezoneId())).execute();
                        }
                    }
                })
                .show();
    }

    /**
     * Signs in with the provider token; an account not registered yet is signed up with it.
     */
    private class ProviderSignInTask extends AsyncTask<Void, Void, BackendResult<SignInResult>> {
        private final SignUpProviderParams mParams;
        private ProgressDialog mProgress;

        ProviderSignInTask(SignUpProviderParams params) {
            mParams = params;
        }

        @Override
        protected void onPreExecute() {
            mProgress = EvvoLinUtils.showCircleProgressDialog(LoginActivity.this);
        }

        @Override
        protected BackendResult<SignInResult> doInBackground(Void... voids) {
            // Sign-in reuses the token, provider and email from the sign-up params, so the
            // fallback sign-up below can send the same data.
            BackendResult<SignInResult> result = Auth.signInByProvider(
                    new SignInProviderParams(mParams.getAt(), mParams.getPt(), mParams.getEmail()));
            // Only the not-registered error triggers a sign-up; every other failure is returned
            // unchanged.
            if (!result.isOk() && BackendApi.ResponseErrorCode.NOT_REGISTERED_ACCOUNT.equals(
                    result.getBackendError().getCode())) {
                // The sign-up result replaces the sign-in result, so handleSignInResult sees
                // whichever call ran last.
                result = Auth.signUpByProvider(mParams);
            }
            return result;
        }

        @Override
        protected void onPostExecute(BackendResult<SignInResult> result) {
            if (!Util.isActivityAlive(LoginActivity.this)) {
                return;
            }
            dismissProgress(mProgress);
            // Provider sign-in and provider sign-up results both go through the same status check.
            handleSignInResult(result);
        }
    }

    //////////////////////////////////
    // find account
    //////////////////////////////////

    /**
     * Finds accounts by nickname, by the baby's name and birthday, or by the birthday alone,
     * whichever is filled in.
     */
    private void showFindAccountDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 16, 48, 0);
        final EditText nicknameView = new EditText(this);
        nicknameView.setHint(R.string.shell_nickname);
        layout.addView(nicknameView);
        final EditText babyNameView = new EditText(this);
        babyNameView.setHint(R.string.shell_baby_name);
        layout.addView(babyNameView);
        final EditText birthdayView = new EditText(this);
        birthdayView.setHint(R.string.shell_baby_birthday_digits);
        // The birthday field takes digits only.
        birthdayView.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(birthdayView);

        new AlertDialog.Builder(this)
                .setTitle(R.string.shell_find_account)
                .setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String nickname = nicknameView.getText().toString().trim();
                        String babyName = babyNameView.getText().toString().trim();
                        String birthday = birthdayView.getText().toString().trim();

                        Account.FindType type;
                        FindAccountParams params;
                        // The first filled field wins: with both a nickname and a birthday, only
                        // the nickname is searched; a baby name is sent with the birthday even
                        // when that is empty.
                        if (!TextUtils.isEmpty(nickname)) {
                            type = Account.FindType.USER;
                            params = new FindAccountUserParams(nickname);
                        } else if (!TextUtils.isEmpty(babyName)) {
                            type = Account.FindType.BABY;
                            params = new FindAccountBabyParams(babyName, birthday);
                        } else if (!TextUtils.isEmpty(birthday)) {
                            type = Account.FindType.BIRTHDAY;
                            params = new FindAccountBirthdayParams(birthday);
                        } else {
                            // With all three fields empty, OK just closes the dialog and no search
                            // runs.
                            return;
                        }
                        findAccount(type, params);
                    }
                })
                .show();
    }

    private void findAccount(Account.FindType type, FindAccountParams params) {
        AccountSyncManager.getInstance().runFindAccountTask(this, type, params,
                new AccountSyncManager.OnFindResultListener() {
                    @Override
                    public void done(boolean success, @Nullable FindAccountResult[] findAccountResults) {
                        // A failed search or a null list shows nothing here.
                        if (!success || findAccountResults == null) {
                            return;
                        }
                        // One line per found account, with its email and login method.
                        String[] lines = new String[findAccountResults.length];
                        for (int i = 0; i < findAccountResults.length; i++) {
                            lines[i] = getString(R.string.shell_format_account_found,
                                    findAccountResults[i].getEmail(), findAccountResults[i].getLogin_method());
                        }
                        // The lines have no click listener; the dialog only lists the accounts.
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(R.string.shell_accounts_found)
                                .setItems(lines, null)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                });
    }
}
