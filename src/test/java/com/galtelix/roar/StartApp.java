/*
 * Drives an app start by hand under Robolectric and dumps the result. It follows the chain of
 * activities from the launcher intent and stops at the first one that is not finishing. It then
 * prints that activity's visible view tree and renders its window to a PNG. Preferences and
 * permissions are seeded from the system properties before the launch intent is resolved.
 */
package com.galtelix.roar;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtelix.roar.settings.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, with Robolectric as the host: the manifest's application class,
 * then its launcher activity and whatever that one starts. Prints the screen's views and texts and
 * writes a PNG of the window. Not part of the test run; see README.
 * -DfirstLaunch=false: the age gate was passed before; -Dpermissions=granted: camera and location
 * were granted before; -Dscreenshot=FILE: where the PNG goes (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        if ("false".equals(System.getProperty("firstLaunch"))) {
            PrefsHelper.setFirstLaunch(app, false);
        }
        if ("granted".equals(System.getProperty("permissions"))) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // The manifest's launcher intent; each later intent is one that the previous activity
        // started.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            // The intent's component names the class to build, which must be an Activity subclass.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            System.out.println("Started: " + type.getName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // As on a device, an activity that finishes in onCreate is neither started nor resumed.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            activity = controller.get();
            // Runs work the activity posted, such as starting another activity and finishing,
            // before its state is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Only a finishing activity hands on to the activity it started. When it started none,
            // getNextStartedActivity gives null and the loop ends with that activity as the last
            // one.
            intent = activity.isFinishing() ? shadowOf(app).getNextStartedActivity() : null;
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(root, "  ");
        // Width and height are clamped to 1 because createBitmap rejects 0, as for a window that
        // was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // -Dscreenshot wins; otherwise the path is the buildDir property, or target, plus
        // /screen.png.
        String file = System.getProperty("screenshot", System.getProperty("buildDir", "target") + "/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to " + file);
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // An id not backed by a resource, such as a generated one, makes this lookup
                // throw, so the raw number is printed instead, as in "FrameLayout #1234".
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        // Only non-empty texts are quoted.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (!view.isEnabled()) {
            line.append(" (disabled)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of depth adds two spaces of indent.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
