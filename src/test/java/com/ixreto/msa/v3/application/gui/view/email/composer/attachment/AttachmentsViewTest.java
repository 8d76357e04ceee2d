/*
 * Adds one small cache file to a composer attachments view twice. The view shows it only once,
 * under the file's name, with a single controller entry. The widget's close button removes both
 * the view and the entry.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer.attachment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;
import android.widget.TextView;

import com.ixreto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs with a plain Application, so the app's own application class is not started for this view
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AttachmentsViewTest {

    @Test
    public void attachesAFileOnceUnderItsNameAndRemovesItOnClose() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the view is built, so the composer styles resolve when its
        // widgets inflate.
        activity.setTheme(R.style.ComposerTheme);
        File file = new File(activity.getCacheDir(), "figures.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2048 zero bytes give the file real content for the size shown on the widget.
            out.write(new byte[2048]);
        }
        AttachmentsView attachments = new AttachmentsView(activity, Robolectric.buildAttributeSet().build());
        Uri uri = Uri.fromFile(file);

        attachments.addAttachment(uri, activity);
        // The second add of the same URI is ignored, which is what the single child and single
        // entry below prove.
        attachments.addAttachment(uri, activity);

        assertEquals(1, attachments.getChildCount());
        assertEquals("figures.txt", ((TextView) attachments.findViewById(R.id.attachment_widget_name)).getText().toString());
        assertEquals(1, attachments.getAttachmentsController().getAttachmentEntries().size());
        // Close removes the widget and also drops the entry from the controller, leaving both at
        // zero.
        attachments.findViewById(R.id.attachment_widget_close).performClick();
        assertEquals(0, attachments.getChildCount());
        assertEquals(0, attachments.getAttachmentsController().getAttachmentEntries().size());
    }
}
