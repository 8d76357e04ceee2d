package com.ixreto.msa.v3.application.presentation.views.activities;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixreto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void blankQuickSearchKeepsTheScreenOpen() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText text = activity.findViewById(R.id.uem_search_quick_text);
        text.setText("   ");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }
}
