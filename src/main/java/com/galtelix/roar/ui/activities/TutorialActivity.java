/*
 * Chooses the first screen of the onboarding flow and hands off to the main screen once
 * permissions are answered. On a fresh start it adds the age check fragment on first launch and
 * the tutorial fragment otherwise, both straight into the content root. After recreation the
 * fragment manager restores whichever one was added. A permission result closes this screen, logs
 * the grant codes and starts the main activity.
 */
package com.galtelix.roar.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galtelix.roar.analytics.AnalyticsTracker;
import com.galtelix.roar.settings.PrefsHelper;
import com.galtelix.roar.ui.fragments.AgeCheckingFragment;
import com.galtelix.roar.ui.fragments.TutorialFragment;

import java.util.Arrays;

public class TutorialActivity extends AppCompatActivity {

    private static final String TAG = "TutorialActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, because after recreation adding again would stack a second
        // fragment over the restored one.
        if (savedInstanceState == null) {
            if (!PrefsHelper.isFirstLaunch(getApplicationContext())) {
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, new TutorialFragment())
                        .commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, new AgeCheckingFragment())
                        .commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Logged after the default back handling, which finishes the activity here because neither
        // fragment was put on the back stack.
        AnalyticsTracker.logEvent("AGE_VERIFICATION", "CLOSE");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AnalyticsTracker.logEvent("MAIN_PERMISSIONS", Arrays.toString(grantResults));
        // This goes through onBackPressed, so the close event is logged as well, right after the
        // permission event.
        onBackPressed();
        // Start the main screen as a fresh task
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
