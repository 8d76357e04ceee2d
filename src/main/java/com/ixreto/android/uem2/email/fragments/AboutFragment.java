package com.ixreto.android.uem2.email.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixreto.AppConstants;
import com.ixreto.R;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.auth.CredentialSession;
import com.ixreto.device.DevicePlatform;

import java.time.ZonedDateTime;

/**
 * About screen fragment.
 */
public class AboutFragment extends Fragment {

    /** The URL for the privacy statement. */
    private static String privacyUrl = "https://www.vendor.example/privacy-statement/";

    /**
     * Handles opening of an URL in the appropriate app.
     *
     * @param url The URL to open.
     */
    private void openUrl(String url) {
        // An implicit view intent lets the system choose the handling app; startActivity throws
        // ActivityNotFoundException if no app can handle it.
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes, although the view itself is
        // still rebuilt here each time.
        setRetainInstance(true);
        View layout = inflater.inflate(R.layout.about, container, false);
        TextView appName = layout.findViewById(R.id.uem_about_application_name_txt);
        appName.setText("Examplesoft Mobile");

        //get version name from the package info
        TextView version = layout.findViewById(R.id.uem_about_application_version_txt);
        try {
            // Looks up this app's own package; the flag 0 asks for no extra package details, since
            // only versionName is needed.
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            version.setText(String.valueOf(versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup leaves the version text blank instead of breaking the screen.
            version.setText("");
        }

        if (AppConstants.platform == DevicePlatform.EGood){
            TextView good = layout.findViewById(R.id.id_copyright_good);
            // Guarded because findViewById returns null when the inflated layout has no such view.
            if(good != null) {
                good.setVisibility(View.VISIBLE);
            }
        }

        TextView company = layout.findViewById(R.id.uem_about_company_name_txt);
        // Without a session, host stays null and the company text keeps whatever the layout set.
        String host = null;
        Entity session = AuthRegistry.getInstance().getSession();
        if (session != null) {
            CredentialSession userSession = (CredentialSession) session;
            host = userSession.getServerHost();
        }

        // A missing or empty host skips the lookup. Otherwise each listed server host maps to
        // exactly one company name, and any unlisted host gets the generic fallback name.
        if(host != null && host.length() > 0) {
            String name;
            if ("dev-api.vendor-dev.example".equals(host)) {
                name = "Examplesoft Services Ltd Dev";
            } else if ("xdk-alpha.vendor.example".equals(host)) {
                name = "Examplesoft Services Ltd Alpha";
            } else if (host.equals("us-api.vendor.example")) {
                name = "Examplesoft North America, Inc.";
            } else if (host.equals("de-api.vendor.example")) {
                name = "Examplesoft Germany GmbH";
            } else if (host.equals("au-api.vendor.example")) {
                name = "Examplesoft Australia Pty Ltd";
            } else if (host.equals("jer-api.vendor.example")) {
                name = "Examplesoft Offshore Limited";
            } else if (host.equals("za-api.vendor.example")) {
                name = "Examplesoft South Africa";
            } else {
                name = "Examplesoft Services Ltd";
            }
            company.setText(name);
        }

        TextView privacyPolicy = layout.findViewById(R.id.uem_about_privacy_policy);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(privacyUrl);
            }
        });

        TextView copyright = layout.findViewById(R.id.uem_about_copyright_txt);
        // The year comes from the device clock at render time and is passed to the format string
        // as an Integer argument.
        String year = String.valueOf(ZonedDateTime.now().getYear());
        String copyrightValue = getString(R.string.uem_about_screen_copyright_message, Integer.valueOf(year));
        copyright.setText(copyrightValue);

        return layout;
    }
}
