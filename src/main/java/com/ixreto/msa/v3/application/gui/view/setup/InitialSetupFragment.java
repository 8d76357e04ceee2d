/*
 * First setup screen, with a login button that moves the host SetupActivity to the AUTHENTICATION
 * step. A single-thread executor checks in the background whether the device is rooted. If it is
 * and the root warning was not yet accepted, the click shows the warning first and continues to
 * authentication once the dialog reports any result. The executor is shut down in onDestroy.
 */
package com.ixreto.msa.v3.application.gui.view.setup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.ixreto.AppConstants;
import com.ixreto.R;
import com.ixreto.android.uem2.application.utils.ImageUtils;
import com.ixreto.device.DevicePlatform;
import com.ixreto.security.RootChecker;
import com.ixreto.security.RootDetector;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InitialSetupFragment extends Fragment {
    private Button loginButton;
    /**
     * Written on the executor thread and read on the UI thread; until checkPermissions has run it
     * stays false, and a click goes straight to authentication.
     */
    private boolean needsPermission;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private RootChecker permissionChecker = new RootDetector();

    private void onLoginClicked(LayoutInflater inflater, View view) {
        if (needsPermission && !permissionChecker.hasAcceptedRootWarning(inflater.getContext())) {
            // The dialog callback ignores which button was pressed, so any result continues to
            // authentication.
            permissionChecker.showRootWarning((dialog, which) -> onPermissionResult(view, dialog, which), inflater.getContext());
        } else {
            openAuthentication(view);
        }
    }

    private void checkPermissions() {
        needsPermission = permissionChecker.isRooted();
    }

    private void openAuthentication(View view) {
        // Only the login button id proceeds; the host must be a SetupActivity, and a finishing
        // activity is left alone.
        if (view.getId() == R.id.initial_setup_login_BT) {
            SetupActivity activity = (SetupActivity) getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.goToState(SetupActivity.SetupStep.AUTHENTICATION);
            }
        }
    }

    private void onPermissionResult(View view, DialogInterface dialogInterface, int which) {
        openAuthentication(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the executor and needsPermission across configuration
        // changes, while onCreateView runs again for each new view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_initial_setup, container, false);

        loginButton = v.findViewById(R.id.initial_setup_login_BT);
        loginButton.setOnClickListener(view1 -> onLoginClicked(inflater, view1));

        // Each onCreateView queues another root check on the same single thread.
        executor.execute(this::checkPermissions);

        // On BlackBerry 10 platforms in portrait, the button's top margin becomes 32dp converted
        // to pixels, and its other margins are kept.
        if (AppConstants.platform == DevicePlatform.EBlackBerry10 ||
                AppConstants.platform == DevicePlatform.EBlackBerry10Pro) {
            boolean isPortraitMode = DeviceInfo.getInstance().isPortrait(getActivity());
            if (isPortraitMode) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) loginButton.getLayoutParams();
                llp.setMargins(llp.leftMargin, ImageUtils.dpToPixels(getActivity(), 32), llp.rightMargin, llp.bottomMargin);
                loginButton.setLayoutParams(llp);
            }
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets an already queued check finish but accepts no new tasks; with a retained
        // instance this runs only when the fragment is really destroyed.
        executor.shutdown();
    }
}
