package com.ixreto.msa.v3.application.presentation;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixreto.R;
import com.ixreto.SignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 26: the main screen lists the signed-in user's inbox. */
@RunWith(RobolectricTestRunner.class)
public class MailListJobsTest {

    private static MainActivity start() {
        SignIn.as("anna@example.com", "Anna#2026");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("BUNDLE_IS_INVALID_CREDENTIAL", false);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static List<String> subjects(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.inboxSwipeRV);
        List<String> out = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView subject = list.getChildAt(i).findViewById(R.id.emailAdapterSubjectTV);
            if (subject != null) out.add(subject.getText().toString());
        }
        return out;
    }

    @Test
    public void inboxListsTheUsersMessagesNewestFirst() {
        MainActivity activity = start();
        SignIn.waitFor(() -> subjects(activity).size() >= 2);
        List<String> shown = subjects(activity);
        assertTrue(shown.toString(), shown.get(0).equals("Quarterly plan") && shown.get(1).equals("Team meeting"));
    }
}
