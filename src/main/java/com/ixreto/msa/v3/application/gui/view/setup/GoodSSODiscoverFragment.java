/*
 * Runs a LoginFlow against the account held by AuthRegistry to learn whether it offers GOOD_SSO,
 * and reports the outcome to a listener. LoginFlow calls back onDetails, which is forwarded
 * unchanged, and onAccountList, which becomes onGoodSsoFound, onNoGoodSso or onDiscoveryFailed.
 * The flow is created and started in onCreate and torn down when the view is destroyed.
 */
package com.ixreto.msa.v3.application.gui.view.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixreto.R;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.sso.login.AccountCallback;
import com.ixreto.sso.login.LoginFlow;

import java.util.ArrayList;

public class GoodSSODiscoverFragment extends Fragment implements AccountCallback {
    private LoginFlow discoverer;
    private GoodSSODiscoverListener listener;

    public interface GoodSSODiscoverListener {
        void onDiscoveryResult(int statusCode, Entity account);

        void onDiscoveryFailed(int statusCode);

        void onNoGoodSso();

        void onGoodSsoFound();
    }

    private void initDiscoverer() {
		discoverer = new LoginFlow(this, getActivity());
        discoverer.showPinPrompt();
    }

    public void setListener(GoodSSODiscoverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDetails(int statusCode, Entity account) {
        if (listener != null) {
            listener.onDiscoveryResult(statusCode, account);
        }
    }

    @Override
    public void onAccountList(int statusCode, ArrayList<AuthType> accounts) {
        // Success needs status 0 and a non-null list; for example, status 0 with a null list goes
        // to onDiscoveryFailed(0).
        if (statusCode == 0 && accounts != null) {

	        if (accounts.contains(AuthType.GOOD_SSO)) {
		        if (listener != null) {
                    listener.onGoodSsoFound();
                }
	        } else {
		        if (listener != null) {
                    listener.onNoGoodSso();
                }
	        }

        } else {
          if (listener != null) {
              listener.onDiscoveryFailed(statusCode);
          }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initDiscoverer has to run first, because finishSso is called on the discoverer it
        // assigns.
        initDiscoverer();
        discoverer.finishSso(AuthRegistry.getInstance().getAccount());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_configure_goodsso, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The flow is released with the view, even though it was created in onCreate.
        if (discoverer != null) {
            discoverer.onDestroy();
        }
    }
}
