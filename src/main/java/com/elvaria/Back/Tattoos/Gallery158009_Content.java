/*
 * Shows a swipeable, full-screen gallery with one viewer fragment for each entry of the
 * photo-files resource array, and every photo is read from assets under one gallery folder.
 * Caption visibility is a single activity flag. It is pushed to fragments as pages scroll or are
 * selected and when the captions menu item toggles it, and it is saved across recreation. A
 * wallpaper request first passes the storage permission check. It then either streams the asset
 * straight into WallpaperManager, or copies it into the Pictures folder, resolves a media store
 * uri and offers an ATTACH_DATA chooser. Sharing copies the asset into private files and hands it
 * out through a file provider uri, while a WALLPAPER_CHANGED receiver, registered in onCreate and
 * unregistered in onDestroy, confirms direct wallpaper writes.
 */
package com.elvaria.Back.Tattoos;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own page-change listener, so the caption flag is reapplied to the visible pages as
 * the user swipes.
 */
public class Gallery158009_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one instance serves every instance of this activity; it is used only to answer
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    int pendingIndex = -1;
    /**
     * Always true as written, so onCreate always honours a starting index passed in the intent
     * extras.
     */
    private boolean useIntentIndex = true;
    /**
     * Evaluated once when the activity object is constructed. It gates the wallpaper context menu
     * entry, the options item and both wallpaper paths.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * The inner receiver reads and clears wallpaperPending. Registration in onCreate and
     * unregistration in onDestroy must stay paired.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperReceiver();
    /**
     * Set to true just before a direct WallpaperManager write and cleared on IOException, or when
     * the change broadcast arrives and its toast has been shown.
     */
    private boolean wallpaperPending = false;
    /**
     * This initial value is always replaced in onCreate, either from saved state (default true) or
     * from captionsEnabled.
     */
    private boolean captionsVisible = captionsEnabled;
    private CaptionStore captionStore = null;
    /**
     * Assigned 2 in ensureStoragePermission. onRequestPermissionsResult matches the literal 2, so
     * both values must stay equal.
     */
    private int storagePermissionRequestCode;
    // Copies the photo asset into the public Pictures folder and returns its file:// uri.
    private Uri saveToPictures(int photoIndex, boolean renamePhoto) {
        Uri contentUri = null;
        File wallpaperFile = null;
        // Empty when the index is out of range or the array entry is empty, in which case nothing
        // is copied and null is returned.
        String actualAssetName = getPhotoPath(photoIndex);
        if (actualAssetName != "") {
            contentUri = Uri.parse(actualAssetName);
            if (contentUri != null) {
                // Takes the last segment of the asset path. For example,
                // "Gallery158009/gallery_0/rose.png" gives filename "rose.png" and suffix ".png".
                String filename = contentUri.getLastPathSegment();
                String baseName = filename;
                String suffix = filename.substring(filename.lastIndexOf("."));
                // Renaming keeps the extension but fixes the base as "wallpaper", so repeated
                // saves become wallpaper.png, wallpaper1.png and so on through uniqueFileUri.
                if (renamePhoto) {
                    if (filename != null && !"".equals(filename)) {
                        baseName = "wallpaper";
                        suffix = filename.substring(filename.lastIndexOf("."));
                    } else {
                        baseName = "wallpaper";
                        suffix = ".jpg";
                    }
                } else if (filename == null || "".equals(filename)) {
                    baseName = "image";
                    suffix = ".jpg";
                }

                File wallpaperDirectory;

                // On API 8 and later the public Pictures directory is used; older devices build
                // the same Pictures path under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    wallpaperDirectory = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Back Tattoos");
                }
                else
                {
                    wallpaperDirectory = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures"
                            + File.separator + "Back Tattoos");
                }

                // The mkdirs result is not checked. If the folder cannot be created, the copy
                // below throws an IOException that is only logged, and the computed uri is still
                // returned.
                if (!wallpaperDirectory.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    wallpaperDirectory.mkdirs();
                }

                String wallpaperUri = wallpaperDirectory.getAbsolutePath();
                if (wallpaperUri != null) {
                    wallpaperUri = uniqueFileUri(wallpaperUri, baseName, suffix);
                }
                if (wallpaperUri != null) {
                    contentUri = Uri.parse(wallpaperUri);
                    if (contentUri != null) {
                        wallpaperFile = new File(contentUri.getPath());
                    }
                } else {
                    // Without a destination uri, contentUri drops its earlier value (the parsed
                    // asset path), so the method returns null.
                    contentUri = null;
                }

                if (wallpaperFile != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package. For a compressed one it throws FileNotFoundException, an
                        // IOException, which lands in the catch below.
                        copyAsset(getResources().getAssets().openFd(actualAssetName), wallpaperFile);
                        // Asks the media scanner to index the new file, so that it shows up in
                        // gallery apps and findMediaUri can find its row.
                        sendBroadcast(new Intent(
                                "android.intent.action.MEDIA_SCANNER_SCAN_FILE", contentUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return contentUri;
    }
    // Looks up the media store entry for the file, inserting one if it is missing.
    private static Uri findMediaUri(Context context, File file) {
        String path = file.getAbsolutePath();
        // Matches the media store DATA column against the absolute path and fetches only the row
        // _ID.
        Cursor cur = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.ImageColumns._ID },
                MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[] { path }, null);
        if (cur != null && cur.moveToFirst()) {
            // MediaColumns._ID and ImageColumns._ID name the same "_id" column, so this index
            // refers to the projected column.
            int id = cur.getInt(cur
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cur.close();
            // A row id of 42, for example, yields the images collection uri with "/42" appended.
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        if (cur != null) {
            cur.close();
        }
        // When the scanner has not indexed the file yet, a row holding only the DATA path is
        // inserted and the uri of that new row is returned. A missing file gives null.
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return null;
    }
    // Appends a counter to the base name until no file of that name exists.
    private static String uniqueFileUri(String dir, String baseName, String suffix) {
        // The counter starts at 0, but the first numbered try uses 1, so names go base, base1,
        // base2 and so on.
        int index = 0;
        File file;
        String filename = baseName + suffix;
        // If wallpaper.jpg and wallpaper1.jpg already exist, the loop checks both and stops at
        // wallpaper2.jpg. It ends only when it finds a free name.
        while (true) {
            file = new File(dir, filename);
            if (!file.exists()) {
                break;
            }
            index ++;
            filename = baseName + index + suffix;
        }
        // The path is joined without any encoding, and callers turn it back into a path with
        // Uri.parse and getPath.
        return "file://" + dir + File.separator + filename;
    }
    /**
     * Both wallpaper menu entries go through here. With the permission already granted, the
     * current page is set at once; otherwise the request result continues in
     * onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is true once the user has denied the permission before, so the
            // explanation dialog is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener handles both buttons, and only the positive button starts the
                // permission request.
                this.showPermissionRationale(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                @Override
                    public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Gallery158009_Content.this,
                                new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, storagePermissionRequestCode);
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        break;
                    }
                }
                });
            } else {
                // Uses the literal 2, which must match both the field value and the case in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 2);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        // Builds a two-button dialog and passes the same listener to both buttons, so the listener
        // has to tell them apart by the button code.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }
    /**
     * instantiateItem returns the page's fragment, which the adapter override also records by
     * position. The bounds check keeps position + 1 from going past the last page during a scroll.
     */
    private void updateFragment(int position, boolean captionsVisible, boolean animate) {
        if (position >= 0 && position < adapter.getCount()) {
            PhotoViewerFragment selectedFragment = (PhotoViewerFragment)adapter.instantiateItem(pager, position);
            if (selectedFragment != null) {
                selectedFragment.setCaptionVisible(captionsVisible, animate);
            }
        }
    }
    @Override
    public final void onPageScrollStateChanged(int state) {
    }
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag the current page and the next one are both visible, so each gets the
        // caption state at once, without animation.
        updateFragment(position, captionsVisible, false);
        updateFragment(position + 1, captionsVisible, false);
    }
    @Override
    public final void onPageSelected(int position) {
        pager.selectedView = null;
        // The newly selected page gets the current caption state, covering a fragment created
        // after the last toggle.
        updateFragment(position, captionsVisible, false);
    }
    /**
     * Copies through an 8 KB buffer until read returns -1, then closes both streams in finally.
     */
    private static void copyAsset(AssetFileDescriptor source, File dest) throws IOException {
        byte[] buffer = new byte[8192];
        InputStream from = null;
        OutputStream to = null;
        try {
            from = new BufferedInputStream(source.createInputStream());
            to = new BufferedOutputStream(new FileOutputStream(dest));
            int read;
            for (; ; ) {
                read = from.read(buffer);
                if (read == -1) {
                    break;
                }
                to.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Logs the error and then rethrows it, so saveToPictures still sees the failure in its
            // own catch.
            throw(e);
        } finally {
            try {
                if (from != null) {
                    from.close();
                }
                if (to != null) {
                    to.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from close is also rethrown. If it happens after a copy failure,
                // it replaces the exception from the try block.
                throw e;
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery158009_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }
    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart. For example,
        // UnpinnedNoImage becomes PinnedNoImage, and any other style is returned unchanged.
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource instead of being fixed
        // in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu always acts on the page showing now, not on the view that was
        // long-pressed.
        int currentPage = pager.getCurrentItem();
        if (currentPage != -1) {
            // The group ids match the ones added in onCreateContextMenu: 1 for wallpaper and 3 for
            // share. Group 2 is consumed without any action.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        // createShareChooser returns null when the copy fails, and then no
                        // activity is started.
                        Intent shareIntent = createShareChooser(currentPage);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        int startingIndex;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery158009_activity_title);
        // A recreated activity restores the toggle under "CaptionState", defaulting to visible if
        // the key is missing.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabled;
        }
        captionStore = CaptionStore.getInstance(this);
        // Registered for the whole activity lifetime, and the matching unregister is in onDestroy.
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        this.registerReceiver(wallpaperChangedReceiver, filter);
        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // The page margin is 16dp. That is 32 px at density 2.0.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        pager.setAdapter(adapter);
        // The listener is attached before the starting index is applied.
        pager.setOnPageChangeListener(this);
        if (useIntentIndex) {
            Bundle extras = getIntent().getExtras();
            startingIndex = -1;
            if (extras != null) {
                // A missing or -1 "index_position" extra leaves the pager on its first page.
                startingIndex = extras.getInt("index_position", -1);
            }
            if (startingIndex != -1) {
                // false jumps straight to the page without a slide animation.
                pager.setCurrentItem(startingIndex, false);
            }
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, com.elvaria.Back.Tattoos.ads.AdPlacement.CONTENT);
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Items are added per enabled feature, and their group ids are the keys that
        // onContextItemSelected switches on.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Entries for disabled features are removed after inflation, and share is added in code so
        // it can be forced into the toolbar with its own icon.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar rather than the overflow menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(com.elvaria.Back.Tattoos.R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, com.elvaria.Back.Tattoos.ads.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate. This stops it being leaked, since its
        // outer activity would otherwise stay reachable.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.captions) {
            // Only the current page animates its caption change, and the others switch
            // immediately. With 5 photos and page 2 showing, page 2 animates and pages 0, 1, 3 and
            // 4 update only if their fragments are still alive.
            captionsVisible = !captionsVisible;
            int currentPage = pager.getCurrentItem();
            updateFragment(currentPage, captionsVisible, true);
            for(int i = 0; i < adapter.getCount(); i++) {
                // Only fragments that are still alive get updated.
                Fragment cached = null;
                // destroyItem clears these references, so get returns null for destroyed pages.
                // Those pages pick up the new flag when getItem rebuilds them.
                WeakReference<Fragment> fragmentRef = adapter.fragmentRefs.get(i);
                if (fragmentRef != null) {
                    cached = fragmentRef.get();
                }
                PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                if ((i != currentPage) && (fragment != null)) {
                    fragment.setCaptionVisible(captionsVisible, false);
                }
            }
            return true;
        }
        switch (itemId) {
            case R.id.set_as_wallpaper:
                // Unlike the context menu, this path does not check wallpaperEnabled itself; the
                // item is removed from the menu when wallpaper is disabled.
                ensureStoragePermission();
                return true;
            case R.id.share:
                // If the asset copy fails, no chooser is started.
                Intent shareIntent = createShareChooser(this.pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 2 is handled here. A denial does nothing and shows no message, and
        // every other code goes to the superclass.
        switch (requestCode) {
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsWallpaper(pager.getCurrentItem());
                    return;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Uses the same key and default as onCreate, and is read before the superclass restores
        // the fragments.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the toggle so that a rotation keeps whatever the user chose.
        if (outState != null) {
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }
    // Copies the asset into private storage and exposes it through the file provider.
    private Intent createShareIntent(int photoIndex) {
        if (shareEnabled) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/*");
            String actualAssetName = getPhotoPath(photoIndex);
            if (actualAssetName != "") {
                String extension = actualAssetName.substring(actualAssetName.lastIndexOf("."));
                String filename = System.currentTimeMillis() + extension;
                File tempFile = new File(getFilesDir(), filename);
                try {
                    InputStream stream = getAssets().open(actualAssetName);
                    byte[] buffer = new byte[1024];
                    int count;
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    // Copies in 1 KB chunks until read returns -1.
                    while ((count = stream.read(buffer, 0, buffer.length)) > 0) {
                        fos.write(buffer, 0, count);
                    }
                    fos.close();
                    stream.close();
                    // The provider authority is the package name plus ".provider". The read grant
                    // lets the receiving app open the uri without storage access.
                    Uri shareableUri = FileProviderWrapper.getUriForFile(
                            getApplicationContext(), getPackageName() + ".provider", tempFile);
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, shareableUri);
                } catch (Exception ignored) {
                    return null;
                }
                return sharingIntent;
            }
        }
        return null;
    }
    private Intent createShareChooser(int photoIndex) {
        if (shareEnabled) {
            Intent shareIntent = createShareIntent(photoIndex);
            if (shareIntent != null) {
                // Wraps the send intent in a system chooser titled from share_using.
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }
    private String getPhotoPath(int index) {
        String actualAssetName = "";
        // Reads the file names fresh from resources on every call, indexed the same way as the
        // pager positions.
        String[] photoFiles = getResources().getStringArray(R.array.Gallery158009_photo_files);
        if ((index >= 0) && (index < photoFiles.length)
                && (photoFiles[index] != "")) {
            // Builds the asset path from a fixed folder and the array entry. For example, index 0
            // with "a.jpg" gives "Gallery158009/gallery_0/a.jpg".
            actualAssetName = "Gallery158009/gallery_0/" + photoFiles[index];
        }
        return actualAssetName;
    }
    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            // Only a device older than Gingerbread that lacks attach-data support writes the
            // wallpaper directly. Every other device goes through the chooser flow in setAsImage.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.isAttachDataSupported()) {
                String actualAssetName = getPhotoPath(index);
                if (actualAssetName != "") {
                    try {
                        // Set before the write, so that the WALLPAPER_CHANGED broadcast produced
                        // by setStream finds it true and shows the success toast.
                        wallpaperPending = true;
                        InputStream stream = getResources().getAssets().open(actualAssetName);
                        WallpaperManager.getInstance(this).setStream(stream);
                        stream.close();
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery158009_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setAsImage(index);
            }
        }
    }
    private void setAsImage(int index) {
        if (wallpaperEnabled) {
            String actualAssetName = getPhotoPath(index);
            if (actualAssetName != "") {
                // wallpaperEnabled is true inside this branch, so the copy is always saved under
                // the "wallpaper" base name.
                Uri saved = saveToPictures(index, wallpaperEnabled);
                // Converts the saved file into a content uri, because ATTACH_DATA targets need a
                // media store uri.
                Uri contentUri = findMediaUri(this, new File(saved.getPath()));
                if (contentUri != null) {
                    // ATTACH_DATA lets the user pick a "set as" target such as the launcher's
                    // wallpaper setter, and the grant flags give that target access to the uri.
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent wrappedIntent = Intent.createChooser(intent,
                            getString(R.string.set_as_chooser_title));
                    // NEW_TASK starts the chooser in a task of its own.
                    wrappedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(wrappedIntent);
                    }
                    catch (ActivityNotFoundException e) {
                        // Used when no activity handles the chooser. The order is the system
                        // wallpaper picker if one exists, and otherwise a direct stream write as
                        // in setAsWallpaper.
                        if (WallpaperHelper.hasWallpaperPicker()) {
                            WallpaperHelper.showWallpaperPicker(this);
                        } else
                            try {
                                if (actualAssetName != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream stream = getResources().getAssets().open(actualAssetName);
                                        WallpaperManager.getInstance(this).setStream(stream);
                                        stream.close();
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e2) {
                                        wallpaperPending = false;
                                        Toast.makeText(Gallery158009_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e3) {
                            }
                    }
                }
            }
        }
    }
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps pager positions to weak references, so caption toggles can reach live fragments
         * without keeping destroyed ones in memory.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();
        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Clearing the reference once the fragment is destroyed makes onOptionsItemSelected
            // skip this position.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }
        @Override
        public final int getCount() {
            // Re-reads the photo-files array on each call, so the page count always equals its
            // length.
            return getResources().getStringArray(R.array.Gallery158009_photo_files).length;
        }
        @Override
        public final Fragment getItem(int position) {
            PhotoViewerFragment fragment = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery158009_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery158009_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery158009_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Titles and captions are read at the same index, so both arrays must be at
                    // least as long as the photo-files array.
                    String actualAssetName = "Gallery158009/gallery_0/" + photoFiles[position];
                    // Each new fragment starts with the activity's current caption state and
                    // shares the one CaptionStore instance.
                    fragment = PhotoViewerFragment.newInstance(actualAssetName, photoTitles[position],
                            photoCaptions[position], captionsVisible, captionStore);
                }
            }
            return fragment;
        }
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // May return a fragment that the state adapter already holds, or one newly created
            // through getItem. Either way it becomes the tracked fragment for this position.
            PhotoViewerFragment f = (PhotoViewerFragment) super.instantiateItem(container, position);
            if (f != null) {
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    // Clears the older reference before replacing it, so a stale fragment cannot
                    // be reached through the map.
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(f));
            }
            return f;
        }
    }
    final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Wallpaper changes made elsewhere are ignored, because the toast appears only after a
            // direct write from this screen, and only once per write.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
