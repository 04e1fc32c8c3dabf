/*
 * Starts the app the way a launcher would and records what each screen shows. launch asks the
 * package manager for the launch intent and passes it to start. It then keeps building whatever
 * activity the current one asked for, so the last activity built is the one drawn. start builds
 * each activity to its resumed state and prints its title and the texts that visibleTexts collects
 * in a depth-first walk.
 */
package com.lorletor.waiter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app from its launcher intent, follows the activities it starts, prints each screen's
 * visible texts and saves a screenshot of the last one. Run by build/start.sh, not by plain
 * "mvn test" (the class name is outside Surefire's default includes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        // The shadow only records each start, so the loop builds every started activity itself,
        // and it stops when the latest activity started nothing.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) activity = start(next);

        // Lets main-looper work posted with delays of up to two seconds run before the screen is
        // drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View decor = activity.getWindow().getDecorView();
        // Under the class's qualifiers the screen is 360 × 640 dp at xhdpi's factor of 2, which is
        // 720 × 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/launch.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshots/launch.png");
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        System.out.println("Starting    " + intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        List<String> texts = new ArrayList<>();
        visibleTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Title:      " + activity.getTitle());
        System.out.println("Texts:      " + texts);
        return activity;
    }

    private static void visibleTexts(View view, List<String> texts) {
        // A hidden view, or one with no on-screen area, is skipped together with its whole
        // subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) texts.add(text.toString());
            CharSequence hint = ((TextView) view).getHint();
            // The hint is added in brackets only when the text is empty, so each TextView adds at
            // most one entry.
            if (text.length() == 0 && hint != null) texts.add("[" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visibleTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
