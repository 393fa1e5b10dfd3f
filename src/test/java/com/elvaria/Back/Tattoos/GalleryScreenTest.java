/*
 * Parameterized Robolectric tests that put each of the four gallery screens through the same jobs:
 * paging from an index extra, the captions toggle, sharing, setting a wallpaper with or without
 * storage permission, Up navigation and the banner slot. Each parameter row pairs a screen class
 * with its asset folder and its file, title and caption arrays. The constructor resolves those
 * arrays to strings, so the expected values come from the resources the screen reads. Before each
 * test a fresh LegacyMediaStore is registered, and start builds a new screen.
 */
package com.elvaria.Back.Tattoos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The jobs of the four gallery screens, each run over all four. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GalleryScreenTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * name = "{0}" labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Gallery158009_Content.class, "Gallery158009/gallery_0/", R.array.Gallery158009_photo_files, R.array.Gallery158009_photo_titles, R.array.Gallery158009_photo_captions},
                {Gallery158010_Content.class, "Gallery158010/gallery_1/", R.array.Gallery158010_photo_files, R.array.Gallery158010_photo_titles, R.array.Gallery158010_photo_captions},
                {Gallery158011_Content.class, "Gallery158011/gallery_2/", R.array.Gallery158011_photo_files, R.array.Gallery158011_photo_titles, R.array.Gallery158011_photo_captions},
                {Gallery158012_Content.class, "Gallery158012/gallery_3/", R.array.Gallery158012_photo_files, R.array.Gallery158012_photo_titles, R.array.Gallery158012_photo_captions},
        });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends AndromoActivity> screen;
    private final String folder;
    private final String[] files;
    private final String[] titles;
    private final String[] captions;
    /**
     * Kept so that a test can recreate the same activity with its saved state.
     */
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;
    /**
     * Registered under MediaStore.AUTHORITY. Its paths list records inserted file paths in order,
     * so index id - 1 holds the file of media id id.
     */
    private LegacyMediaStore mediaStore;

    public GalleryScreenTest(Class<? extends AndromoActivity> screen, String folder, int files, int titles, int captions) {
        this.screen = screen;
        this.folder = folder;
        this.files = app.getResources().getStringArray(files);
        this.titles = app.getResources().getStringArray(titles);
        this.captions = app.getResources().getStringArray(captions);
    }

    @Before
    public void setUp() {
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        // FileProvider keeps each authority's roots for the process; every test has new folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * null leaves the index_position extra out, so the screen's default first page can be checked.
     */
    private void start(Integer index) {
        Intent intent = new Intent(app, screen);
        if (index != null) {
            intent.putExtra("index_position", index);
        }
        // setup takes the activity through create, start, resume and visible, and the idle
        // afterwards runs the pager work posted meanwhile.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PhotoViewPager pager() {
        return (PhotoViewPager) activity.findViewById(R.id.pager);
    }

    /** The page the pager shows: the child that lies at its scroll position. */
    private View shownPage() {
        // The pager lays its pages side by side, so the shown page is the child whose left edge
        // equals the scroll offset. For example, with 1080-wide pages, page 1's left edge is at
        // 1080 once scrollX is 1080.
        for (int i = 0; i < pager().getChildCount(); i++) {
            View child = pager().getChildAt(i);
            if (child.getLeft() == pager().getScrollX()) {
                return child;
            }
        }
        throw new AssertionError("no page is shown");
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void assertCaptionsOfEveryPage(int visibility) {
        // Every photo is expected to have a live page, so the check covers all of them and not
        // just the neighbours of the shown page.
        assertEquals(files.length, pager().getChildCount());
        for (int i = 0; i < pager().getChildCount(); i++) {
            assertEquals(visibility, pager().getChildAt(i).findViewById(R.id.captionPanel).getVisibility());
        }
    }

    /** Picks an item of the options menu that the screen put in its toolbar. */
    private void options(int id) {
        // performIdentifierAction invokes the menu item as a tap would. It returns true only when
        // an item with that id was found and handled.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /** Long-presses the shown photo and picks an item of its context menu: wallpaper, then share. */
    private void contextItem(int position) {
        assertTrue(shownPage().findViewById(R.id.photo).performLongClick());
        // The context menu appears as a framework AlertDialog list, so the item is picked through
        // the dialog's shadow.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
        idle();
    }

    private Intent chooserTarget(String action) {
        // Both share and wallpaper send their real intent inside a chooser as EXTRA_INTENT. The
        // helper unwraps that intent and checks its action.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, target.getAction());
        return target;
    }

    private byte[] photo(int index) throws IOException {
        try (InputStream in = app.getAssets().open(folder + files[index])) {
            return in.readAllBytes();
        }
    }

    @Test
    public void browseStartsAtTheIndexExtraOrTheFirstPhotoAndPagesKeepTheCaptionState() {
        // The index extra 1 opens the screen on the second photo.
        start(1);
        assertEquals(titles[1], text(shownPage(), R.id.title));
        assertEquals(captions[1], text(shownPage(), R.id.caption));

        start(null);
        assertEquals(titles[0], text(shownPage(), R.id.title));
        // Captions are hidden first, so the screen's own state is hidden while the pages are
        // forced visible.
        options(R.id.captions);
        // A page whose caption state strayed takes the screen's again once it is selected.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PhotoViewerFragment) {
                ((PhotoViewerFragment) fragment).setCaptionVisible(true, false);
            }
        }
        // Selecting page 1 makes the screen apply its hidden state to that page again, overriding
        // the forced visibility.
        pager().setCurrentItem(1, false);
        idle();
        assertEquals(titles[1], text(shownPage(), R.id.title));
        assertEquals(View.GONE, shownPage().findViewById(R.id.captionPanel).getVisibility());
    }

    @Test
    public void captionsItemHidesAndShowsEveryLivePageAndSurvivesRecreation() {
        start(0);
        assertCaptionsOfEveryPage(View.VISIBLE);
        options(R.id.captions);
        assertCaptionsOfEveryPage(View.GONE);

        // recreate destroys and rebuilds the activity, and the hidden captions must come back
        // through its saved state.
        activity = controller.recreate().get();
        idle();
        assertCaptionsOfEveryPage(View.GONE);
        options(R.id.captions);
        assertCaptionsOfEveryPage(View.VISIBLE);
    }

    @Test
    public void shareFromTheMenuAndTheContextMenuStreamsACopyOfTheShownPhoto() throws IOException {
        start(1);
        // Share from the options menu and then from the context menu. Each must stream a
        // byte-exact copy of photo 1.
        options(R.id.share);
        assertSharesPhoto(1);
        contextItem(1);
        assertSharesPhoto(1);

        // Where the copy cannot be written, share offers nothing and the screen stays.
        File files = activity.getFilesDir();
        for (File copy : files.listFiles()) {
            assertTrue(copy.delete());
        }
        // Replacing the files directory with a plain file of the same name makes the copy
        // impossible to write.
        assertTrue(files.delete() && files.createNewFile());
        options(R.id.share);
        // No chooser is started and no exception escapes, which the test treats as the screen
        // staying.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void assertSharesPhoto(int index) throws IOException {
        Uri stream = chooserTarget(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is served by the package's ".provider" FileProvider authority, not by the
        // ".assets" provider.
        assertEquals(app.getPackageName() + ".provider", stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(photo(index), in.readAllBytes());
        }
    }

    @Test
    public void setAsWallpaperWithPermissionSavesACopyAndOffersItsMediaUri() throws IOException {
        // The permission is granted ahead, so set-as-wallpaper goes straight to the copy.
        shadowOf(app).grantPermissions(STORAGE);
        start(1);
        options(R.id.set_as_wallpaper);
        // The first copy is wallpaper.jpg with media id 1. The second keeps the first file and is
        // named wallpaper1.jpg, with media id 2.
        assertAttachesCopy("wallpaper.jpg", 1, 1);
        contextItem(0);
        assertAttachesCopy("wallpaper1.jpg", 1, 2);
    }

    private void assertAttachesCopy(String name, int index, int mediaId) throws IOException {
        // Copies are saved under "Back Tattoos" in the public Pictures directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Back Tattoos/" + name);
        assertArrayEquals(photo(index), Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getAbsolutePath(), mediaStore.paths.get(mediaId - 1));
        // The chooser offers the copy's MediaStore content URI, not a file path.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId),
                chooserTarget(Intent.ACTION_ATTACH_DATA).getData());
    }

    @Test
    public void setAsWallpaperWithoutPermissionAsksAndGoesOnOnlyWhenGranted() {
        start(0);
        options(R.id.set_as_wallpaper);
        // Request code 2 identifies the storage request that the screen answers in
        // onRequestPermissionsResult.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Cleared, so that only an activity started by a later result can pass the checks below.
        shadowOf(activity).clearNextStartedActivities();

        String[] asked = {STORAGE};
        // An empty result array, which comes back when a request is cancelled, and a denial must
        // both start nothing.
        activity.onRequestPermissionsResult(2, asked, new int[0]);
        activity.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Only the grant goes on to the ATTACH_DATA chooser.
        activity.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        chooserTarget(Intent.ACTION_ATTACH_DATA);
    }

    @Test
    public void afterARefusalTheRationaleAsksAgainOnlyFromItsPositiveButton() {
        // With the rationale flag on, the screen shows a dialog before it asks for the permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        start(0);
        options(R.id.set_as_wallpaper);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button closes the dialog without requesting anything.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        options(R.id.set_as_wallpaper);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void withNoAppForAttachDataThePickerOrElseTheWallpaperManagerSetsIt() {
        shadowOf(app).grantPermissions(STORAGE);
        // With checkActivities, nothing answers ATTACH_DATA here, and the picker registered below
        // is the only app found.
        shadowOf(app).checkActivities(true);
        Intent picker = new Intent(Intent.ACTION_SET_WALLPAPER);
        ResolveInfo pickerInfo = new ResolveInfo();
        pickerInfo.activityInfo = new ActivityInfo();
        pickerInfo.activityInfo.packageName = "wallpaper.picker";
        pickerInfo.activityInfo.name = "wallpaper.picker.Picker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(picker, pickerInfo);
        start(0);
        options(R.id.set_as_wallpaper);
        // With no ATTACH_DATA app, the screen falls back to the system wallpaper picker.
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());

        // With the picker gone as well, the screen sets the bitmap through WallpaperManager
        // itself.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(picker, "wallpaper.picker");
        options(R.id.set_as_wallpaper);
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // No toast appears until the system reports the change.
        assertNull(ShadowToast.getLatestToast());
        // The WALLPAPER_CHANGED broadcast that follows the screen's own set brings the success
        // toast.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());

        // A change that the screen did not start shows nothing.
        ShadowToast.reset();
        // A second broadcast, with no set by the screen before it, must not repeat the toast.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void wallpaperEntriesAreGoneWhereTheDeviceAllowsNoWallpaper() {
        // Turning off isSetWallpaperAllowed makes WallpaperSupport report wallpapers as disabled,
        // so the screen drops the wallpaper entries.
        shadowOf(WallpaperManager.getInstance(app)).setIsSetWallpaperAllowed(false);
        start(0);
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.set_as_wallpaper));
        shownPage().findViewById(R.id.photo).performLongClick();
        // Only the share entry is left in the context menu.
        assertEquals(1, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void upFromTheToolbarGoesToTheStartScreen() {
        start(0);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The Up button is an ImageButton child of the toolbar, so clicking the ImageButtons
        // reaches android.R.id.home in onOptionsItemSelected.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // AndromoActivity's Up starts the first parent class with CLEAR_TOP and then finishes the
        // screen. For the galleries, that parent is MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerSlotHoldsThePlaceholderAndDelayedLoadPutsItBack() {
        start(0);
        LinearLayout slot = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
        // The slot opens with a single placeholder child.
        assertEquals(1, slot.getChildCount());
        slot.removeAllViews();
        // onDelayedAdLoad must put the placeholder back into the emptied slot.
        activity.onDelayedAdLoad();
        assertEquals(1, slot.getChildCount());
    }
}
