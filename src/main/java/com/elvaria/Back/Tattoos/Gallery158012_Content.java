/*
 * Shows the bundled photo assets in a swipeable pager with captions that can be toggled, and lets
 * the user share the current photo or set it as wallpaper. File names, titles and captions come
 * from three parallel string arrays indexed by pager position. The adapter builds one viewer
 * fragment per position and keeps weak references to them, so a caption toggle also reaches pages
 * that are already built. Setting a wallpaper first passes a storage-permission check, then either
 * streams the asset into WallpaperManager or copies it to the public Pictures folder, indexes it
 * in the media store and opens an "attach data" chooser. A receiver registered in onCreate and
 * unregistered in onDestroy shows a success toast when a wallpaper change arrives while one of
 * these requests is pending.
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

// Displays the photos of a gallery.

public class Gallery158012_Content extends AndromoActivity
        implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance of this screen uses the same helper; here it is used only to
     * decide whether the parent screen is reachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    PhotoViewPager pager;
    PhotoPagerAdapter adapter;

    int startIndex = -1;

    /**
     * When true, onCreate moves the pager to the "index_position" extra of the launching intent.
     */
    private boolean useIntentIndex = true;

    // True if setting wallpapers is enabled.
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();

    // True if sharing enabled.
    private boolean shareEnabled = true;

    // True if captions enabled.
    private boolean captionsDefault = true;

    // Request code for dangerous permissions.
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 2;

    /**
     * Set to REQUEST_WRITE_EXTERNAL_STORAGE each time ensureStoragePermission runs, and read by
     * the rationale dialog's positive button as its request code.
     */
    private int permissionRequestCode;

    // Broadcast receiver to detect when a wallpaper has been set.
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or when the receiver
     * fires, so the success toast appears only for a wallpaper this screen set.
     */
    private boolean wallpaperPending = false;

    // The user-selected caption state.
    private boolean captionsShown = captionsDefault;

    // Data store
    private CaptionStore captionHelper = null;

    // Wallpaper set receiver.
    final class WallpaperSetReceiver extends BroadcastReceiver {
        /**
         * Clearing the flag after the toast means later wallpaper changes made elsewhere show
         * nothing.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    // Adapter used to provide photos to view pager.
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a position to the fragment last instantiated there; weak so fragments dropped by
         * the state adapter can still be collected. onOptionsItemSelected walks this map to update
         * captions on cached pages.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Reads all three arrays at the same index, so the titles and captions arrays must be at
         * least as long as the files array that getCount uses. Returns null when resources or an
         * array is missing. The fragment receives the current caption state at creation, so pages
         * built after a toggle start in the right state.
         */
        @Override
        public final Fragment getItem(int position) {
            String photoFile;
            String photoTitle;
            String photoCaption;

            Fragment fr = null;
            Resources resources = getResources();
            if (resources != null) {
                String path = "Gallery158012/gallery_3/";

                String[] photoFiles = resources
                        .getStringArray(R.array.Gallery158012_photo_files);
                String[] photoTitles = resources
                        .getStringArray(R.array.Gallery158012_photo_titles);
                String[] photoCaptions = resources
                        .getStringArray(R.array.Gallery158012_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    photoFile = photoFiles[position];
                    photoTitle = photoTitles[position];
                    photoCaption = photoCaptions[position];

                    fr = PhotoViewerFragment.newInstance(path + photoFile, photoTitle, photoCaption, captionsShown, captionHelper);
                }
            }

            return fr;
        }

        /**
         * The page count comes from the file-name array alone.
         */
        @Override
        public final int getCount() {
            Resources resources = getResources();
            String[] photoFiles = resources
                    .getStringArray(R.array.Gallery158012_photo_files);
            return photoFiles.length;
        }

        /**
         * super returns the fragment already attached for this position or builds a new one
         * through getItem; either way the weak reference for the position is replaced. The cast
         * requires getItem to have produced a PhotoViewerFragment.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item;

            item = super.instantiateItem(container, position);

            if (item != null) {
                PhotoViewerFragment f = (PhotoViewerFragment) item;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(f));
            }

            return item;
        }

        /**
         * The map entry is kept but its reference is cleared, so later lookups get a reference
         * whose get() returns null and are skipped.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }
    }

    private Uri saveImageToGallery(int position, boolean isWallpaper) {
        Uri uri = null;

        String assetFileName = getPhotoAssetPath(position);
        if (assetFileName == "") {
            return null;
        }

        Uri assetUri = Uri.parse(assetFileName);
        if (assetUri == null) {
            return null;
        }

        File file;
        AssetFileDescriptor assetFD;

        String uriFile = assetUri.getLastPathSegment();
        // The extension keeps its dot, e.g. ".jpg".
        String uriExt = uriFile.substring(uriFile.lastIndexOf("."));
        String filePath = null;

        // Wallpaper copies take the base name "wallpaper" and keep the asset's extension, e.g.
        // "rose.png" becomes "wallpaper.png", or "wallpaper1.png" if that file exists. Other
        // copies keep the asset's own name.
        if (isWallpaper) {
            if (uriFile == null || "".equals(uriFile)) {
                uriFile = "wallpaper";
                uriExt = ".jpg";
            } else {
                uriExt = uriFile.substring(uriFile.lastIndexOf("."));
                uriFile = "wallpaper";
            }
        } else {
            if (uriFile == null || "".equals(uriFile)) {
                uriFile = "image";
                uriExt = ".jpg";
            }
        }

        File picturesDir;
        // From API 8 on, the public Pictures directory is used; older builds put the same path
        // together by hand under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            picturesDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), File.separator + "Back Tattoos");
        } else {
            picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Back Tattoos");
        }

        // Created on demand so buildUniquePath and the FileOutputStream have a parent directory.
        if (!picturesDir.exists()) {
            picturesDir.mkdirs();
        }

        String filePrefix = "file://" + picturesDir.getAbsolutePath();
        if (filePrefix != null) {
            filePath = buildUniquePath(picturesDir.getAbsolutePath(), uriFile, uriExt);
        }

        if (filePath != null) {
            uri = Uri.parse(filePath);
            if (uri != null) {
                file = new File(uri.getPath());
            } else {
                file = null;
            }
        } else {
            uri = null;
            file = null;
        }

        if (file != null) {
            try {
                assetFD = getResources().getAssets().openFd(assetFileName);
                copyAssetToFile(assetFD, file);
                // The scan broadcast makes the copy visible to gallery apps and lets getMediaUri
                // find its row.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return uri;
    }

    /**
     * Finds the image's MediaStore content Uri by matching the DATA column against the absolute
     * path. If there is no row but the file exists, it inserts a row holding only the path and
     * returns the new Uri. Returns null when the file is neither indexed nor present. The cursor
     * is closed on both branches.
     */
    private static Uri getMediaUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{filePath}, null);

        Uri uri = null;

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            uri = Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, filePath);
            uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

    private static String buildUniquePath(String rootPath, String baseName, String extension) {
        int count = 0;
        String uniqueFileName = baseName + extension;

        File file = new File(rootPath, uniqueFileName);
        while (file.exists()) {
            ++count;
            uniqueFileName = baseName + count + extension;
            file = new File(rootPath, uniqueFileName);
        }

        return "file://" + rootPath + File.separator + uniqueFileName;
    }

    /**
     * If WRITE_EXTERNAL_STORAGE is already granted, the current page is set as wallpaper at once.
     * Otherwise the permission is requested, with a rationale dialog first when the system asks
     * for one. A grant comes back through onRequestPermissionsResult, which also calls
     * setAsWallpaper, so wallpaper is the only follow-up action.
     */
    private void ensureStoragePermission() {

        permissionRequestCode = REQUEST_WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Gallery158012_Content.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(pager.getCurrentItem());
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery158012_Content.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener is attached to both dialog buttons; only the positive
                        // one requests the permission, so cancelling leaves the wallpaper
                        // unchanged.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery158012_Content.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                        }
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), dlgListener);
            } else {
                ActivityCompat.requestPermissions(Gallery158012_Content.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Positions outside the adapter range are ignored, such as position + 1 past the last page
     * during a scroll. instantiateItem returns the fragment already attached to the pager when
     * there is one and also refreshes its weak reference.
     */
    private void refreshFragment(int position, boolean showCaption, boolean animate) {
        if (position >= 0 && position < adapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) adapter
                    .instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(showCaption, animate);
            }
        }
    }

    /**
     * Copies the asset in 8 KiB chunks until read returns -1. An IOException is logged and
     * rethrown. Both streams are closed in finally, input first, and closing the buffered output
     * flushes its last chunk to the file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFD, File targetFile)
            throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] data = new byte[8192];
            int bytesRead = 0;

            inputStream = new BufferedInputStream(assetFD.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));

            while (true) {
                bytesRead = inputStream.read(data);
                if (bytesRead == -1) {
                    break;
                }

                // Write the data to the new file
                outputStream.write(data, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Close streams
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * One listener serves both buttons, so it must tell them apart by the which argument.
     */
    private void showPermissionRationale(String rationaleText, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(Gallery158012_Content.this)
                .setMessage(rationaleText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Copies the asset into the app's internal files directory under a name made of the current
     * time in milliseconds plus the asset's extension, then exposes it through the FileProvider
     * with authority package name + ".provider" and a read grant. Returns null when sharing is
     * off, the position has no asset, or any step of the copy throws.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;

        if (shareEnabled) {
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String fileName = getPhotoAssetPath(position);
            if (fileName != "") {
                Uri streamUri;
                String ext = fileName.substring(fileName.lastIndexOf("."));

                // Copy the asset to internal storage so it can be shared through the file provider.
                File file = new File(getFilesDir(), System.currentTimeMillis() + ext);
                try {
                    InputStream inputStream = getAssets().open(fileName);
                    byte[] buffer = new byte[1024];
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    int length = 0;
                    // Reads up to 1024 bytes at a time and stops when read returns 0 or -1.
                    while ((length = inputStream.read(buffer, 0, 1024)) > 0) {
                        fileOutputStream.write(buffer, 0, length);
                    }
                    fileOutputStream.close();
                    inputStream.close();


                    streamUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider", file);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, streamUri);
                } catch (Exception e) {
                    shareIntent = null;
                }
            } else {
                shareIntent = null;
            }
        }

        return shareIntent;
    }

    /**
     * The null result of createShareIntent passes through unchanged, so callers must check for
     * null before starting it.
     */
    private Intent createShareChooser(int position) {
        Intent shareIntent = null;

        if (shareEnabled) {
            shareIntent = createShareIntent(position);
            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return shareIntent;
    }

    /**
     * Returns the gallery folder prefix plus the file name, or "" for a position outside the
     * array. Callers treat "" as "no photo here".
     */
    private String getPhotoAssetPath(int position) {
        Resources resources = getResources();

        String path = "Gallery158012/gallery_3/";
        String[] photoNames = resources.getStringArray(R.array.Gallery158012_photo_files);

        // Get the file name, and add on the parent path
        if (position >= 0 && position < photoNames.length) {
            String fileName = photoNames[position];
            if (fileName != "") {
                path += fileName;
                return path;
            }
        }

        return "";
    }

    /**
     * Does nothing when wallpapers are disabled. Below Gingerbread, when attach-data is not
     * supported, the asset is streamed straight into WallpaperManager and marked pending so the
     * receiver toasts success, and a failure clears the flag and toasts an error. In every other
     * case the chooser path in launchSetAsIntent is used.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.isAttachDataSupported()) {
                String fileName = getPhotoAssetPath(position);

                if (fileName != "") {
                    try {
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(fileName);
                        WallpaperManager wm = WallpaperManager.getInstance(this);

                        wm.setStream(is);
                        is.close();
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                launchSetAsIntent(position);
            }
        }
    }

    /**
     * Saves a "wallpaper" copy to Pictures, resolves it to a MediaStore content Uri and opens an
     * ACTION_ATTACH_DATA chooser with read and write grants. If no activity handles the chooser,
     * it falls back to the system wallpaper picker when there is one, and otherwise to the same
     * direct WallpaperManager write that setAsWallpaper uses.
     */
    private void launchSetAsIntent(int position) {
        if (wallpaperEnabled) {
            String fileName = getPhotoAssetPath(position);
            if (fileName == "") {
                return;
            }

            boolean useWallpaperOnly = true;
            Uri uri = saveImageToGallery(position,useWallpaperOnly);
            File file = new File(uri.getPath());
            uri = getMediaUri(this, file);
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("mimeType", "image/*");
                intent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooserIntent = Intent.createChooser(intent,
                        getString(R.string.set_as_chooser_title));
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivityTitleForAnalytics();
                try {
                    startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                    if (WallpaperHelper.hasWallpaperPicker()) {
                        WallpaperHelper.showWallpaperPicker(this);
                    } else {
                        try {
                            if (fileName != "") {
                                try {
                                    wallpaperPending = true;
                                    InputStream is = getResources().getAssets().open(fileName);
                                    WallpaperManager wm = WallpaperManager.getInstance(this);
                                    wm.setStream(is);
                                    is.close();
                                    getActivityTitleForAnalytics();
                                } catch (IOException ex) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException np) {

                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery158012_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each of the two unpinned detail styles for its pinned counterpart; any other style
     * passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        // Use the pinned variant of the detail style.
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
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the group ids that onCreateContextMenu assigns: 1 for wallpaper and 3 for
     * share. Group 2 is consumed with no action. Items in these groups count as handled even when
     * their feature is switched off, and other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = pager.getCurrentItem();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // Set as Wallpaper
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    handled = true;
                    break;
                case 2: // unused
                    handled = true;
                    break;
                case 3: // Share
                    if (shareEnabled) {
                        Intent intent = createShareChooser(index);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            // delegate unknown items to base activity
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * The caption state and captionHelper must be set before the adapter is created, because
     * getItem passes both into every new fragment. The 16 dp page margin is converted to pixels,
     * e.g. 32 px at density 2.0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery158012_activity_title);

        // Restore the user-selected caption state.
        captionsShown = captionsDefault;
        if (savedInstanceState != null) {
            // Falls back to true when the bundle holds no saved value.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        // Initialize data store
        captionHelper = CaptionStore.getInstance(this);

        // Register custom broadcast receiver to detect when a wallpaper has been set.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        // The cast requires the layout's pager view to be a PhotoViewPager.
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Set margins based on output device display density.
        pager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                        .getDisplayMetrics()));
        pager.setAdapter(adapter);
        // This activity receives the page-change callbacks below.
        pager.setOnPageChangeListener(this);

        if (useIntentIndex) {
            int pageIndex = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                pageIndex = extras.getInt("index_position", -1);
            }
            // A missing extra leaves the pager on its first page; otherwise it jumps to the
            // requested page without animation so that photo shows at once.
            if (pageIndex != -1) {
                pager.setCurrentItem(pageIndex, false);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, com.elvaria.Back.Tattoos.ads.AdPlacement.CONTENT);
    }

    /**
     * Every item gets id 0, so onContextItemSelected tells them apart only by group id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * The inflated captions and wallpaper items are removed when their feature is off. The share
     * item is added in code with id R.id.share, which onOptionsItemSelected handles, and is always
     * shown as an action with a share icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }

            if (shareEnabled) {
                MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the ad into the same content ad layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, com.elvaria.Back.Tattoos.ads.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister custom broadcast receiver used to detect when a wallpaper has been set.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Toggling captions animates the current page and updates every other fragment still reachable
     * through fragmentRefs without animation. Pages whose reference was cleared pick up the new
     * state when getItem builds them again. A null share chooser starts nothing.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions: // Toggle caption display
                captionsShown = !captionsShown;
                int currentItem = pager.getCurrentItem();
                refreshFragment(currentItem, captionsShown, true);
                // Update the other cached pages as well.
                for (int i = 0; i < adapter.getCount(); ++i) {
                    Fragment fragment = null;
                    WeakReference<Fragment> ref = adapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment f = (PhotoViewerFragment) fragment;
                    if (i != currentItem && f != null) {
                        f.setCaptionVisible(captionsShown, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper: // Set as Wallpaper
                ensureStoragePermission();
                return true;
            case R.id.share: // Share contents
                Intent shareIntent = createShareChooser(pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            default:
                // delegate unknown items to base activity
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * During a swipe both the page being left and the next page are on screen, so both get the
     * current caption state without animation.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        refreshFragment(position, captionsShown, false);
        refreshFragment(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.selectedView = null;

        refreshFragment(position, captionsShown, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only this screen's storage request is handled here. A grant sets the page that is current
     * when the result arrives as wallpaper, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore the user-selected caption state.
        if (savedInstanceState != null) {
            // Reads the key written by onSaveInstanceState, defaulting to true as onCreate does.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the user-selected caption state.
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // onCreate and onRestoreInstanceState both read this key back.
            savedInstanceState.putBoolean("CaptionState", captionsShown);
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
        // The layout must contain the pager and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.photo_main);
    }
}
