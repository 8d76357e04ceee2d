/*
 * Hosts a login presenter during account setup and turns its outcome into listener calls. onCreate
 * builds the presenter, asks it for a PIN prompt and then starts the session. The presenter
 * reports back through onSuccess or showError, which become onSaved or onFailed on the registered
 * listener. The presenter is told to tear down when the view is destroyed.
 */
package com.ixreto.msa.v3.application.gui.view.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixreto.R;
import com.ixreto.sso.login.LoginPresenter;
import com.ixreto.sso.login.LoginView;
import com.ixreto.sso.login.SsoSessionCallbacks;

public class AccountSettingFragment extends Fragment implements LoginView {
    private SsoSessionCallbacks presenter;
    private AccountSettingListener listener;

    public interface AccountSettingListener {
        void onSaved();

        void onFailed(int errorId);
    }

    /**
     * Public and repeatable: each call builds a new presenter bound to the current activity,
     * replacing the previous one, and asks it again for the PIN prompt.
     */
    public void initPresenter() {
		presenter = new LoginPresenter(this, getActivity());
        presenter.showPinPrompt();
    }

    public void setListener(AccountSettingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        // The listener is optional; with none registered, a successful result is simply dropped.
        if (listener != null) {
            listener.onSaved();
        }
    }

    @Override
    public void showError(int resId) {
        if (listener != null) {
            listener.onFailed(resId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before startSession, because presenter is only assigned inside initPresenter
        // and would otherwise be null here.
        initPresenter();
        presenter.startSession();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_account_setting, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The presenter is created in onCreate but released with the view, so teardown is bound to
        // the view lifecycle.
        if (presenter != null) {
            presenter.onDestroy();
        }
    }
}
