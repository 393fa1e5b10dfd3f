/*
 * Drives the app's launch flow headlessly and saves screenshots. It starts the launcher from the
 * package's own launch intent, waits until every image in the grid has a drawable, and renders the
 * window. It then clicks the last attached grid cell, builds whatever activity that click asked
 * for, waits on its pager and renders that too. StartScreenTest reuses waitForPhotos.
 */
package com.elvaria.Back.Tattoos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app in its host, Robolectric: `mvn test -Dtest=StartApp`. It opens the launcher, taps
 * a photo, and draws both screens to target/screens/launcher.png and target/screens/gallery.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so the grid has
        // children when it is searched.
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.grid);
        waitForPhotos(grid);
        draw(launcher, "launcher.png");

        // This is the last attached child, which is not necessarily the last photo. With no
        // children, getChildAt returns null and the click throws.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        // Robolectric records started intents instead of launching them, so the next screen is
        // built by hand from the intent's component class name.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        Activity gallery = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                .asSubclass(Activity.class), opened).setup().get();
        waitForPhotos((ViewGroup) gallery.findViewById(R.id.pager));
        draw(gallery, "gallery.png");
    }

    /** Glide loads on its own threads: idles the main looper until every photo has arrived. */
    static void waitForPhotos(ViewGroup parent) throws InterruptedException {
        // Polls at most 250 times with a 20 ms sleep each, about five seconds, then returns even
        // if drawables are still missing. Idling lets the callbacks posted from the loader threads
        // set the images.
        for (int i = 0; i < 250 && !loaded(parent); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean loaded(View view) {
        // An ImageView counts once it has any drawable. Other leaf views and empty groups count as
        // loaded, so a container with no images passes at once.
        if (view instanceof ImageView) {
            return ((ImageView) view).getDrawable() != null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!loaded(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void draw(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's current size, so the window must already be laid out. A zero width
        // or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        // FileOutputStream does not create folders, so the directory is made first. The relative
        // path resolves against the process's working directory.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
