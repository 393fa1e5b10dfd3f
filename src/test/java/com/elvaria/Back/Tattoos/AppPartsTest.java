/*
 * Robolectric tests for the parts around the screens: the asset content provider,
 * AspectRatioImageView's measuring, the Glide module's bitmap format, the interstitial's timing
 * and banner reload, and the audio receiver. Each test drives the real component through the
 * framework as Robolectric runs it, and idles the main looper wherever work is posted. The helpers
 * read the reference photo straight from assets, so the provider's and decoder's output can be
 * compared with it byte for byte.
 */
package com.elvaria.Back.Tattoos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/** The parts beside the screens, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {
    /**
     * A real asset of the first gallery. The provider test and the Glide test both need it to
     * exist.
     */
    private static final String PHOTO = "Gallery158009/gallery_0/tribal_wings.jpg";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs everything posted to the main looper, so results delivered there, such as Glide's,
     * arrive before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] photo() throws IOException {
        try (InputStream in = app.getAssets().open(PHOTO)) {
            return in.readAllBytes();
        }
    }

    /**
     * Reads the descriptor through to its end, so the bytes compared are exactly those the
     * provider served.
     */
    private static byte[] read(AssetFileDescriptor fd) throws IOException {
        try (InputStream in = fd.createInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void assetProviderServesAnAssetAndReportsAMissingOne() throws IOException {
        ContentResolver resolver = app.getContentResolver();
        // The provider's authority is the package name plus ".assets", and the rest of the URI is
        // the asset path.
        Uri uri = Uri.parse("content://" + app.getPackageName() + ".assets/" + PHOTO);
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("tribal_wings.jpg", row.getString(row.getColumnIndex("_display_name")));
            assertEquals(photo().length, row.getLong(row.getColumnIndex("_size")));
            assertEquals("image/jpeg", row.getString(row.getColumnIndex("mime_type")));
            // _data holds the bare file name, not the folder path.
            assertEquals("tribal_wings.jpg", row.getString(row.getColumnIndex("_data")));
        }
        assertEquals("image/jpeg", resolver.getType(uri));
        assertArrayEquals(photo(), read(resolver.openAssetFileDescriptor(uri, "r")));
        assertArrayEquals(photo(), read(resolver.openTypedAssetFileDescriptor(uri, "image/*", null)));

        // For a missing asset the query still returns a row, but one without a _size column.
        // Opening it throws FileNotFoundException with the unable_to_open_file message formatted
        // with the URI.
        Uri missing = Uri.parse("content://" + app.getPackageName() + ".assets/none.jpg");
        try (Cursor row = resolver.query(missing, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(-1, row.getColumnIndex("_size"));
        }
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            fail();
        } catch (FileNotFoundException e) {
            assertEquals(app.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }

    /**
     * The drawable is set before measuring because the view derives its size from the drawable's
     * intrinsic size.
     */
    private AspectRatioImageView measured(AspectRatioImageView view, android.graphics.drawable.Drawable drawable, int widthSpec, int heightSpec) {
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    /**
     * A 2:1 drawable, so every expected size can be checked as width = 2 x height.
     */
    private static ShapeDrawable drawable200x100() {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        return drawable;
    }

    /**
     * The adjust attribute takes flag names as in XML, for example "width|height".
     */
    private AspectRatioImageView view(String adjust) {
        return new AspectRatioImageView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
    }

    private static void assertSize(int width, int height, View view) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewMeasuresFromTheDrawableByItsAdjustFlags() {
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int exactly150 = View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY);
        int atMost300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The start screen's cell adjusts its width: the height follows the drawable.
        AspectRatioImageView cell = (AspectRatioImageView) LayoutInflater.from(app).inflate(R.layout.grid_cell, null);
        int padding = cell.getPaddingTop() + cell.getPaddingBottom();
        // The expected height is half of 300 after the vertical padding is taken off, plus that
        // padding. With 10 padding this is (300 - 10) / 2 + 10 = 155.
        assertSize(300, (300 - padding) / 2 + padding, measured(cell, drawable200x100(), exactly300, unspecified));
        // Only the height is adjustable and it is exactly 150, so the width follows the drawable
        // at 2 x 150 = 300.
        assertSize(300, 150, measured(view("height"), drawable200x100(), unspecified, exactly150));
        // Both sides are adjustable within at most 300 by 300, so the 2:1 drawable fills the width
        // and gives 300 x 150.
        assertSize(300, 150, measured(view("width|height"), drawable200x100(), atMost300, atMost300));

        // A reference ancestor 400 wide caps the width at 400 x 0.5.
        FrameLayout reference = new FrameLayout(app);
        // The id matches the referenceView attribute below, so this FrameLayout is the ancestor
        // the view looks up.
        reference.setId(R.id.grid);
        reference.setLayoutParams(new LinearLayout.LayoutParams(400, 400));
        AspectRatioImageView capped = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.referenceView, "@id/grid")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        reference.addView(capped);
        // A widthRatio of 0.5 on the 400-wide reference gives 200, and the 2:1 drawable then sets
        // the height to 100, within the 300 allowed.
        assertSize(200, 100, measured(capped, drawable200x100(), atMost300, atMost300));
        // In a window with no ancestor of that id, the space stays as it is.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The view is removed from the reference first, because a view can have only one parent.
        reference.removeView(capped);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(capped);
        // This matches the uncapped result at 565, since nothing in the activity's content carries
        // R.id.grid above the view.
        assertSize(300, 150, measured(capped, drawable200x100(), atMost300, atMost300));

        // No drawable, or one without a size: the specs pass through.
        assertSize(123, 45, measured(view("width|height"), null, View.MeasureSpec.makeMeasureSpec(123, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(45, View.MeasureSpec.EXACTLY)));
        // ColorDrawable reports no intrinsic size (-1), so the exact specs pass through unchanged.
        assertSize(300, 150, measured(view("width"), new ColorDrawable(), exactly300, exactly150));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void glideTakesTheManifestsModuleAndDecodesPhotosAsArgb8888() throws InterruptedException {
        // A one-slot array, so the anonymous target can hand the bitmap back to the test.
        final Bitmap[] loaded = new Bitmap[1];
        Glide.with(app).load(Uri.parse("file:///android_asset/" + PHOTO)).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                loaded[0] = bitmap;
            }
        });
        // Polls up to 250 x 20 ms, about five seconds, because Glide decodes off the main thread
        // and only posts the result to the main looper.
        for (int i = 0; i < 250 && loaded[0] == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // Without the module Glide decodes a JPEG, which has no alpha, as RGB_565.
        assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
    }

    /**
     * Drives one Interstitial through show, onShown and onDismissed, and records the action's run
     * count after each step. setAvailable decides whether an ad is there to wait for.
     */
    private static int[] runs(int mode, boolean adAvailable) {
        Interstitial interstitial = new Interstitial(mode);
        interstitial.setAvailable(adAvailable);
        AtomicInteger count = new AtomicInteger();
        int[] seen = new int[3];
        interstitial.show(count::incrementAndGet);
        seen[0] = count.get();
        interstitial.onShown();
        seen[1] = count.get();
        interstitial.onDismissed();
        seen[2] = count.get();
        return seen;
    }

    /** How many times the action has run after show, after onShown and after onDismissed. */
    @Test
    public void interstitialRunsItsActionOnceAtTheMomentItsModeGives() {
        // Traced: RUN_BEFORE_SHOW and RUN_WITHOUT_WAITING run the action at show, and the two
        // waiting modes run it at onShown. No mode runs it a second time on dismissal.
        assertArrayEquals(new int[]{1, 1, 1}, runs(ThemeIds.RUN_BEFORE_SHOW, true));
        assertArrayEquals(new int[]{0, 1, 1}, runs(ThemeIds.RUN_ON_SHOWN, true));
        assertArrayEquals(new int[]{0, 1, 1}, runs(ThemeIds.RUN_ON_SHOWN_OR_DISMISSED, true));
        assertArrayEquals(new int[]{1, 1, 1}, runs(ThemeIds.RUN_WITHOUT_WAITING, true));
        for (int mode : new int[]{ThemeIds.RUN_BEFORE_SHOW, ThemeIds.RUN_ON_SHOWN, ThemeIds.RUN_ON_SHOWN_OR_DISMISSED, ThemeIds.RUN_WITHOUT_WAITING}) {
            // With no ad available, every mode runs the action straight away at show.
            assertArrayEquals(new int[]{1, 1, 1}, runs(mode, false));
        }

        // Dismissed without being shown.
        Interstitial interstitial = new Interstitial(ThemeIds.RUN_ON_SHOWN_OR_DISMISSED);
        interstitial.setAvailable(true);
        AtomicInteger count = new AtomicInteger();
        interstitial.show(count::incrementAndGet);
        interstitial.onDismissed();
        // RUN_ON_SHOWN_OR_DISMISSED still runs its action when the ad is dismissed without onShown
        // having come.
        assertEquals(1, count.get());
    }

    @Test
    public void eachEndOfAnInterstitialReloadsTheScreensBanner() {
        // The interstitial is never handed this screen, yet the screen's banner slot is expected
        // to refill on both onShown and onDismissed.
        AndromoActivity screen = Robolectric.buildActivity(Gallery158012_Content.class).setup().get();
        LinearLayout slot = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        Interstitial interstitial = new Interstitial(ThemeIds.RUN_ON_SHOWN);
        interstitial.setAvailable(true);
        interstitial.show(() -> { });
        // The slot is emptied before each callback, so a reload shows as exactly one child again.
        slot.removeAllViews();
        interstitial.onShown();
        assertEquals(1, slot.getChildCount());
        slot.removeAllViews();
        interstitial.onDismissed();
        assertEquals(1, slot.getChildCount());
    }

    @Test
    public void audioReceiverEndsTheWaitOnPausedOnly() {
        // awaitingAudio is static and shared, so the test sets it to true to stand for a pending
        // wait.
        InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
        InterstitialHelperBase.awaitingAudio = true;
        receiver.onReceive(app, new Intent("other").putExtra("", AudioService.Command.Paused.name()));
        // An intent with a different action leaves the wait in place even though it carries the
        // Paused name.
        assertTrue(InterstitialHelperBase.awaitingAudio);
        receiver.onReceive(app, new Intent("").putExtra("", AudioService.Command.Paused.name()));
        assertFalse(InterstitialHelperBase.awaitingAudio);
    }
}
