/*
 * Checks the launcher grid under Robolectric. It shows one cell per entry of the four gallery
 * photo arrays, and a tap opens the matching gallery at the right index. ColumnGridLayoutManager
 * picks a column count from the width on wide screens and keeps it across reattachment, while
 * narrow screens keep the starting count. Removing the grid drops its adapter.
 */
package com.elvaria.Back.Tattoos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start screen and the grid parts it joins. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int photos(int files) {
        // One string-array entry per photo file gives the photo count.
        return app.getResources().getStringArray(files).length;
    }

    @Test
    public void launcherShowsEveryPhotoAndATapOpensItInItsGallery() throws InterruptedException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.grid);
        int first = photos(R.array.Gallery158009_photo_files);
        int second = photos(R.array.Gallery158010_photo_files);
        int third = photos(R.array.Gallery158011_photo_files);
        // The grid lists the four galleries one after another, so its item count is the sum of
        // their array lengths.
        assertEquals(first + second + third + photos(R.array.Gallery158012_photo_files), grid.getAdapter().getItemCount());
        // A cell holds the photo at its own size (the placeholders are 300x400).
        StartApp.waitForPhotos(grid);
        ImageView cell = (ImageView) grid.getChildAt(0);
        assertEquals(300, cell.getDrawable().getIntrinsicWidth());
        assertEquals(400, cell.getDrawable().getIntrinsicHeight());

        // Positions run through the galleries in order. With first=5, second=4 and third=3,
        // position 11 is the third gallery's last photo, so the intent must name
        // Gallery158011_Content with index 11 - 9 = 2, which is third - 1.
        int position = first + second + third - 1;
        // findViewHolderForAdapterPosition only finds attached holders, so the grid is scrolled
        // and the looper idled to lay that cell out first.
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery158011_Content.class.getName(), opened.getComponent().getClassName());
        // The -1 default makes a missing extra fail the assertion instead of passing as 0.
        assertEquals(third - 1, opened.getIntExtra("index_position", -1));
    }

    private static int spanCount(RecyclerView grid) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    /** 800 columns of 180 wanted (the 360dp base over 2): 4 give 200, nearer than 3 (266) or 6 (133). */
    @Test
    @Config(qualifiers = "w800dp-h600dp-mdpi")
    public void wideScreenAdaptsTheColumnsOnceLaidOut() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView shown = (RecyclerView) activity.findViewById(R.id.grid);
        assertEquals(4, spanCount(shown));
        // Attached again, as after navigation, it keeps the count.
        ViewGroup parent = (ViewGroup) shown.getParent();
        // Removing and re-adding runs the detach and attach callbacks again. Idling then lets any
        // posted layout run before the count is checked.
        parent.removeView(shown);
        parent.addView(shown);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, spanCount(shown));

        // A grid attached before its first layout keeps its count until it is laid out.
        RecyclerView grid = new DetachingRecyclerView(activity);
        // The 2 passed here is the count before layout. Idling runs the posted layout pass, which
        // adapts it to the same 4 the launcher grid gets at 800dp.
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(grid);
        assertEquals(2, spanCount(grid));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, spanCount(grid));
    }

    /** Below 600dp adaptive columns are off: 590 would adapt to 3 columns, and keeps 2. */
    @Test
    @Config(qualifiers = "w590dp-h600dp-mdpi")
    public void narrowScreenKeepsTheColumns() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This width is below the 600dp cutoff, so the grid stays at its starting 2 even though
        // the width calculation alone would give 3.
        assertEquals(2, spanCount((RecyclerView) activity.findViewById(R.id.grid)));
    }

    @Test
    public void gridHasNoAdapterOnceDetached() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.grid);
        // Proves the adapter existed, so the null after removeView comes from the detach itself,
        // with no lifecycle change or idling in between.
        assertNotNull(grid.getAdapter());
        ((ViewGroup) grid.getParent()).removeView(grid);
        assertNull(grid.getAdapter());
    }
}
