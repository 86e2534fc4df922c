/*
 * Helpers for links in styled text and for turning relative paths into full URLs.
 */
package com.galtelix.roar.ui.urls;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;

public class SpanUtils {

    /**
     * Puts the clickable span over the underline's range minus its first character, then drops the
     * underline; an underline over 10..20 gives a link over 11..20.
     */
    public static void replaceUnderlineWithLink(SpannableStringBuilder spannableStringBuilder, UnderlineSpan underlineSpan, ClickableSpan clickableSpan) {
        int spanEnd = spannableStringBuilder.getSpanEnd(underlineSpan);
        spannableStringBuilder.setSpan(
                clickableSpan,
                spannableStringBuilder.getSpanStart(underlineSpan) + 1,
                spanEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        spannableStringBuilder.removeSpan(underlineSpan);
    }

    /**
     * A null url yields the base itself. Base "B" with path "terms" gives "Bterms", because no
     * separator is added.
     */
    public static String resolveUrl(String baseUrl, String url) {
        if (url == null) {
            return baseUrl;
        }

        // Anything that is not a full web URL is treated as relative to the base URL
        return !Patterns.WEB_URL.matcher(url).matches() ? baseUrl + url : url;
    }
}
