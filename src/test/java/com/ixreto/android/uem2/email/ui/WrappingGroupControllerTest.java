/*
 * Builds one recipient row of a message header by hand, as the full-view fragment does, and checks
 * both of its states. The controller owns the title, the recipient views and the toggle, and
 * places them in a wrapping view. Collapsed, only the first recipient is visible, and the toggle
 * counts the hidden To entries plus an initial count taken from a hidden row. Clicking the toggle
 * expands the row.
 */
package com.ixreto.android.uem2.email.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The To row of a message header as EmailFullViewFragment builds it: collapsed it shows the first
 * recipient and counts the rest, including the Cc entries hidden with their row; the toggle
 * expands it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WrappingGroupControllerTest {

    @Test
    public void collapsedRowShowsFirstRecipientAndCountsHiddenOnes() {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the listener reach the controller that is created with it; it
        // is only read when the toggle fires, by which time the slot is filled.
        final WrappingGroupController[] group = new WrappingGroupController[1];
        group[0] = new WrappingGroupController(context, new WrappingGroupController.OnToggleListener() {
            @Override
            public void onToggle() {
                group[0].setExpandedVisibility(View.VISIBLE);
            }
        });
        group[0].setTitle(new EmailFullViewRowTitle(context, "To:", -1));
        // These two extra entries belong to a row that starts hidden, so they count toward the
        // toggle but show no views of their own.
        group[0].setInitialCount(2);
        group[0].setCollapsedVisibility(View.GONE);
        RecipientWrappingGroupView wrapper = new RecipientWrappingGroupView(context, group[0]);
        // The wrapping view has to be attached before setItems, which adds the title, recipients
        // and toggle into it.
        group[0].setWrappingView(wrapper, true);
        List<View> recipients = new ArrayList<>();
        for (String name : new String[] {"anna@example.com", "ben@example.com", "cy@example.com"}) {
            TextView view = new TextView(context);
            view.setText(name);
            recipients.add(view);
        }
        group[0].setItems(recipients, View.VISIBLE);

        // title, three recipients, toggle
        assertEquals(5, wrapper.getChildCount());
        TextView toggle = (TextView) wrapper.getChildAt(4);
        assertEquals(View.VISIBLE, recipients.get(0).getVisibility());
        assertEquals(View.GONE, recipients.get(2).getVisibility());
        // Collapsed, the second and third recipients are hidden; these two plus the initial count
        // of 2 give "+4 more".
        assertEquals("+4 more", toggle.getText().toString());

        // The listener shows the expanded row, which makes every recipient visible and flips the
        // toggle text.
        toggle.performClick();
        assertEquals(View.VISIBLE, recipients.get(2).getVisibility());
        assertEquals("Show less", toggle.getText().toString());
    }
}
