package com.ub.gan.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.squareup.picasso.PicassoProvider;
import com.ub.gan.stubs.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's start, not a job test: starts the REST server's replacement on loopback and points
 * the app at it, then Robolectric creates the Application and the manifest's launcher activity as
 * Android would, lets every screen it opens run, prints the screen that is showing and saves its
 * window as target/screen.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        final ApiServer server = new ApiServer(0);
        server.start();
        System.setProperty("gan.api.url", server.getUrl());
        System.out.println("REST server's replacement at " + server.getUrl());

        final Application application = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class);

        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity activity = null;
        // Each screen that starts another hands over to it, as the launcher does.
        while (intent != null) {
            final Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            idle(2000);
            intent = shadowOf(application).getNextStartedActivity();
        }

        final View window = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        final File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen showing: " + activity.getClass().getName() + " (" + png.getAbsolutePath() + ")");
        server.stop();
    }

    /**
     * Runs the main looper for the given time, so posted work and the app's delays run.
     */
    private static void idle(final long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
