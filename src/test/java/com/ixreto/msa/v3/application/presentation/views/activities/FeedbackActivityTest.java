package com.ixreto.msa.v3.application.presentation.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.ixreto.R;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.api.request.AppIdBasicAuth;
import com.ixreto.api.request.BaseRequest;
import com.ixreto.api.request.RequestConfig;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.logtransfer.LogTransferClient;
import com.ixreto.msa.v3.common.json.account.JSONApiV2Response;
import com.ixreto.msa.v3.common.json.account.JSONLoginData;
import com.ixreto.msa.v3.common.json.account.JSONLoginRequest;
import com.ixreto.network.okhttp.OkHttpConnection;
import com.ixreto.stub.LocalApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** Feedback typed on the feedback screen arrives at the server as a message sent by the user; send needs a subject. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void feedbackIsSentAsAMessage() throws Exception {
        LocalApiServer.start();
        MailAccount account = signIn();
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.uem_feedback_subject)).setText("Swipe to archive");
        ((EditText) activity.findViewById(R.id.uem_feedback_body)).setText("Please add it.");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_send_feedback));
        for (long end = System.currentTimeMillis() + 60000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.msa_message_sent_notification), ShadowToast.getTextOfLatestToast());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        assertTrue(new LogTransferClient(account).downloadFile("/mail/anna@example.com/sent-items", sent, activity, null));
        assertTrue(sent.toString("UTF-8").contains("Swipe to archive - anna@example.com Via Android"));
    }

    @Test
    public void sendIsEnabledOnlyWithASubject() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem send = ((Toolbar) activity.findViewById(R.id.feedback_toolbar)).getMenu().findItem(R.id.action_send_feedback);
        EditText subject = activity.findViewById(R.id.uem_feedback_subject);
        assertFalse(send.isEnabled());
        subject.setText("  ");
        assertFalse(send.isEnabled());
        subject.setText("Idea");
        assertTrue(send.isEnabled());
    }

    private static MailAccount signIn() {
        BaseRequest.initAppVersion(RuntimeEnvironment.getApplication());
        MailAccount account = new MailAccount("anna@example.com");
        account.setType(AuthType.ELOCAL_PASSWORD.ordinal());
        account.setClientId("Anna#2026");
        account.setPassword("device-1");
        RequestConfig config = new RequestConfig();
        config.setAccount(account);
        config.setUri("/api/login/login");
        config.setMethod(RequestConfig.HttpMethod.POST);
        config.setRequest(new AppIdBasicAuth(config, ManagedAppConfig.getInstance(RuntimeEnvironment.getApplication()).getClientId()));
        config.setBody(new Gson().toJson(JSONLoginRequest.makeLoginRequest("M X", account.getKey(), account.getPassword())),
                RequestConfig.ContentFormat.JSON);
        OkHttpConnection<Object, Object> connection = new OkHttpConnection<>(config);
        connection.getRetryCount();
        connection.getLength();
        JSONLoginData binding = connection.readAs(JSONApiV2Response.class).getData().get(0);
        connection.close();
        account.setAddress(binding.getAccessKey());
        account.setLabel(binding.getSecretKey());
        AuthRegistry.getInstance().putSession(account);
        AuthRegistry.getInstance().setAccount(account);
        return account;
    }
}
