/*
 * Runs the app's real start-up under Robolectric in native graphics mode, so views are really laid
 * out and painted. The test takes the service start that the Application made before the test ran
 * and drives MonitorService through create and startCommand. It then advances shadow time for
 * FlashActivity and builds the LoginActivity it started. collectTexts walks the visible view tree
 * to gather text, and the decor view is drawn into a Bitmap and saved as PNG.
 */
package com.mitano.btfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitano.btfinder.activity.FlashActivity;
import com.mitano.btfinder.activity.LoginActivity;
import com.mitano.btfinder.service.MonitorService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: MyApplication (made by the host) starts and binds MonitorService, the host creates
 * that service, and the launcher FlashActivity runs. With no stored user it ends on LoginActivity,
 * whose texts are printed and whose picture is saved to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void launcherWithNoStoredUserEndsOnLogin() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Robolectric creates the Application before the test method runs, so its startService
        // call is already queued here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) delivers the queued Intent with no flags as start id 1.
        Robolectric.buildService(MonitorService.class, started).create().startCommand(0, 1);

        Robolectric.buildActivity(FlashActivity.class).setup();
        // The launcher must move to the next screen within 2500 ms of shadow time; no real time
        // passes.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        View root = login.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("First screen: " + login.getClass().getSimpleName() + texts);

        // setup() has already laid out the decor view, so its size is nonzero, and NATIVE mode
        // makes draw paint real pixels into the bitmap.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // A relative path, so the file is written under the working directory of the test run;
        // mkdirs creates the folder if needed.
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        // The only check on the screen's content is that at least one visible text or hint was
        // found.
        assertTrue(texts.length() > 0);
    }

    /**
     * A depth-first walk that skips a view and its whole subtree when the view is not VISIBLE.
     * Each TextView appends " | " and its text, or " | [hint]" when the text is empty, so an empty
     * field with a hint still adds an entry.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) texts.append(" | ").append(text);
            else if (hint != null) texts.append(" | [").append(hint).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
