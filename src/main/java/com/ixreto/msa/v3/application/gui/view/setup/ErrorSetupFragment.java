/*
 * Shows a setup error and offers Retry and Logout, forwarding each choice to an
 * ErrorSetupListener. The arguments "genericTitle", "genericMessage" and "NoLogoutNeeded" control
 * the texts and whether Logout is shown.
 */
package com.ixreto.msa.v3.application.gui.view.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixreto.R;

public class ErrorSetupFragment extends Fragment implements View.OnClickListener {
    private Button               logoutButton;
    private Button               retryButton;
    private ErrorSetupListener listener;

    public interface ErrorSetupListener {
        void onRetry();

        void onLogout();
    }

    public void setListener(ErrorSetupListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this handler and are told apart by id; without a listener, clicks are
        // ignored.
        if (view.getId() == logoutButton.getId()) {
            if (listener != null) {
                listener.onLogout();
            }
        } else if (view.getId() == retryButton.getId()) {
            if (listener != null) {
                listener.onRetry();

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_error_setup, container, false);

        TextView title = v.findViewById(R.id.error_setup_title_TV);
        TextView message = v.findViewById(R.id.error_setup_message_TV);

        logoutButton = (Button) v.findViewById(R.id.error_setup_logout_BT);
        retryButton = (Button) v.findViewById(R.id.error_setup_retry_BT);

        logoutButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        // set texts
        String errTitle = getArguments().getString("genericTitle");
        title.setText(errTitle != null ? errTitle : "");

        String errMsg = getArguments().getString("genericMessage");
        message.setText(errMsg != null ? errMsg : "");
        // A missing message hides its view entirely, while a missing title just shows empty text.
        message.setVisibility(errMsg == null ? View.GONE : View.VISIBLE);

        // getBoolean defaults to false, so Logout stays visible unless the flag is present and
        // true.
        boolean shouldHideLogout = getArguments().getBoolean("NoLogoutNeeded");
        if (shouldHideLogout) {
            logoutButton.setVisibility(View.GONE);
        }

        return v;
    }
}
