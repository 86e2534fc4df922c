/*
 * Checks, under Robolectric, what application start-up leaves behind: the image loader
 * initialized, a single messaging topic taken from remote config, an analytics id stored as the
 * user id, and a winners document that turns on the instant-win flow. Start-up work is posted, so
 * each test idles the main looper first and polls asynchronous results with await. The
 * remote-config value is published for the whole class and withdrawn afterwards, and the
 * process-wide instant-win flag is reset after each test.
 */
package com.galtelix.roar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galtelix.roar.settings.PrefsHelper;
import com.galtelix.roar.ui.activities.TutorialActivity;
import com.galtelix.roar.ui.urls.UserStageUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The application start as Robolectric runs it, then the instant-win check.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Published before any application of this class starts, so its first fetch copies it.
     */
    @BeforeClass
    public static void publishChannel() {
        FirebaseRemoteConfig.publish(Collections.singletonMap("push_notification_channel", "promo_news"));
    }

    @AfterClass
    public static void unpublish() {
        // An empty map, so test classes that run afterwards see no channel value.
        FirebaseRemoteConfig.publish(Collections.<String, Object>emptyMap());
    }

    /**
     * The instant-win flag lives for the process; later tests start outside the flow.
     */
    @After
    public void endInstantWin() {
        UserStageUtils.setIwFlow(false);
    }

    @Test
    public void startSetsUpServicesAndStoresAppInstanceIdAsUserId() throws Exception {
        SwVodkaApplication app = (SwVodkaApplication) RuntimeEnvironment.getApplication();
        // Runs the start-up work the application posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ImageLoader.getInstance().isInited());
        // fetched, activated and joined on the background listener, the only subscription
        await(() -> logs("FirebaseMessaging").contains("Subscribed to topic: promo_news"));
        assertEquals("promo_news", app.getRemoteConfig().getString("push_notification_channel"));
        // Comparing the set of distinct messages with this one entry fails if any other topic was
        // subscribed.
        assertEquals(Collections.singleton("Subscribed to topic: promo_news"), new HashSet<>(logs("FirebaseMessaging")));
        // the DMP SDK took the app's config id: a screen's page view is neither refused nor dropped
        Robolectric.buildActivity(TutorialActivity.class).setup();
        assertEquals(Collections.emptyList(), logs("b"));

        // getResult on a Task that has not completed throws, so this also checks that the id is
        // ready by now.
        String appInstanceId = FirebaseAnalytics.getInstance(app).getAppInstanceId().getResult();
        assertTrue(appInstanceId.length() > 0);
        assertEquals(appInstanceId, PrefsHelper.getUserId(app));
    }

    @Test
    public void winnerDocumentWithOwnIdOnlyTurnsInstantWinOn() throws Exception {
        SwVodkaApplication app = (SwVodkaApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        String userId = PrefsHelper.getUserId(app);
        // Clears any flag left by start-up, so the await below can pass only through this write.
        UserStageUtils.setIwFlow(false);

        DocumentReference winner = FirebaseFirestore.getInstance().collection("winners").document("winner");
        winner.set(Collections.singletonMap("user_id", userId));
        await(UserStageUtils::getIwFlow);
        // another id, given time to reach the listener, logs no second win
        winner.set(Collections.singletonMap("user_id", "someone-else"));
        // There is no event to await for the second write, so a fixed pause gives the listener a
        // chance to act on it.
        Thread.sleep(200);
        // Counts IW_RECEIVED analytics events; exactly one means the foreign id did not trigger a
        // second win.
        long wins = logs("FirebaseAnalytics").stream()
                .filter(message -> message.startsWith("Logging event: IW_RECEIVED ")).count();
        assertEquals(1, wins);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 30 s; the final assert evaluates the condition again, so a
        // timeout fails with it still false.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
