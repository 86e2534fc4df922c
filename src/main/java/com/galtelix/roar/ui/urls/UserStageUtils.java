/*
 * Picks content folder names and popup labels from the user's flow. Flows are checked in this
 * order: an in-memory IW flag set by setIwFlow, then the merch flow, then the general flow. The
 * merch flow holds until markGeneralFlow stores the GENRAL_FLOW preference. The static fields last
 * only for the process, so the IW flag and the visit count reset on restart while the general-flow
 * choice persists.
 */
package com.galtelix.roar.ui.urls;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtelix.roar.settings.PrefsHelper;
import com.smithworks.scanner.R;

public class UserStageUtils {

    private static boolean iwFlow;
    private static int visitCount;

    public static final String getFolderForStage(Context context, String state) {
        // Counted on every call whatever the flow, so the general flow's alternation also depends
        // on earlier calls in other flows; with only general calls, calls one and three give
        // General and call two gives Unknown.
        visitCount++;

        String folder = "Unknown";
        if (getIwFlow()) {
            folder = "IW";
        } else if (isMerchFlow(context)) {
            // In the merch flow the state becomes the folder only if it exactly matches an entry
            // of states_array; null, empty or unlisted states give Unknown.
            if (!TextUtils.isEmpty(state)) {
                String[] stringArray = context.getResources().getStringArray(R.array.states_array);
                int index = -1;
                int position = 0;
                while (true) {
                    if (position >= stringArray.length) {
                        break;
                    } else if (stringArray[position].equals(state)) {
                        index = position;
                        break;
                    } else {
                        position++;
                    }
                }
                if (index >= 0) {
                    folder = state;
                }
            }
        } else if (visitCount % 2 != 0) {
            // In the general flow every other call uses the "General" folder
            folder = "General";
        }
        Log.d("UserUtils", "getFolderByUserStage: " + folder);
        return folder;
    }

    /**
     * Follows the same flow order as getFolderForStage and returns a string resource id.
     */
    public static int getSkipButtonLabel(Context context) {
        if (getIwFlow()) {
            return R.string.won_popup_skip_btn_label;
        }
        if (isMerchFlow(context)) {
            return R.string.merch_popup_skip_btn_label;
        }
        return R.string.signup_popup_skip_btn_label;
    }

    public static boolean isMerchFlow(Context context) {
        // Merch is the default, because with no stored value the preference reads false and this
        // returns true.
        return !PrefsHelper.getBoolean(context, "GENRAL_FLOW", false);
    }

    public static void markGeneralFlow(Context context) {
        PrefsHelper.putBoolean(context, "GENRAL_FLOW", true);
    }

    public static boolean getIwFlow() {
        return iwFlow;
    }

    public static void setIwFlow(boolean enabled) {
        iwFlow = enabled;
    }
}
