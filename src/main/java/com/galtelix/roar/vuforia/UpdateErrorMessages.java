/*
 * Turns an integer update result code into a pair of localized strings, a title and a description,
 * read from the app's string resources through the given context. Codes -1 through -8 each have
 * their own title and description. Any other value, including zero and positive numbers, gets the
 * generic unknown-error pair. The two methods test the same codes, so a code added to one needs a
 * matching branch in the other.
 */
package com.galtelix.roar.vuforia;

import android.content.Context;

import com.smithworks.scanner.R;

public class UpdateErrorMessages {
    /**
     * Format the error title
     *
     * @param context     application context
     * @param resultCode  result code
     * @return string
     */
    public static String getTitle(Context context, int resultCode) {
        // Each branch is an exact equality test, so placing -5 after -8 changes nothing. For
        // example, -5 still returns the bad-frame-quality title.
        if(resultCode == -1)
            return context.getString(R.string.UPDATE_ERROR_AUTHORIZATION_FAILED_TITLE);
        else if(resultCode == -2)
            return context.getString(R.string.UPDATE_ERROR_PROJECT_SUSPENDED_TITLE);
        else if(resultCode == -3)
            return context.getString(R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_TITLE);
        else if(resultCode == -4)
            return context.getString(R.string.UPDATE_ERROR_SERVICE_NOT_AVAILABLE_TITLE);
        else if(resultCode == -6)
            return context.getString(R.string.UPDATE_ERROR_UPDATE_SDK_TITLE);
        else if(resultCode == -7)
            return context.getString(R.string.UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE_TITLE);
        else if(resultCode == -8)
            return context.getString(R.string.UPDATE_ERROR_REQUEST_TIMEOUT_TITLE);
        else if(resultCode == -5)
            return context.getString(R.string.UPDATE_ERROR_BAD_FRAME_QUALITY_TITLE);
        else
            return context.getString(R.string.UPDATE_ERROR_UNKNOWN_TITLE);
    }

    /**
     * Format the error description
     *
     * @param context     application context
     * @param resultCode  result code
     * @return string
     */
    public static String getDescription(Context context, int resultCode) {
        // These branches mirror getTitle code for code. For example, -3 gives the no-network
        // description, and 0 falls through to the unknown description.
        if(resultCode == -1)
            return context.getString(R.string.UPDATE_ERROR_AUTHORIZATION_FAILED_DESC);
        else if(resultCode == -2)
            return context.getString(R.string.UPDATE_ERROR_PROJECT_SUSPENDED_DESC);
        else if(resultCode == -3)
            return context.getString(R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_DESC);
        else if(resultCode == -4)
            return context.getString(R.string.UPDATE_ERROR_SERVICE_NOT_AVAILABLE_DESC);
        else if(resultCode == -6)
            return context.getString(R.string.UPDATE_ERROR_UPDATE_SDK_DESC);
        else if(resultCode == -7)
            return context.getString(R.string.UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE_DESC);
        else if(resultCode == -8)
            return context.getString(R.string.UPDATE_ERROR_REQUEST_TIMEOUT_DESC);
        else if(resultCode == -5)
            return context.getString(R.string.UPDATE_ERROR_BAD_FRAME_QUALITY_DESC);
        else
            return context.getString(R.string.UPDATE_ERROR_UNKNOWN_DESC);
    }

}
