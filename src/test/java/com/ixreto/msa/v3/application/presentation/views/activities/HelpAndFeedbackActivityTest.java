/*
 * Tests HelpAndFeedbackActivity by clicking each help item and reading the intent it starts. Three
 * items must send an ACTION_VIEW intent for a fixed page, and the last must explicitly start
 * FeedbackActivity.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixreto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help screen's items: three web pages for the browser, and the feedback screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndFeedbackActivityTest {

    @Test
    public void itemsOpenTheirPagesAndTheFeedbackScreen() {
        HelpAndFeedbackActivity activity = Robolectric.buildActivity(HelpAndFeedbackActivity.class).setup().get();
        // items and pages are parallel arrays: items[i] must open pages[i], so reordering one
        // means reordering the other.
        int[] items = {R.id.help_and_feedback_item_ask_question, R.id.help_and_feedback_item_contact_support,
                R.id.help_and_feedback_item_share_idea};
        String[] pages = {"https://community.vendor.example/community/community-forums",
                "https://www.vendor.example/customer-success/technical-support/",
                "https://community.vendor.example/community/share-ideas"};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click's intent is used
            // up before the next click is checked.
            Intent browse = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals(pages[i], browse.getDataString());
        }
        // The feedback item is checked by component class name, since it starts a screen by class
        // rather than by action and data.
        activity.findViewById(R.id.help_and_feedback_item_send_info).performClick();
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
