/*
 * Opens the tutorial and clicks the clickable spans in its text views directly, then reads the
 * intent the click started. With no custom-tabs service installed, a link starts WebviewActivity
 * with the URL in "extra.url", and the web view loads it and shows it as the title. The second
 * test registers a browser activity and a custom-tabs service in the shadow package manager, so
 * the link instead leaves as a VIEW intent aimed at that browser's package. links sorts spans by
 * their start, so index 0 is always the first link in reading order.
 */
package com.galtelix.roar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.galtelix.roar.ui.activities.TutorialActivity;
import com.galtelix.roar.ui.activities.WebviewActivity;
import com.smithworks.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The age gate's links. With no browser supporting custom tabs, a link opens the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @Test
    public void termsOpenTheirRemoteConfigUrlInTheWebView() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        TextView desc = activity.findViewById(R.id.tv_desc);
        // The first link in the description text is expected to be the terms of use.
        links(desc)[0].onClick(desc);
        String terms = "http://www.brand.example/#terms-of-use";
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(terms, intent.getStringExtra("extra.url"));
        // The same intent is passed to the web view activity, so it reads the URL from the extra.
        WebviewActivity webview = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        // The test expects the web view to be the first and only child of the content root.
        WebView page = (WebView) ((ViewGroup) webview.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(terms, shadowOf(page).getLastLoadedUrl());
        // The page URL doubles as the window title, and the action bar must be visible.
        assertEquals(terms, webview.getTitle());
        assertTrue(webview.getSupportActionBar().isShowing());
    }

    @Test
    public void aBrowserWithCustomTabsOpensTheLinkAsCustomTab() throws Exception {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // The browser activity accepts http VIEW intents in the default category, so it shows up
        // when the app looks for browsers.
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, web);
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        packages.addServiceIfNotPresent(tabs);
        // A service in the same package that answers the custom-tabs connection action marks the
        // browser as supporting custom tabs.
        packages.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));

        TextView poweredBy = activity.findViewById(R.id.tv_powered_by_roar);
        links(poweredBy)[0].onClick(poweredBy);
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // The tab intent is pinned to the browser's package rather than left to the system
        // chooser.
        assertEquals("org.example.browser", tab.getPackage());
        assertEquals(Uri.parse("https://vendor.example"), tab.getData());
        // A session extra shows that the intent was built as a custom tab and is not a plain VIEW
        // intent.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    /**
     * The text's links in the order they appear.
     */
    private static ClickableSpan[] links(TextView view) {
        Spanned text = (Spanned) view.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Spans are sorted by start offset because callers index the result by position in the
        // text.
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        return spans;
    }
}
