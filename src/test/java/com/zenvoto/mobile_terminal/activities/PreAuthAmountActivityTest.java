/*
 * Checks that PreAuthAmountActivity turns the maximum amount and currency from its intent into a
 * list of selectable amounts, and returns the one tapped.
 */
package com.zenvoto.mobile_terminal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class PreAuthAmountActivityTest {

    @Test
    public void offersStepsOfTwentyUpToTheAmountAndReturnsThePickedOne() {
        Intent intent = new Intent()
                .putExtra("pre_auth_amount", 90)
                .putExtra("pre_auth_currency", "EUR");
        PreAuthAmountActivity activity = Robolectric.buildActivity(PreAuthAmountActivity.class, intent).setup().get();
        ListView list = activity.findViewById(ViewIds.listView);

        // For a maximum of 90 the steps are 20, 40, 60 and 80, and the next step of 100 would pass
        // it, so 90 itself is the fifth and last entry.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(20, list.getAdapter().getItem(0));
        assertEquals(80, list.getAdapter().getItem(3));
        assertEquals(90, list.getAdapter().getItem(4));
        // Each row shows the amount followed by the currency from the intent.
        assertEquals("90 EUR", ((TextView) list.getAdapter().getView(4, null, list)).getText().toString());

        // Position 1 holds 40, the amount expected back.
        shadowOf(list).performItemClick(1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The picked amount comes back as new_amount even though the result code is
        // RESULT_CANCELED.
        assertEquals(40, shadowOf(activity).getResultIntent().getIntExtra("new_amount", 0));
    }
}
