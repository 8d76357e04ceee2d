/*
 * Turns the outcome of an SSO session run into success or an error on the LoginView. It creates a
 * SavedSearchTaskRunner as its session with itself as callback, so startSession and onDestroy
 * drive that runner. The runner's results return through onResult. Success also requires the
 * current user's settings to allow the configured end-user scope.
 */
package com.ixreto.sso.login;

import android.content.Context;
import android.util.Pair;

import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.login.presenter.SavedSearchTaskRunner;
import com.ixreto.msa.v3.application.presentation.views.activities.ApiActivity;

public class LoginPresenter implements SsoSessionCallbacks, ResultCallback
{
    private LoginView view;
    private Context context;
    private SsoSession session;

    public LoginPresenter(LoginView view, Context context)
    {
        this.view = view;
        this.context = context;
        session = new SavedSearchTaskRunner(this, context);
    }

    @Override
    public void onResult(int result, Pair<AccountSettings, Entity> account)
    {
        if (result == 0)
        {
            AuthRegistry registry = AuthRegistry.getInstance();
            // A non-empty key stores the returned settings under that key as given, while the
            // lookup below uses the session user's key lowercased.
            if (account != null && account.second != null && account.second.getKey() != null && account.second.getKey().length() > 0)
                registry.putAccountSettings(account.second.getKey(), account.first);
            AccountSettings userSettings = null;
            Entity currentUser = registry.getSession();
            if (currentUser != null && currentUser.getKey() != null && currentUser.getKey().length() > 0)
                userSettings = registry.getAccountSettings().get(currentUser.getKey().toLowerCase());

            // If no settings are found for the current user, neither onSuccess nor showError is
            // called.
            if (userSettings != null)
            {
                String scope = ManagedAppConfig.getInstance(this.context).getEndUserScope();
                if (userSettings.isEnabled(scope))
                {
                    if (view != null)
                        view.onSuccess();
                } else if (view != null)
                {
                    // The current account is not allowed for the configured scope
                    view.showError(28);
                }
            }
        } else
        {
            // Results 12 and 37 also open the account update screen when the context is an
            // ApiActivity, and the error is shown either way. For example, 37 from an ApiActivity
            // calls openUpdateAccount and then showError(37).
            if (12 == result || 37 == result)
            {
                if (context instanceof ApiActivity)
                {
                    ApiActivity activity = (ApiActivity) context;
                    activity.openUpdateAccount();
                }
            }
            if (view != null)
                view.showError(result);
        }
    }

    @Override
    public void startSession()
    {
        if (this.session != null)
            session.startSession();
    }

    @Override
    public void onDestroy(){
        if (this.session != null) this.session.release();
    }

    @Override
    public void showPinPrompt()
    {

    }

    @Override
    public void showError()
    {

    }
}
