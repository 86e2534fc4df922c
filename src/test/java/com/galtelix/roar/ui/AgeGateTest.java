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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * Job 2: the age gate on first launch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AgeGateTest {

    @Test
    public void firstLaunchShowsAgeGateAndAnAdultBirthDateEnablesNext() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());

        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
        Button next = activity.findViewById(R.id.btn_next);
        assertFalse(next.isEnabled());

        pickBirthDate(activity, 30);
        assertEquals(String.format("01 / 15 / %d", Calendar.getInstance().get(Calendar.YEAR) - 30),
                ((TextView) activity.findViewById(R.id.tv_birth_date)).getText().toString());
        assertTrue(next.isEnabled());
        assertFalse(PrefsHelper.isFirstLaunch(activity));

        // Next goes on to the permissions screen.
        next.performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof TutorialFragment);
    }

    @Test
    public void anUnchangedDateOrUnderTwentyOneKeepsNextDisabled() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        Button next = activity.findViewById(R.id.btn_next);

        // The picker opens on today; confirming it unchanged gives an age of 0.
        pickBirthDate(activity, -1);
        assertFalse(next.isEnabled());

        pickBirthDate(activity, 20);
        assertFalse(next.isEnabled());
        assertTrue(PrefsHelper.isFirstLaunch(activity));
    }

    /**
     * Opens the picker and confirms January 15th, yearsAgo years back; -1 confirms the date the
     * picker opens on.
     */
    private static void pickBirthDate(TutorialActivity activity, int yearsAgo) {
        activity.findViewById(R.id.btn_select_date).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        if (yearsAgo >= 0) {
            dialog.updateDate(Calendar.getInstance().get(Calendar.YEAR) - yearsAgo, Calendar.JANUARY, 15);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }
}
