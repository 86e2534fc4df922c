/*
 * Starts MainActivity on a first launch, follows its redirect into the tutorial, and drives the
 * date picker to check when Next becomes enabled and when the first-launch flag clears. Birth
 * dates are computed from the current calendar, so the test holds on any day it runs. Each pick
 * replaces the previous one in the same activity, so the one-day-short case and the exact-birthday
 * case run in sequence.
 */
package com.galtelix.roar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.galtelix.roar.settings.PrefsHelper;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.activities.TutorialActivity;
import com.galtelix.roar.ui.fragments.TutorialFragment;
import com.smithworks.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * The age gate on first launch.
 */
@RunWith(RobolectricTestRunner.class)
public class AgeGateTest {

    @Test
    public void firstLaunchShowsAgeGateAndOnlyTwentyOneEnablesNext() {
        // Only create() runs, because the activity finishes itself during create and never needs
        // to start or resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // getNextStartedActivity removes the intent it returns, so the redirect can be read only
        // once.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());

        // The redirect intent is passed on so the tutorial starts exactly as MainActivity asked.
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
        Button next = activity.findViewById(R.id.btn_next);
        assertFalse(next.isEnabled());

        // a day short of 21
        pickBirthDate(activity, 1);
        assertFalse(next.isEnabled());
        assertTrue(PrefsHelper.isFirstLaunch(activity));

        // the 21st birthday
        Calendar date = pickBirthDate(activity, 0);
        // Calendar.MONTH is zero-based, so one is added; a pick of March 5 in 2004 is expected to
        // read "03 / 05 / 2004".
        assertEquals(String.format("%02d / %02d / %d", date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.YEAR)),
                ((TextView) activity.findViewById(R.id.tv_birth_date)).getText().toString());
        assertTrue(next.isEnabled());
        // The first-launch flag clears as soon as a valid date is confirmed, before Next is
        // pressed.
        assertFalse(PrefsHelper.isFirstLaunch(activity));

        // Next goes on to the permissions screen.
        next.performClick();
        // Idling runs the fragment transaction that Next queued.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof TutorialFragment);
    }

    /**
     * Opens the picker and confirms today's date 21 years back, moved by the given days.
     */
    private static Calendar pickBirthDate(TutorialActivity activity, int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -21);
        // Adding days rolls over month ends, so the last day of a month plus one becomes the first
        // of the next.
        date.add(Calendar.DAY_OF_MONTH, days);
        activity.findViewById(R.id.btn_select_date).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, the same as Calendar, so the value passes through
        // unchanged.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Clicking the positive button delivers the date to the activity's listener, and idling
        // lets the resulting UI update run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        return date;
    }
}
