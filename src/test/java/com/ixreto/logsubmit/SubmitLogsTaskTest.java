/*
 * Sends the app's logs to the server and checks what arrives there. After sign-in, the logger is
 * set up and one line is written. SubmitLogsTask then zips the log files into the files folder and
 * uploads them. The test fetches the upload back by the MD5 of the zip path and reads its one
 * entry. A second test covers an account with no address, and one with no sign-in or logs.
 */
package com.ixreto.logsubmit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixreto.SignIn;
import com.ixreto.android.uem2.application.utils.AttachmentFileWriter;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.logging.LogManager;
import com.ixreto.logtransfer.LogTransferClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        // The upload needs a signed-in account, so the login runs before the task.
        MailAccount account = (MailAccount) SignIn.as("anna@example.com", "Anna#2026");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The logger has to be set up before the line is written, otherwise there is no log file
        // to zip.
        LogManager.init(activity.getApplicationContext());
        LogManager.getLogger().info("feedback log line", "SubmitLogsTaskTest");

        assertEquals(0, (int) SignIn.run(new SubmitLogsTask(activity, account), null)[0]);
        // The task writes the zip into the files folder as the app name followed by "_log.zip".
        String zip = activity.getFilesDir() + "/" + ManagedAppConfig.getInstance(activity).getAppName() + "_log.zip";
        ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
        // The server files the upload under the MD5 of that local zip path, so the same hash finds
        // it again.
        assertTrue(new LogTransferClient(account).downloadFile("/files/" + AttachmentFileWriter.calculateMd5ForPath(zip),
                uploaded, activity, null));
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(uploaded.toByteArray()));
        ZipEntry entry = entries.getNextEntry();
        // The entry is a log file named with six digits.
        assertTrue(entry.getName(), entry.getName().matches("\\d{6}\\.log"));
        assertTrue(new String(entries.readAllBytes(), "UTF-8").contains("feedback log line"));
    }

    @Test
    public void noAccountOrNoLogsUploadsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An account with an empty address gets 7, and no logs folder is created.
        assertEquals(7, (int) SignIn.run(new SubmitLogsTask(activity, new MailAccount("")), null)[0]);
        assertTrue(!new File(activity.getFilesDir(), "logs").exists());
        // An address alone, with no sign-in and no line logged in this test, gets 8 instead.
        assertEquals(8, (int) SignIn.run(new SubmitLogsTask(activity, new MailAccount("anna@example.com")), null)[0]);
    }
}
