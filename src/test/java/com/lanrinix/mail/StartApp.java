/*
 * Walks the app's screens under Robolectric with native graphics and saves a PNG of each screen's
 * window. launch builds LauncherActivity, then keeps taking the next recorded activity start,
 * building that activity from its Intent and drawing its decor view into a bitmap. start runs this
 * chain twice, calling the inherited createAccount and deliver in between, so each run's images
 * are told apart by their file prefix.
 */
package com.lanrinix.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.lanrinix.mail.activity.LauncherActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would: LauncherActivity, then each screen it opens, with the
 * background service and a GreenMail server on 127.0.0.1 (MailTestBase). Writes a PNG of each
 * screen to target/. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends MailTestBase {

    @Test
    public void start() throws Exception {
        launch("fresh-database");
        createAccount();
        deliver("bob@example.test", "Welcome", "Hello from GreenMail on 127.0.0.1");
        launch("account-stored");
    }

    private void launch(String run) throws Exception {
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next;
        int step = 0;
        // getNextStartedActivity hands out one recorded start per call, so activities opened by
        // later screens feed later passes; the loop ends once no start is left.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // The Intent must name a component: one carrying only an action makes getComponent()
            // null here, and a class that is not an Activity fails in asSubclass.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            deliverStarts();
            final Activity shown = activity;
            // Drawing waits for layout, since Bitmap.createBitmap rejects a width or height of
            // zero; the copy in shown exists because activity is reassigned and a lambda needs an
            // effectively final value.
            waitFor(() -> shown.getWindow().getDecorView().getWidth() > 0);
            // step restarts at 1 on each launch call, so the first screen of the first run becomes
            // target/fresh-database-1-<SimpleName>.png.
            File png = new File("target", run + "-" + (++step) + "-" + activity.getClass().getSimpleName() + ".png");
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(activity.getClass().getName() + " -> " + png.getAbsolutePath());
        }
    }
}
