/*
 * Coordinates login between a LoginScreen or an AccountCallback listener and an AuthNavigator that
 * is created with this flow. Credentials and path choices go out to the navigator. Request results
 * come back through the LoginEvents methods, which choose what to show by status code and the
 * current step. Each constructor sets only one of screen and listener, so the methods check which
 * one is present. The current step is static and is shared by every instance.
 */
package com.ixreto.sso.login;

import android.content.Context;

import com.ixreto.android.uem2.application.rest.response.SAMLPathsResponse;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.AuthService;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Challenge;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.login.presenter.LoginPresenter;
import com.ixreto.msa.v3.application.presentation.extras.ApiErrorHandler;

import java.util.ArrayList;
import java.util.Collection;

public class LoginFlow implements CredentialsInput, LoginEvents
{
    /**
     * Nothing in this class moves the step off NONE, so other code has to call setCurrentStep
     * before the verification-code branch of onVerificationResult can apply.
     */
    private static AuthStep currentStep = AuthStep.NONE;
    private Context context;
    private AuthNavigator navigator;
    private AccountCallback listener;
    private LoginScreen screen;

    public LoginFlow(LoginScreen screen, Context context)
    {
        this.context = context;
        navigator = new LoginPresenter(this, context);
        this.screen = screen;
    }

    /**
     * In listener mode screen stays null, so SAML responses are dropped and failures are reported
     * to the listener instead.
     */
    public LoginFlow(AccountCallback listener, Context context)
    {
        this.context = context;
        navigator = new LoginPresenter(this, context);
        this.listener = listener;
    }

    public static AuthStep getCurrentStep()
    {
        return currentStep;
    }

    public static void setCurrentStep(AuthStep step)
    {
        currentStep = step;
    }

    @Override
    public void onSamlResponse(int status, SAMLPathsResponse samlPathsResponse)
    {
        // The response is shown only when the error handler returns true for the status, and
        // progress is hidden in every case.
        if (screen != null)
        {
            screen.hideProgress();
            boolean showMessage = ApiErrorHandler.handleLoginError(context, status);
            if (showMessage)
                screen.showSamlResponse(status, samlPathsResponse);

        }
    }

    @Override
    public void onAccounts(int status, ArrayList<AuthType> accounts)
    {
        // A listener takes precedence and receives the status and list unfiltered, so the SAML and
        // GOOD_SSO handling below never applies to it.
        if (listener != null)
        {
            listener.onAccountList(status, accounts);
        } else if (ApiErrorHandler.handleLoginError(context, status) && accounts != null && !accounts.isEmpty())
        {
            // This point is reached only when the handler accepts the status and the list has
            // entries. For example, [GOOD_SSO, SAML] switches the navigator to progress and leaves
            // the screen's progress showing, while [GOOD_SSO] alone reaches the screen as an empty
            // list.
            if (accounts.contains(AuthType.SAML))
            {
                if (navigator != null)
                {
                    navigator.showProgress();
                }
            } else
            {
                if (accounts.contains(AuthType.GOOD_SSO))
                {
                    // This removes one occurrence from the caller's own list, so the caller sees
                    // the change.
                    accounts.remove(AuthType.GOOD_SSO);
                }
                if (screen != null)
                {
                    screen.hideProgress();
                    screen.showAccounts(status, accounts);
                }
            }
        } else if (screen != null)
        {
            // This branch covers a rejected status as well as a null or empty list, and the screen
            // gets null.
            screen.hideProgress();
            screen.showAccounts(status, null);
        }
    }

    @Override
    public void onFailure(int status)
    {
        // When there is no screen, the listener gets status 0 and the registry's current session,
        // whatever the failure status was.
        if (screen != null)
        {
            screen.hideProgress();
            boolean showMessage = ApiErrorHandler.handleLoginError(context, status);
            if (showMessage)
                screen.showRetry();
        } else if (listener != null)
        {
            listener.onDetails(0, AuthRegistry.getInstance().getSession());
        }
    }

    @Override
    public void onVerificationResult(int status, Entity entity, Challenge challenge)
    {
        // During code verification these statuses are shown on the screen
        if (currentStep == AuthStep.VERIFICATION_CODE &&
                (status == 25 ||
                        status == 19 ||
                        status == 18 ||
                        status == 26 ||
                        status == 35 ||
                        status == 4 ||
                        status == 23))
        {
            // Only statuses 25, 19, 18, 26, 35, 4 and 23 during VERIFICATION_CODE land here. The
            // same statuses at any other step go through the error handler below.
            if (screen != null)
            {
                screen.hideProgress();
                screen.showCodeResult(status, entity);

            }
        } else if (ApiErrorHandler.handleLoginError(context, status))
        {
            // Changes happen only for a non-empty entity key and an AuthRegistry session.
            // Otherwise nothing further happens and progress stays visible.
            AuthService session = AuthManager.getInstance().getSession();
            if (entity != null && entity.getKey() != null && entity.getKey().length() > 0)
            {
                Collection<Entity> entityList = new ArrayList<>();
                entityList.add(entity);
                if (session instanceof AuthRegistry)
                {
                    session.setSession(entity);
                    AuthRegistry registry = (AuthRegistry) session;
                    registry.updateSessions(entityList);
                    AccountSettings accountSettings = null;
                    if (registry.getAccountSettings() != null)
                    {
                        // The "ALL" settings entry is created with null when absent, and its
                        // default_user is set to the entity's key before the navigator shows it.
                        accountSettings = registry.getAccountSettings().get("ALL");
                    }
                    if (accountSettings == null)
                    {
                        accountSettings = new AccountSettings(null);
                        registry.getAccountSettings().put("ALL", accountSettings);
                    }
                    accountSettings.putString("default_user", entity.getKey());
                    if (navigator != null)
                    {
                        navigator.showAccounts(accountSettings);
                    }
                }
            }
        } else if (status == 17)
        {
            // Statuses 17 and 27 get their own screens only when the handler rejected them. For
            // example, 17 during VERIFICATION_CODE is not in the list above, so it reaches
            // showDetails only if handleLoginError returns false.
            if (screen != null)
            {
                screen.hideProgress();
                screen.showDetails(entity, challenge);

            }
        } else if (status == 27)
        {
            if (screen != null)
            {
                screen.hideProgress();
                screen.showSamlLogin();
            }
        } else if (screen != null)
        {
            screen.hideProgress();
        }
    }

    @Override
    public void onUsername(String username)
    {
        // Progress is shown before the username is handed on, so that a later result callback can
        // hide it.
        if (navigator != null)
        {
            if (screen != null)
            {
                screen.showProgress();
                navigator.showUsername(username);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (navigator != null)
        {
            navigator.reset();
        }
    }

    @Override
    public void onPassword(String password)
    {
        // Only the navigator is checked here and screen is used directly, so this method expects a
        // flow built with a LoginScreen. The same holds for onSamlPathSelected and startSso.
        if (navigator != null)
        {
            screen.showProgress();
            navigator.showPassword(password);
        }
    }

    @Override
    public void onSamlPathSelected(CredentialSession paths)
    {
        if (navigator != null)
        {
            screen.showProgress();
            navigator.showPaths(paths);
        }
    }

    public void startSso(CredentialSession paths, String samlPath)
    {
        if (navigator != null)
        {
            screen.showProgress();
            navigator.showPathFor(paths, samlPath);
        }
    }

    public void finishSso(CredentialSession paths)
    {
        // No progress is shown and screen is not touched, so this also runs in listener mode.
        if (navigator != null)
        {
            navigator.showPathSelection(paths);
        }
    }

    @Override
    public void showPinPrompt()
    {

    }

    @Override
    public void showError()
    {

    }

    public enum AuthStep
    {
        NONE, USERNAME, PASSWORD, VERIFICATION_CODE, SAML
    }
}
