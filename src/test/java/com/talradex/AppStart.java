/*
 * Starts the app under Robolectric, with native graphics, the way Android would. Backend.server()
 * is called once before the class. The test then builds the launcher activity and follows every
 * service and activity it starts until nothing new appears. The last activity reached has its
 * visible texts printed and its window drawn at 480 by 800 into target/start.png, so the start
 * screen can be looked at without a device.
 */
package com.talradex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talradex.activities.LinphoneLauncherActivity;
import com.talradex.server.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command (mvn -q -Pstart test): the app under Robolectric as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /** Runs before the Application: the replacement server, and the app pointed at it (worldphone.server). */
    @BeforeClass
    public static void startServer() throws Exception {
        Backend.server();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Activity shown = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
        // Follows what the shown activity starts: a started service is created (the launcher waits
        // for it on a thread), the next activity opens; ends when nothing more is started.
        for (int step = 0; step < 100; step++) {
            Intent service = shadowOf(shown).getNextStartedService();
            if (service != null) {
                // Robolectric does not run started services by itself. So the service class is
                // loaded by name from its intent, created and given onStartCommand with start id
                // 1.
                Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                shown = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
                step = 0;
            } else if (step > 20) {
                break;
            }
        }
        System.out.println("Shown: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        // Measuring and laying out the decor view at exactly 480 by 800 gives every view a size
        // before draw; without it the views would have zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Views that are not visible, and everything under them, are skipped, so only texts
        // actually on screen are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
