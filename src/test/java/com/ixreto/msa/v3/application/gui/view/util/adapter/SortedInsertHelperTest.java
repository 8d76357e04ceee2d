/*
 * Checks that SortedInsertHelper.insertSorted keeps an ArrayAdapter ordered under a
 * case-insensitive comparator, and that items comparing equal stay in the order they were
 * inserted. It runs under Robolectric so that the adapter has an application context.
 */
package com.ixreto.msa.v3.application.gui.view.util.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Comparator;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SortedInsertHelperTest {

    @Test
    public void insertsInOrderAndKeepsArrivalOrderOfEqualNames() {
        // A layout resource of 0 is enough here because the test only reads items back and never
        // asks the adapter for views.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(RuntimeEnvironment.getApplication(), 0);
        Comparator<String> byName = String.CASE_INSENSITIVE_ORDER;
        for (String name : Arrays.asList("mail", "Archive", "zeta", "MAIL", "beta")) {
            SortedInsertHelper.insertSorted(adapter, name, byName);
        }
        String[] order = new String[adapter.getCount()];
        for (int i = 0; i < order.length; i++) {
            order[i] = adapter.getItem(i);
        }
        // The lowercase mail arrived before MAIL, so stable insertion keeps it first even though
        // the comparator treats the two as equal.
        assertEquals(Arrays.asList("Archive", "beta", "mail", "MAIL", "zeta"), Arrays.asList(order));
    }
}
