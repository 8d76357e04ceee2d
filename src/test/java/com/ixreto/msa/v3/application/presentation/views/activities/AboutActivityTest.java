/*
 * Checks the about screen's texts and its privacy link, and that the company line depends on the
 * server host of the session's account. text() reads a TextView's content by id. The second test
 * puts a session into AuthRegistry and builds the screen once per host. It resets the registry at
 * the end so later tests start without that session.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Year;

/** The about screen: app name, the package's version, this year's copyright, the privacy page; the region's company. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsNameVersionAndCopyrightAndOpensThePrivacyPage() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Examplesoft Mobile", text(activity, R.id.uem_about_application_name_txt));
        assertEquals("1.0", text(activity, R.id.uem_about_application_version_txt));
        // Only the year is checked, so the test holds whatever else the line says.
        assertTrue(text(activity, R.id.uem_about_copyright_txt).contains(String.valueOf(Year.now().getValue())));
        activity.findViewById(R.id.uem_about_privacy_policy).performClick();
        // The privacy tap starts a view intent instead of showing the page inside the app.
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://www.vendor.example/privacy-statement/", browse.getDataString());
    }

    @Test
    public void companyFollowsTheSessionsRegion() {
        MailAccount account = new MailAccount("anna@example.com");
        account.setServerHost("de-api.vendor.example");
        AuthRegistry.getInstance().setSession(account);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Examplesoft Germany GmbH", text(activity, R.id.uem_about_company_name_txt));
        // The host is changed on the account object the registry already holds; the new screen
        // built next reads it.
        account.setServerHost("other.example");
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Examplesoft Services Ltd", text(activity, R.id.uem_about_company_name_txt));
        // Clears the session so it does not carry into other tests.
        AuthRegistry.getInstance().reset();
    }

    private static String text(AboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
