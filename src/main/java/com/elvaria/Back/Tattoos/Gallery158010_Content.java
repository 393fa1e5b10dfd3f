/*
 * Shows the gallery's bundled photo assets in a swipeable pager and lets the user toggle captions,
 * set a photo as wallpaper, or share it. The file names, titles and captions come from three
 * parallel string-array resources: PhotoPagerAdapter builds one PhotoViewerFragment per position,
 * and getPhotoAssetPath maps a position to its asset path for the wallpaper and share actions.
 * Menu and context-menu actions lead to checkPermissionThenSetWallpaper, then setWallpaper. That
 * either streams the asset straight into WallpaperManager or exports a copy to Pictures, finds its
 * MediaStore URI and fires an ATTACH_DATA chooser. The captionsShown flag is shared by the menu
 * toggle, the saved-state methods and the adapter. The wallpaperSetPending flag links the direct
 * wallpaper path to the WALLPAPER_CHANGED receiver, which is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.elvaria.Back.Tattoos;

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

import com.elvaria.Back.Tattoos.ads.AdPlacement;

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

public class Gallery158010_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity shares one helper; here it is used only to answer
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    /**
     * Created in onCreate and read by the menu and page callbacks, so those callbacks assume
     * onCreate has already run.
     */
    Gallery158010_Content.PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    /**
     * Set to 2 just before a request so the rationale dialog's listener can read it later.
     */
    private int storagePermissionRequestCode;
    int selectedPosition = -1;
    private boolean restoreIndexFromIntent = true;
    /**
     * Evaluated once, when the activity is built; it gates the menu item, the context item and
     * both wallpaper paths.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
    /**
     * True only after a direct WallpaperManager.setStream call starts; the receiver shows a
     * success toast for it once and then clears it.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Saved state in onCreate and onRestoreInstanceState overrides this starting value, the
     * captions menu item flips it, and getItem hands it to each newly built page.
     */
    private boolean captionsShown = this.captionsEnabled;
    /**
     * Obtained in onCreate before the adapter exists, because getItem passes it to every fragment
     * it creates.
     */
    private CaptionStore captionStore = null;

    /**
     * Copies the asset at index into a subfolder of the public Pictures directory, picks a free
     * file name with uniqueFileUri, then asks the media scanner to index the copy. When
     * isWallpaper is true the base name becomes "wallpaper" and the asset's extension is kept, so
     * repeated exports give wallpaper.png, wallpaper1.png and so on. The result is the file URI of
     * the target, or null when the position has no asset.
     */
    private Uri exportPhotoToPictures(int index, boolean isWallpaper) {
        String assetPath = this.getPhotoAssetPath(index);
        Uri uri = null;
        File f = null;
        if (assetPath != "") {
            uri = Uri.parse(assetPath);
            if (uri != null) {
                String name = uri.getLastPathSegment();
                // Keeps everything from the last dot on, e.g. "rose.png" gives ".png".
                String ext = name.substring(name.lastIndexOf("."));
                if (isWallpaper) {
                    if (name != null && !"".equals(name)) {
                        ext = name.substring(name.lastIndexOf("."));
                        name = "wallpaper";
                    } else {
                        name = "wallpaper";
                        ext = ".jpg";
                    }
                } else if (name == null || "".equals(name)) {
                    name = "image";
                    ext = ".jpg";
                }

                File pictures;
                // Builds before FROYO lack getExternalStoragePublicDirectory, so the Pictures path
                // is assembled by hand there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Back Tattoos");
                } else {
                    pictures = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Back Tattoos");
                }

                if (!pictures.exists()) {
                    pictures.mkdirs();
                }

                String path = pictures.getAbsolutePath();
                uri = null;
                if (path != null) {
                    String fileUri = uniqueFileUri(path, name, ext);
                    if (fileUri != null) {
                        uri = Uri.parse(fileUri);
                        if (uri != null) {
                            f = new File(uri.getPath());
                        }

                        if (f != null) {
                            try {
                                copyAssetToFile(this.getResources().getAssets().openFd(assetPath), f);
                                // Asking the scanner to index the new file lets gallery apps see
                                // it, and lets findOrInsertMediaUri find its row.
                                this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return uri;
            }
        }
        return null;
    }

    /**
     * Turns a file on disk into a MediaStore content URI. It first queries for a row whose _data
     * column equals the absolute path. Failing that, it inserts a row holding only that path,
     * provided the file exists. If the file does not exist, the result is null.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String path = file.getAbsolutePath();
        Cursor mediaCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{path}, null);
        if (mediaCursor != null && mediaCursor.moveToFirst()) {
            int id = mediaCursor.getInt(mediaCursor.getColumnIndex("_id"));
            mediaCursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        // Reached when the query found no row; the cursor is closed on this path as well as the
        // one above.
        if (mediaCursor != null) {
            mediaCursor.close();
        }
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put("_data", path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return null;
        }
    }

    // Appends a counter to the file name until no file of that name exists.
    private static String uniqueFileUri(String parentPath, String fileName, String extension) {
        // Trace for "wallpaper" and ".jpg": if wallpaper.jpg exists the pre-increment tries
        // wallpaper1.jpg, then wallpaper2.jpg, stopping at the first name not on disk.
        String name = fileName + extension;
        File f = new File(parentPath, name);

        int i;
        for(i = 0; f.exists(); f = new File(parentPath, name)) {
            name = fileName + ++i + extension;
        }

        // Returns a string rather than a Uri; the caller parses it.
        return "file://" + parentPath + File.separator + name;
    }

    /**
     * Request code 2 is used on both request paths and matched in onRequestPermissionsResult, so
     * keep all three in step. When permission is already granted, the current page is set at
     * once.
     */
    private void checkPermissionThenSetWallpaper() {
        // Assigned before the dialog is shown, because the dialog's click listener reads this
        // field to build its request.
        this.storagePermissionRequestCode = 2;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button other than the positive one leaves the permission
                        // unrequested.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery158010_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery158010_Content.this.storagePermissionRequestCode);
                        }

                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            // With the permission already held, the wallpaper is set for whichever page is on
            // screen now.
            this.setWallpaper(this.viewPager.getCurrentItem());
        }

    }

    protected void setContentView() {
        // The layout must contain the R.id.pager PhotoViewPager and the contentAdLayout
        // LinearLayout that onCreate looks up.
        this.setContentView(R.layout.photo_main);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery158010_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each of the two Unpinned detail styles for its Pinned counterpart; any other style id
     * passes through unchanged.
     */
    protected int getDetailOverridesResId() {
        int overridesResId = super.getDetailOverridesResId();
        if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            overridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return overridesResId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. captionsShown and captionStore are set before the adapter is
        // attached, because the adapter's getItem reads both when it builds the first pages.
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery158010_activity_title);
        // A saved bundle without the "CaptionState" key falls back to true, not to
        // captionsEnabled.
        this.captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsEnabled;
        this.captionStore = CaptionStore.getInstance(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        this.registerReceiver(this.wallpaperChangedReceiver, filter);
        this.pagerAdapter = new Gallery158010_Content.PhotoPagerAdapter(this.getSupportFragmentManager());
        this.viewPager = (PhotoViewPager)this.findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; on a screen with density 2.0 that is
        // 32 pixels.
        this.viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics()));
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);
        int initialIndex;
        if (this.restoreIndexFromIntent) {
            // The starting page comes from the "index_position" extra. If the extras or the key
            // are missing, the value is -1 and the pager stays on its first page.
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                initialIndex = extras.getInt("index_position", -1);
            } else {
                initialIndex = -1;
            }

            if (initialIndex != -1) {
                // Passing false jumps straight to the page without a scroll animation.
                this.viewPager.setCurrentItem(initialIndex, false);
            }
        }

        // onDelayedAdLoad repeats this same call into the same container.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        // Items are removed after inflation, so the menu resource must define both ids for these
        // calls to find them.
        if (menu != null) {
            if (!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (this.shareEnabled) {
            // The share item is added in code rather than in the menu resource, and is always
            // shown as an action, keeping it in the toolbar.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Context items are told apart by group id alone (1 for wallpaper, 3 for share); every
        // item id is 0, and onContextItemSelected switches on the group.
        if (this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }

    }

    public boolean onContextItemSelected(MenuItem item) {
        int position = this.viewPager.getCurrentItem();
        // The selected page is read again at selection time, so the action applies to whatever
        // page is showing when the user picks the item.
        if (position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if (this.wallpaperEnabled) {
                        this.checkPermissionThenSetWallpaper();
                    }

                    return true;
                case 2:
                    // Group 2 is consumed without any action; this menu never adds an item in that
                    // group.
                    return true;
                case 3:
                    Intent shareIntent;
                    if (this.shareEnabled) {
                        shareIntent = this.createShareChooser(position);
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }

                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent shareIntent;
        if (id == R.id.captions) {
            // The visible page animates the change; every other live page is updated quietly.
            // Pages created later pick up captionsShown in getItem.
            this.captionsShown = !this.captionsShown;
            int displayedIndex = this.viewPager.getCurrentItem();
            this.updateFragment(displayedIndex, this.captionsShown, true);

            for(int i = 0; i < this.pagerAdapter.getCount(); ++i) {
                Fragment fragment = null;
                // Only pages the adapter currently holds have a live reference. A reference that
                // was cleared or collected yields null, and that page is skipped.
                WeakReference<Fragment> reference = this.pagerAdapter.fragmentReferences.get(i);
                if (reference != null) {
                    fragment = reference.get();
                }
                // The cast is fine while getItem only ever produces PhotoViewerFragment instances.
                PhotoViewerFragment viewerFragment = (PhotoViewerFragment)fragment;
                if (i != displayedIndex && viewerFragment != null) {
                    viewerFragment.setCaptionVisible(this.captionsShown, false);
                }
            }

            return true;
        } else {
            switch(id) {
                case R.id.set_as_wallpaper:
                    this.checkPermissionThenSetWallpaper();
                    return true;
                case R.id.share:
                    // Shares the page on screen; a null chooser, from a failed copy or a missing
                    // asset, means nothing is started.
                    shareIntent = this.createShareChooser(this.viewPager.getCurrentItem());
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Left empty because the OnPageChangeListener interface requires it.
     */
    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int currentPosition, float offsetPercent, int offsetPixels) {
        // During a drag the current page and the page to its right are both partly visible, so
        // both are synced to captionsShown without animation.
        this.updateFragment(currentPosition, this.captionsShown, false);
        this.updateFragment(currentPosition + 1, this.captionsShown, false);
    }

    public void onPageSelected(int currentPosition) {
        this.viewPager.selectedView = null;
        // Only the new page is updated here; on the last page, currentPosition + 1 in
        // onPageScrolled is dropped by the bounds check in updateFragment.
        this.updateFragment(currentPosition, this.captionsShown, false);
    }

    private void updateFragment(int index, boolean showCaption, boolean animate) {
        // Indexes outside 0 to count minus 1 are ignored, which covers the +1 neighbour of the
        // last page.
        if (index >= 0 && index < this.pagerAdapter.getCount()) {
            // instantiateItem returns the page's existing fragment or creates one, and it
            // refreshes that position's weak reference in the adapter's map as a side effect.
            PhotoViewerFragment viewerFragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.viewPager, index);
            if (viewerFragment != null) {
                viewerFragment.setCaptionVisible(showCaption, animate);
            }
        }

    }

    /**
     * Copies the descriptor's bytes to destFile through 8 KB buffered streams until read returns
     * -1. Both streams are closed in finally whether the loop returns or throws. Any IOException
     * is printed and rethrown, and exportPhotoToPictures catches it.
     */
    private static void copyAssetToFile(AssetFileDescriptor fd, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buffer = new byte[8192];
            int readBytes = 0;
            in = new BufferedInputStream(fd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));

            while(true) {
                readBytes = in.read(buffer);
                if (readBytes == -1) {
                    return;
                }

                out.write(buffer, 0, readBytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

        }

    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener) {
        // One listener serves both buttons; it tells them apart by the which argument, so Cancel
        // reaches it too but sends no request.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).create().show();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 2:
                // An empty grantResults, as when the request is interrupted, is treated as a
                // denial and nothing happens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setWallpaper(this.viewPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    private String getPhotoAssetPath(int position) {
        // Maps a position to "Gallery158010/gallery_1/" plus its file name, e.g. "a.jpg" gives
        // "Gallery158010/gallery_1/a.jpg". A position out of range, or an empty entry, gives the
        // empty string.
        String[] assets = this.getResources().getStringArray(R.array.Gallery158010_photo_files);
        return position >= 0 && position < assets.length && assets[position] != "" ? "Gallery158010/gallery_1/" + assets[position] : "";
    }

    private void setWallpaper(int position) {
        if (this.wallpaperEnabled) {
            // Old platforms without attach-data support get the wallpaper set directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.isAttachDataSupported()) {
                String asset = this.getPhotoAssetPath(position);
                if (asset != "") {
                    try {
                        // Set before setStream, so the WALLPAPER_CHANGED broadcast that follows
                        // finds it true and shows the success toast.
                        this.wallpaperSetPending = true;
                        InputStream in = this.getResources().getAssets().open(asset);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(in);
                        in.close();
                        this.getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Cleared on failure so that a later wallpaper change made elsewhere does
                        // not produce a success toast.
                        this.wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                // Newer platforms hand the photo to another app through the attach-data flow
                // rather than writing the wallpaper here.
                this.attachAsWallpaper(position);
            }
        }
    }

    /**
     * Exports the photo under the wallpaper name, then turns the file into a MediaStore content
     * URI and offers an ATTACH_DATA chooser so the user picks the app that sets it. If no content
     * URI can be found or inserted, nothing further happens.
     */
    private void attachAsWallpaper(int position) {
        if (this.wallpaperEnabled) {
            String asset = this.getPhotoAssetPath(position);
            if (asset != "") {
                Uri fileUri = this.exportPhotoToPictures(position, this.wallpaperEnabled);
                Uri mediaUri = findOrInsertMediaUri(this, new File(fileUri.getPath()));
                if (mediaUri != null) {
                    Intent setAs = new Intent("android.intent.action.ATTACH_DATA");
                    setAs.setDataAndType(mediaUri, "image/*");
                    setAs.putExtra("mimeType", "image/*");
                    // Grants read and write access on the URI to the receiving app.
                    setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(setAs, this.getString(R.string.set_as_chooser_title));
                    // NEW_TASK makes the chosen app start in its own task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();

                    try {
                        this.startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        if (WallpaperHelper.hasWallpaperPicker()) {
                            WallpaperHelper.showWallpaperPicker(this);
                        } else {
                            try {
                                if (asset != "") {
                                    try {
                                        this.wallpaperSetPending = true;
                                        InputStream in = this.getResources().getAssets().open(asset);
                                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                        wallpaperManager.setStream(in);
                                        in.close();
                                        this.getActivityTitleForAnalytics();
                                    } catch (IOException ioException) {
                                        this.wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ignored) {
                            }

                        }
                    }
                }
            }

        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        this.unregisterReceiver(this.wallpaperChangedReceiver);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same key and default as onCreate, so both restore paths agree on
            // captionsShown.
            this.captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stored under "CaptionState", the key both restore paths read.
            outState.putBoolean("CaptionState", this.captionsShown);
        }

    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Same call as at the end of onCreate, reloading the ad into the content ad container.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    /**
     * Copies the asset into the app's files directory under a millisecond timestamp plus the
     * asset's extension, e.g. "12345.png", and shares it through FileProvider. The authority is
     * the package name plus ".provider" and must match the provider declared in the manifest. The
     * intent grants read access. Any exception yields null, and copies are not deleted here.
     */
    private Intent createShareIntent(int position) {
        Intent intent = null;
        if (this.shareEnabled) {
            intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String asset = this.getPhotoAssetPath(position);
            if (asset != "") {
                // Takes the asset's extension from its last dot, e.g. ".png", and uses it to build
                // the timestamped copy name.
                String filename = asset.substring(asset.lastIndexOf("."));
                filename = System.currentTimeMillis() + filename;
                File file = new File(this.getFilesDir(), filename);

                try {
                    InputStream inputStream = this.getAssets().open(asset);
                    byte[] buffer = new byte[1024];
                    FileOutputStream fileOutputStream = new FileOutputStream(file);

                    while(true) {
                        // Copies in 1024-byte chunks; a read result of 0 or -1 ends the copy,
                        // closes both streams and builds the FileProvider URI.
                        int length = inputStream.read(buffer, 0, 1024);
                        if (length <= 0) {
                            fileOutputStream.close();
                            inputStream.close();
                            Uri uri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra("android.intent.extra.STREAM", uri);
                            break;
                        }

                        fileOutputStream.write(buffer, 0, length);
                    }
                } catch (Exception e) {
                    intent = null;
                }
            } else {
                intent = null;
            }
        }

        return intent;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using; it returns null when sharing is
     * off or the share intent is null.
     */
    private Intent createShareChooser(int position) {
        Intent chooserIntent = null;
        if (this.shareEnabled) {
            Intent shareIntent = this.createShareIntent(position);
            if (shareIntent != null) {
                chooserIntent = Intent.createChooser(shareIntent, this.getString(R.string.share_using));
            }
        }

        return chooserIntent;
    }

    /**
     * Pages are built from the three string arrays, indexed by the same position, so titles and
     * captions need at least as many entries as files. fragmentReferences lets the activity reach
     * pages that are alive now without keeping destroyed fragments in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position and filled in instantiateItem; cleared references stay in the map
         * until that position is instantiated again.
         */
        Map<Integer, WeakReference<Fragment>> fragmentReferences = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public final Fragment getItem(int position) {
            Resources resources = Gallery158010_Content.this.getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery158010_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery158010_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery158010_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // The same prefix is used by getPhotoAssetPath, so a page and the wallpaper
                    // and share actions resolve to the same asset.
                    String asset = "Gallery158010/gallery_1/" + files[position];
                    // The caption flag is read when the page is created, so pages built after a
                    // toggle start in the new state.
                    return PhotoViewerFragment.newInstance(asset, titles[position], captions[position], Gallery158010_Content.this.captionsShown, Gallery158010_Content.this.captionStore);
                }
            }

            return null;
        }

        public final int getCount() {
            // The count equals the length of the files array, which getItem and getPhotoAssetPath
            // both index into.
            return Gallery158010_Content.this.getResources().getStringArray(R.array.Gallery158010_photo_files).length;
        }

        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the reference but leaves its key in the map, so the captions loop in
            // onOptionsItemSelected gets null for this page and skips it.
            WeakReference<Fragment> reference = this.fragmentReferences.get(position);
            if (reference != null) {
                reference.clear();
            }

        }

        public final Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment viewer = (PhotoViewerFragment)object;
                // Any earlier reference for this position is cleared before the new one replaces
                // it.
                WeakReference<Fragment> reference = this.fragmentReferences.get(position);
                if (reference != null) {
                    reference.clear();
                }

                this.fragmentReferences.put(position, new WeakReference<Fragment>(viewer));
            }

            return object;
        }
    }

    final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            // Only a wallpaper set directly from this activity produces the toast. The flag is
            // cleared right after, so later changes made outside the app show nothing.
            if (Gallery158010_Content.this.wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery158010_Content.this.wallpaperSetPending = false;
            }

        }
    }
}
