package com.ixreto.logsubmit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.android.uem2.application.utils.AttachmentFileWriter;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.api.request.AppIdBasicAuth;
import com.ixreto.api.request.BaseRequest;
import com.ixreto.api.request.RequestConfig;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.logging.LogManager;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The app's log files, zipped by SubmitLogsTask, arrive at the server's log endpoint. */
@RunWith(RobolectricTestRunner.class)
public class SubmitLogsTaskTest {

    @Test
    public void theLogFileArrivesZipped() throws Exception {
        LocalApiServer.start();
        MailAccount account = signIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LogManager.init(activity.getApplicationContext());
        LogManager.getLogger().info("feedback log line", "SubmitLogsTaskTest");

        assertEquals(0, run(new SubmitLogsTask(activity, account)));
        String zip = activity.getFilesDir() + "/" + ManagedAppConfig.getInstance(activity).getAppName() + "_log.zip";
        ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
        assertTrue(new LogTransferClient(account).downloadFile("/files/" + AttachmentFileWriter.calculateMd5ForPath(zip),
                uploaded, activity, null));
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(uploaded.toByteArray()));
        ZipEntry entry = entries.getNextEntry();
        assertTrue(entry.getName(), entry.getName().matches("\\d{6}\\.log"));
        assertTrue(new String(entries.readAllBytes(), "UTF-8").contains("feedback log line"));
    }

    @Test
    public void noAccountOrNoLogsUploadsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(7, run(new SubmitLogsTask(activity, new MailAccount(""))));
        assertTrue(!new File(activity.getFilesDir(), "logs").exists());
        assertEquals(8, run(new SubmitLogsTask(activity, new MailAccount("anna@example.com"))));
    }

    /** Submits the task as the feedback screen does and returns the state it finishes with. */
    private static int run(SubmitLogsTask task) throws InterruptedException {
        int[] state = {-1};
        TaskManager.getInstance().submitTask(task, new TaskCallback<Void, Void>() {
            @Override
            public void onTaskInProgress(Void progress) {
            }

            @Override
            public void onTaskFinished(int result, Void unused) {
                state[0] = result;
            }
        });
        for (long end = System.currentTimeMillis() + 60000; state[0] < 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return state[0];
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
