/*
 * Runs a sign-in screen that moves through username, password, verification-code and SAML browser
 * steps, with the static LoginFlow current step deciding how back presses and code results are
 * handled. It hosts AuthenticationFragment in the container and pushes AuthenticationCodeFragment
 * onto the back stack for the code step. Both fragments get one shared LoginFlow as listener,
 * including after the activity is recreated. The overridden show and hide methods react to login
 * results, and most of them check isAlive first so results that arrive late do nothing. A SAML
 * redirect that comes back through onNewIntent with a key and a true status marks the registry
 * account as SAML and starts SSO.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.SAMLPathsResponse;
import com.ixreto.msa.v3.application.gui.view.setup.AuthenticationCodeFragment;
import com.ixreto.msa.v3.application.gui.view.setup.AuthenticationFragment;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.views.dialogs.MessageAlertDialog;
import com.ixreto.sso.login.LoginFlow;
import com.ixreto.sso.login.LoginScreen;
import com.ixreto.account.async.TaskManager;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Challenge;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.keyboard.SamlUrlHelper;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;

import java.util.ArrayList;
import java.util.Map;

public class AuthenticationActivity extends ConnectableActivity implements LoginScreen, View.OnClickListener {

    //AUTHENTICATION
    private AuthenticationFragment authenticationFragment;
    /**
     * Created lazily in onCreate or onNewIntent with this activity as both arguments, and handed
     * to every fragment as its listener; its onDestroy runs when the activity is destroyed.
     */
    private LoginFlow authenticationController;

    /**
     * Progress overlay; showProgress and hideProgress null-check it rather than assume the layout
     * has it.
     */
    private View loadingView;
    private TextView toolbarTitleView;
    private ImageButton cancelButton;

    /**
     * Used when nothing can open the identity-provider URL; both buttons only dismiss the dialog.
     */
    private void showNoBrowserError() {
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(R.string.no_browser)
                .setMessage(R.string.no_browser_information)
                .setPositiveButton(R.string.uem_ok, null)
                .setNegativeButton(R.string.uem_cancel, null)
                .show();
    }

    /**
     * Acts only while the step is VERIFICATION_CODE, so results that arrive after the user has
     * left that step are dropped. Codes 18 and 26 keep the code screen open with a wrong-code
     * message. Codes 19, 25, 35 and 23 show their message, pop the code fragment and return to the
     * username step. For example, result 25 with an account keyed "a" shows the expired message,
     * pops, and prefills "a"; with a null account it prefills "". Code 4 opens a dialog and any
     * other code is ignored.
     */
    @Override
    public void showCodeResult(int result, Entity account) {
        if (LoginFlow.getCurrentStep().equals(LoginFlow.AuthStep.VERIFICATION_CODE)) {
            switch (result) {
                case 18:
                case 26: {
                    MessageAlertDialog.showResMessage(this, R.string.msa_error_wrong_code);
                    break;
                }
                case 19: {
                    MessageAlertDialog.showResMessage(this, R.string.msa_verification_code_blocked);
                    getSupportFragmentManager().popBackStackImmediate();
                    if (account != null) {
                        showUsernameStep(account.getKey());
                    } else {
                        showUsernameStep("");
                    }
                    break;
                }
                case 25: {
                    MessageAlertDialog.showResMessage(this, R.string.msa_verification_code_expired);
                    getSupportFragmentManager().popBackStackImmediate();
                    if (account != null) {
                        showUsernameStep(account.getKey());
                    } else {
                        showUsernameStep("");
                    }
                    break;
                }
                case 35: {
                    MessageAlertDialog.showResMessage(this, R.string.msa_verification_code_expired);
                    getSupportFragmentManager().popBackStackImmediate();
                    if (account != null) {
                        showUsernameStep(account.getKey());
                    } else {
                        showUsernameStep("");
                    }
                    break;
                }
                case 23: {
                    MessageAlertDialog.showResMessage(this, R.string.error_update_app);
                    getSupportFragmentManager().popBackStackImmediate();
                    if (account != null) {
                        showUsernameStep(account.getKey());
                    } else {
                        showUsernameStep("");
                    }
                    break;
                }
                case 4: {
                    // The listener keeps the account so that after the reset the username step can
                    // be prefilled with its key.
                    MessageAlertDialog.showResMessageWithOk(this, R.string.error_remote_wipe_message, R.string.uem_close, new RemoteWipeListener(this, account));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Reached from a back press on the password step; it passes null, whereas the other paths pass
     * the account key or "".
     */
    public void goBackToUsername() {
        showUsernameStep(null);
    }

    /**
     * Sets the step before updating the fragment so the next back press leaves the activity. It
     * leaves the back stack alone, so callers pop the code fragment first. It does nothing when
     * isAlive is false.
     */
    public void showUsernameStep(String username) {
        if (isAlive()) {
            LoginFlow.setCurrentStep(LoginFlow.AuthStep.USERNAME);
            authenticationFragment.setUsername(username);
        }
    }

    /**
     * False while the fragment field is unset, which includes a restore where the fragment manager
     * could not bring the username fragment back. It is also false once the activity is finishing.
     * UI callbacks check it so late results don't touch a dead screen.
     */
    public boolean isAlive() {
        return this.authenticationFragment != null && !isFinishing();
    }

    @Override
    public void onClick(View view) {
        // Sends the toolbar cancel button through onBackPressed so it follows the same step rules
        // as the system back key.
        if (view.getId() == this.cancelButton.getId()) {
            this.onBackPressed();
        }
    }

    /**
     * Shows a password-expired dialog. Its portal button opens the webmail URL for the current
     * registry account in whatever app handles ACTION_VIEW; the other button just dismisses.
     */
    @Override
    public void showSamlLogin() {
        if (isAlive()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);
            builder.setMessage(getResources().getString(R.string.error_password_expired));
            builder.setPositiveButton(getResources().getText(R.string.uem_visit_portal), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // This DeviceInfo is the fully qualified core one, not the presentation
                    // DeviceInfo imported for lockPortrait.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(com.ixreto.core.common.util.DeviceInfo.getInstance().getWebmailUrl(AuthRegistry.getInstance().getAccount())));
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(getResources().getText(R.string.uem_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void setToolbarTitle(String text) {
        if (isAlive()) {
            if (this.toolbarTitleView != null) {
                this.toolbarTitleView.setText(text);
            }
        }
    }

    /**
     * Ignores result and opens the identity-provider URL from samlPaths only after checking that a
     * default handler exists with a non-empty package name; otherwise it shows the no-browser
     * dialog. A redirect back into this activity is handled in onNewIntent.
     */
    @Override
    public void showSamlResponse(int result, SAMLPathsResponse samlPaths) {
        if (isAlive()) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(samlPaths.getIdpUrl()));
            // MATCH_DEFAULT_ONLY counts only activities in the default category, and a null result
            // means nothing could open the URL.
            ResolveInfo resolveInfo = getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                String chosenBrowser = resolveInfo.activityInfo.packageName;
                if (chosenBrowser != null && !chosenBrowser.isEmpty()) {
                    startActivity(browserIntent);
                } else {
                    showNoBrowserError();
                }
            } else {
                showNoBrowserError();
            }
        }
    }

    /**
     * Result 0 with a null list shows invalid credentials, pops, and returns to username only when
     * the registry has an account, with no "" fallback here. Result 0 with any list, even an empty
     * one, moves to the password step. A non-zero result re-enables the username field only while
     * the step is USERNAME.
     */
    @Override
    public void showAccounts(int result, ArrayList<AuthType> authTypes) {
        if (isAlive()) {
            if (result == 0) {
                if (authTypes == null) {
                    MessageAlertDialog.showResMessage(this, R.string.error_invalid_credentials);

                    getSupportFragmentManager().popBackStackImmediate();
                    Entity account = AuthRegistry.getInstance().getAccount();
                    if (account != null) {
                        showUsernameStep(account.getKey());
                    }
                } else {
                    authenticationFragment.showPasswordStep();
                }
            } else if (LoginFlow.getCurrentStep().equals(LoginFlow.AuthStep.USERNAME)) {
                authenticationFragment.setUsernameEnabled(true);
            }
        }
    }

    /**
     * Left empty so this screen never shows a PIN lock.
     */
    @Override
    protected void showPinlock() {
        //do nothing
    }

    /**
     * Bundles the account and challenge as parcelables under "account" and "param" for the code
     * fragment.
     */
    @Override
    public void showDetails(Entity account, Challenge param) {
        if (isAlive()) {
            Bundle data = new Bundle();
            data.putParcelable("account", account);
            data.putParcelable("param", param);

            AuthenticationCodeFragment codeFragment = new AuthenticationCodeFragment();
            codeFragment.setArguments(data);
            codeFragment.setListener(authenticationController);

            // addToBackStack lets the popBackStackImmediate calls in the error, back and wipe
            // paths remove the code fragment and reveal the username fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.authentication_container, codeFragment)
                    .addToBackStack(null)
                    .commit();
            // commit is asynchronous, so the step is set here and showCodeResult and onBackPressed
            // treat the screen as code entry even before the transaction runs.
            LoginFlow.setCurrentStep(LoginFlow.AuthStep.VERIFICATION_CODE);
        }
    }

    @Override
    public void hideProgress() {
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard before covering the form; it does neither when the overlay view is
     * missing.
     */
    @Override
    public void showProgress() {
        if (this.loadingView != null) {
            hideKeyboard();
            this.loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The step decides the action. USERNAME resets the step to NONE and lets the default back
     * behaviour run. PASSWORD returns to username. VERIFICATION_CODE asks for confirmation first.
     * SAML pops and returns to username without asking. Any other step, such as NONE, uses the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (LoginFlow.getCurrentStep().equals(LoginFlow.AuthStep.USERNAME)) {
            LoginFlow.setCurrentStep(LoginFlow.AuthStep.NONE);
            super.onBackPressed();
        } else if (LoginFlow.getCurrentStep().equals(LoginFlow.AuthStep.PASSWORD)) {
            goBackToUsername();
        } else if (LoginFlow.getCurrentStep().equals(LoginFlow.AuthStep.VERIFICATION_CODE)) {
            if (isAlive()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);
                builder.setTitle(getResources().getText(R.string.uem_verification_warning_title));
                builder.setMessage(getResources().getText(R.string.uem_verification_warning_question));
                builder.setPositiveButton(getResources().getText(R.string.uem_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Sets the step before popping so it becomes USERNAME even if
                        // showUsernameStep skips its work because the activity is no longer alive.
                        LoginFlow.setCurrentStep(LoginFlow.AuthStep.USERNAME);
                        dialog.cancel();
                        getSupportFragmentManager().popBackStackImmediate();
                        Entity account = AuthRegistry.getInstance().getAccount();
                        if (account != null) {
                            showUsernameStep(account.getKey());
                        } else {
                            showUsernameStep("");
                        }
                    }
                });
                builder.setNegativeButton(getResources().getText(R.string.uem_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                // Tapping outside the dialog or pressing back cannot dismiss it; the user has to
                // choose a button.
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else if (LoginFlow.getCurrentStep().equals(LoginFlow.AuthStep.SAML)) {
            getSupportFragmentManager().popBackStackImmediate();
            Entity account = AuthRegistry.getInstance().getAccount();
            if (account != null) {
                showUsernameStep(account.getKey());
            } else {
                showUsernameStep("");
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only phones are locked to portrait; tablets keep rotating.
     */
    @Override
    public void lockPortrait() {
        if (!DeviceInfo.getInstance().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * On a fresh start it takes the service messenger from the extras, shares it through
     * TaskManager, and adds the username fragment under the tag "authentication_fragment". On
     * recreation it reads no extras; it builds a new controller and attaches it to the restored
     * fragments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        this.loadingView = findViewById(R.id.authentication_loading);
        this.toolbarTitleView = findViewById(R.id.authentication_toolbar_title_TV);
        this.cancelButton = findViewById(R.id.authentication_toolbar_cancel_IB);
        this.cancelButton.setOnClickListener(this);
        if (savedInstanceState == null) {
            if (getIntent() != null && getIntent().getExtras() != null) {
                // Without this class loader the Messenger parcelable in the extras could not be
                // unmarshalled.
                getIntent().getExtras().setClassLoader(Messenger.class.getClassLoader());
                this.serviceMessenger = getIntent().getExtras().getParcelable("service_messenger");
                TaskManager.getInstance().setMessenger(this.serviceMessenger);
            }

            if (authenticationController == null) {
                authenticationController = new LoginFlow(this, this);
            }
            authenticationFragment = new AuthenticationFragment();
            authenticationFragment.setListener(authenticationController);

            // The tag is what the recreation branch uses to find this fragment again.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.authentication_container, authenticationFragment, "authentication_fragment")
                    .commit();
        } else {
            if (authenticationController == null) {
                authenticationController = new LoginFlow(this, this);
            }
            // If this lookup fails the field stays null, so isAlive stays false and the guarded
            // callbacks do nothing.
            Object restored = getSupportFragmentManager().findFragmentByTag("authentication_fragment");
            if (restored instanceof AuthenticationFragment) {
                authenticationFragment = (AuthenticationFragment) restored;
                authenticationFragment.setListener(authenticationController);
            }
            // When the code step was on screen, the code fragment fills the container, so it is
            // found by id rather than by tag.
            Object current = getSupportFragmentManager().findFragmentById(R.id.authentication_container);
            if (current instanceof AuthenticationCodeFragment) {
                ((AuthenticationCodeFragment) current).setListener(authenticationController);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (authenticationController != null) {
            authenticationController.onDestroy();
        }
    }

    /**
     * Handles only data URIs that contain the SAML marker; any other URI is ignored. If the parsed
     * map holds key "abc" and status "TRUE", SSO starts with "abc". A missing or empty key, or any
     * status other than "true" in any case, shows the failure message and finishes.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri uri = intent.getData();
        if (uri != null && uri.toString().contains("com.ixreto.mobile.saml")) {
            String url = uri.toString();
            Map<String, String> infoMap = SamlUrlHelper.parseUrlParameters(url);

            String key = infoMap.get("key");
            String samlStatus = infoMap.get("status");

            if (key == null || org.apache.commons.lang.StringUtils.isEmpty(key) || !"true".equalsIgnoreCase(samlStatus)) {
                MessageAlertDialog.showResMessage(this, R.string.error_saml_login_fail_message);
                finish();
            } else {
                // A missing registry account also fails and finishes. When it is present, it must
                // be a MailAccount for the cast below; it is switched to the SAML type and its
                // client id is cleared before SSO starts.
                CredentialSession session = AuthRegistry.getInstance().getAccount();
                if (session == null) {
                    MessageAlertDialog.showResMessage(this, R.string.error_saml_login_fail_message);
                    finish();
                    return;
                }
                ((MailAccount) session).setType(AuthType.SAML.ordinal());
                session.setClientId("");
                if (authenticationController == null) {
                    authenticationController = new LoginFlow(this, this);
                }
                authenticationController.startSso(session, key);
                // Picks up TaskManager's current messenger, so the field and getServiceMessenger
                // point to the same one.
                this.serviceMessenger = TaskManager.getInstance().getMessenger();
                TaskManager.getInstance().setMessenger(this.serviceMessenger);
            }
        }
    }

    /**
     * Reports result code 1001 with an empty intent and then finishes.
     */
    @Override
    public void showRetry() {
        if (isAlive()) {
            Intent intent = new Intent();
            // getParent is non-null only when this activity is embedded as a child, and then the
            // parent carries the result.
            if (getParent() == null) {
                setResult(1001, intent);
            } else {
                getParent().setResult(1001, intent);
            }
            finish();
        }
    }
}
