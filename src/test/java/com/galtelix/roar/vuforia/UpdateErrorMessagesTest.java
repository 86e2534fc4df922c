/*
 * Checks that UpdateErrorMessages maps each update error code to its title and description strings
 * in the app's resources. Each row of the table holds a code, its title resource and its
 * description resource, and both lookups are compared with the strings the context returns.
 */
package com.galtelix.roar.vuforia;

import android.content.Context;

import com.smithworks.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UpdateErrorMessagesTest {

    @Test
    public void eachCodeGetsItsTitleAndDescriptionOthersTheUnknownOnes() {
        Context context = RuntimeEnvironment.getApplication();
        // Codes -1 to -8 each have their own texts. -9 lies outside that range and must get the
        // unknown title and description; it is the only outside code checked.
        int[][] texts = {
                {-1, R.string.UPDATE_ERROR_AUTHORIZATION_FAILED_TITLE, R.string.UPDATE_ERROR_AUTHORIZATION_FAILED_DESC},
                {-2, R.string.UPDATE_ERROR_PROJECT_SUSPENDED_TITLE, R.string.UPDATE_ERROR_PROJECT_SUSPENDED_DESC},
                {-3, R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_TITLE, R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_DESC},
                {-4, R.string.UPDATE_ERROR_SERVICE_NOT_AVAILABLE_TITLE, R.string.UPDATE_ERROR_SERVICE_NOT_AVAILABLE_DESC},
                {-5, R.string.UPDATE_ERROR_BAD_FRAME_QUALITY_TITLE, R.string.UPDATE_ERROR_BAD_FRAME_QUALITY_DESC},
                {-6, R.string.UPDATE_ERROR_UPDATE_SDK_TITLE, R.string.UPDATE_ERROR_UPDATE_SDK_DESC},
                {-7, R.string.UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE_TITLE, R.string.UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE_DESC},
                {-8, R.string.UPDATE_ERROR_REQUEST_TIMEOUT_TITLE, R.string.UPDATE_ERROR_REQUEST_TIMEOUT_DESC},
                {-9, R.string.UPDATE_ERROR_UNKNOWN_TITLE, R.string.UPDATE_ERROR_UNKNOWN_DESC},
        };
        // Comparing resolved strings, not resource ids, also holds when two ids have the same
        // text.
        for (int[] text : texts) {
            assertEquals(context.getString(text[1]), UpdateErrorMessages.getTitle(context, text[0]));
            assertEquals(context.getString(text[2]), UpdateErrorMessages.getDescription(context, text[0]));
        }
    }
}
