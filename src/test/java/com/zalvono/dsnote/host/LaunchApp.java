/*
 * Runs the app the way the launcher starts it, in a 360x640 mdpi screen with native graphics, and
 * saves what ends up in front. start builds an activity from an intent's component class name.
 * follow keeps the looper running and hands each intent the app records back to start, and save
 * draws the front window into a PNG. Login fields are filled only between two follow calls, so the
 * screen after login is also reached.
 */
package com.zalvono.dsnote.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zalvono.dsnote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of starting the app, as the launcher does: Robolectric creates the application
 * from the manifest, this starts the MAIN/LAUNCHER activity and then every activity the app starts
 * in turn, and saves a PNG of the screen that shows (target/screens/). With -Dlaunch.address,
 * -Dlaunch.account and -Dlaunch.password it types them into the login screen when that shows and
 * presses the login button. Not a test: run it with
 * mvn test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false [-Dlaunch.address=127.0.0.1:5000 ...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER activity from the manifest, and its
        // component names the class to build.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = follow(start(intent));

        String address = System.getProperty("launch.address");
        // Login is attempted only when an address is given and the front activity has the login
        // button; account and password default to empty strings.
        if (address != null && top.findViewById(R.id.btn_login) != null) {
            ((EditText) top.findViewById(R.id.address)).setText(address);
            ((EditText) top.findViewById(R.id.account)).setText(System.getProperty("launch.account", ""));
            ((EditText) top.findViewById(R.id.password)).setText(System.getProperty("launch.password", ""));
            top.findViewById(R.id.btn_login).performClick();
            // Following again from the login screen reaches whatever it starts after login.
            top = follow(top);
        }
        System.out.println("Showing: " + top.getClass().getName() + " -> " + save(top));
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        return controller.setup().get();
    }

    /** Lets the app run for up to 30 s of real time, starting each activity it asks for. */
    private static Activity follow(Activity top) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30_000;
        // The loop ends after 30 s in all, or sooner once 5 s pass with no new activity; each new
        // start resets the quiet timer.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 5_000) {
            // Advances the paused main looper by 100 ms and also sleeps 100 ms of real time, so
            // work on other threads can post back.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            // Recorded intents without a component are skipped.
            if (next != null && next.getComponent() != null) {
                top = start(next);
                quietSince = System.currentTimeMillis();
            }
        }
        return top;
    }

    private static File save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The sizes match the 360dp by 640dp mdpi screen, where one dp is one pixel.
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Named by activity class, so a later save of the same activity overwrites the earlier
        // file.
        File file = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
