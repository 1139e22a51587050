/*
 * Boots the launcher activity under Robolectric while the local servers run. It lets the main
 * looper and worker threads run for about ten seconds, draws the window into a PNG, and prints
 * every visible, non-empty text in the view tree.
 */
package com.torlatra.nuvuefree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import localservers.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here (mvn -B test -Dtest=StartApp): launches the launcher activity against the
 * local server stand-ins, saves target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandIns servers = new StandIns();
        Context context = RuntimeEnvironment.getApplication();
        // The activity class comes from the package manager's launch intent, so the test follows
        // whichever activity the manifest marks as launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // 100 rounds of idling plus a 100 ms sleep give background threads about 10 s to post
        // their results before the screen is captured.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View v = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw() produce real pixels, and ARGB_8888 keeps full colour
        // and alpha.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(v);
        servers.stop();
    }

    /**
     * Depth-first, in child order: isShown() also requires every ancestor to be visible, and
     * buttons are TextViews, so their labels print too.
     */
    static void print(View v) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
