/*
 * Shows a swipeable pager of photos stored as app assets, with titles and captions taken from
 * parallel string arrays, and lets the user share the current photo or set it as wallpaper. The
 * inner pager adapter builds a PhotoViewerFragment per position and keeps weak references to live
 * fragments, so caption visibility can be pushed to them on scroll, on page change and when the
 * captions menu item is toggled. A wallpaper request first passes a storage-permission check, then
 * copies the asset into the public Pictures folder, resolves its MediaStore URI and offers an
 * ATTACH_DATA chooser, with direct WallpaperManager writes as fallbacks. The wallpaperPending flag
 * set before a direct write is read by a receiver registered in onCreate, which toasts on
 * WALLPAPER_CHANGED. Caption visibility survives recreation through the "CaptionState" bundle key.
 */
package com.elvaria.Back.Tattoos;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

public class Gallery158011_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Assigned in onCreate; every menu, permission and scroll callback reads the current page from
     * it, so they all rely on onCreate having run.
     */
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;

    /**
     * Looks for a MediaStore image row whose DATA column equals the file's absolute path; if one
     * exists its _ID is appended to the external images URI, e.g. id 42 gives that URI plus "/42".
     * With no row but an existing file, a new row holding only the path is inserted and its URI
     * returned. If neither applies the result is null. The cursor is closed on every path before
     * returning.
     */
    private static Uri getImageContentUri(Context context, File file) {
        String filePath;
        Cursor cursor;
        Uri uri;
        filePath = file.getAbsolutePath();

        ContentResolver cr = context.getContentResolver();
        String[] fields = { MediaStore.Images.Media._ID };
        String selection = MediaStore.Images.Media.DATA + "=? ";
        String[] selArgs = { filePath };
        String sort = null;
        cursor = cr.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fields, selection, selArgs, sort);

        // moveToFirst is false for an empty result, so a path not yet indexed falls through to the
        // insert branch.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            uri = Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        }  else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);

            uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }else {
            uri = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri;


    }

    private static String getUniqueFileUri(String userPath, String fileName, String ext) {
        int tryCount = 0;
        String tryFile = fileName + ext;

        File file = new File(userPath, tryFile);
        while (file.exists()) {
            ++tryCount;
            tryFile = fileName + String.valueOf(tryCount) + ext;
            file = new File(userPath, tryFile);
        }

        return "file://" + userPath + File.separator + tryFile;
    }

    /**
     * Records request code 2 so onRequestPermissionsResult can route a grant to setWallpaper for
     * the page shown at that time. When the system says a rationale is due, the dialog comes first
     * and only its OK button sends the request; otherwise the request is sent directly. The grant
     * arrives asynchronously, not on return from this method.
     */
    private void requestSetWallpaper() {
        this.permissionRequestCode = 2;
        // Once storage write is granted, the wallpaper is set straight away with no prompt.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
           if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
               this.showRationaleDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       switch(id) {
                           // Declining simply dismisses the dialog with no request.
                           case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Gallery158011_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery158011_Content.this.permissionRequestCode);
                                break;
                           }
                           case DialogInterface.BUTTON_NEGATIVE: {
                               return;
                           }
                       }
                   }
               });
            } else {
               // The literal 2 here, the field set above and case 2 in onRequestPermissionsResult
               // must stay equal, or a grant would no longer reach setWallpaper.
               ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            this.setWallpaper(this.pager.getCurrentItem());
        }
    }

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    int currentPosition = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra.
     */
    private boolean honorIndexExtra = true;
    /**
     * Evaluated once per instance; it gates the wallpaper menu entries and both wallpaper methods.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or when the change
     * broadcast arrives.
     */
    private boolean wallpaperPending = false;
    /**
     * Overwritten in onCreate from the saved bundle or captionsEnabled; getItem passes it to each
     * newly built fragment.
     */
    private boolean captionsVisible = this.captionsEnabled;
    private CaptionStore captionStore = null;
    private int permissionRequestCode;

    private Uri savePhotoToPictures(int position, boolean asWallpaper) {
        String assetPath = this.getPhotoAssetPath(position);
        Uri uri = null;
        File file = null;

        if(assetPath == "") {
            return null;
        }

        uri = Uri.parse(assetPath);
        if(uri == null) {
            return null;
        }

        String fullFileName = uri.getLastPathSegment();
        // The extension keeps the dot, so a last segment of "rose.png" gives ".png".
        String fileExt = fullFileName.substring(fullFileName.lastIndexOf("."));

        // Wallpaper copies are always saved under the base name "wallpaper"
        if(asWallpaper) {
            // With a non-empty segment the asset's extension is kept, so "rose.png" is saved as
            // "wallpaper.png", or "wallpaper1.png" if that already exists.
            if(fullFileName != null && !"".equals(fullFileName)) {
                fileExt = fullFileName.substring(fullFileName.lastIndexOf("."));
                fullFileName = "wallpaper";
            } else {
                fullFileName = "wallpaper";
                fileExt = ".jpg";
            }
        } else if(fullFileName == null || "".equals(fullFileName)) {
            fullFileName = "image";
            fileExt = ".jpg";
        }

        File path = null;

        // API 8 and later use the public Pictures directory; older builds build the same
        // Pictures/Back Tattoos path from the external storage root.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            path = new File(Environment.getExternalStoragePublicDirectory("Pictures"), File.separator + "Back Tattoos");
        } else {
            path = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Back Tattoos");
        }
        // mkdirs also creates missing parent folders; its boolean result is not checked.
        if (!path.exists()) {
            path.mkdirs();
        }

        String uriPath = path.getAbsolutePath();

        if(uriPath != null) {
            uriPath = getUniqueFileUri(uriPath, fullFileName, fileExt);
        }

        Uri savedUri = null;
        if(uriPath != null) {
            savedUri = Uri.parse(uriPath);
            if (savedUri != null) {
                file = new File(savedUri.getPath());
            }
        }

        if(file != null) {
            try {
                // openFd needs the asset stored uncompressed in the package; otherwise it throws
                // an IOException, which the catch below logs.
                copyAsset(this.getResources().getAssets().openFd(assetPath), file);
                // The scan broadcast lets the media scanner index the new file so galleries and
                // MediaStore queries can find it.
                Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                scanIntent.setData(savedUri);
                    this.sendBroadcast(scanIntent);
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        return savedUri;
    }

    /**
     * Streams the asset into the target file in 8 KB chunks. On an IOException the trace is
     * printed and the exception rethrown, so the caller's catch still sees it, while the finally
     * block closes whichever streams were opened.
     */
    private static void copyAsset(AssetFileDescriptor descriptor, File target) throws IOException {
                OutputStream outFs = null;
                InputStream inFile = null;

                try {
                    byte[] buffer = new byte[8192];
                    inFile = new BufferedInputStream(descriptor.createInputStream());
                    outFs = new BufferedOutputStream(new FileOutputStream(target));

                    int length;
                    while((length = inFile.read(buffer)) != -1) {
                        outFs.write(buffer, 0, length);
                    }

                    inFile.close();
                    outFs.close();
                } catch(IOException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    if(inFile != null) {
                        inFile.close();
                    }

                    if(outFs != null) {
                        outFs.close();
                    }
                }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id passed to onClick.
     */
    private void showRationaleDialog(String rationale, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        AlertDialog alert = alertBuilder.setMessage(rationale)
                                                     .setPositiveButton(android.R.string.ok, listener)
                                                     .setNegativeButton(android.R.string.cancel, listener)
                                                     .create();
        alert.show();
    }

    private Intent createShareIntent(int position) {
        Intent share = null;
        if(!this.shareEnabled) {
            return share;
        }

        share = new Intent("android.intent.action.SEND");
        share.setType("image/*");
        String assetPath = this.getPhotoAssetPath(position);

        if(assetPath == "") {
            return null;
        }

        String fileExt = assetPath.substring(assetPath.lastIndexOf("."));

        String filename = System.currentTimeMillis() + fileExt;

        File extFile = new File(this.getFilesDir(), filename);
        byte[] buffer = new byte[1024];
        try{
                InputStream fis = this.getAssets().open(assetPath);
                int length;

                FileOutputStream fos = new FileOutputStream(extFile);
                // Reads at most 1024 bytes per pass; a read of 0 or -1 ends the loop.
                while((length = fis.read(buffer, 0, 1024)) > 0) {
                    fos.write(buffer, 0, length);
                }

                fos.close();
                fis.close();
                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared for this package, or getUriForFile fails and the catch returns null.
                Uri uri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", extFile);

                // Lets the receiving app read the shared file.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.putExtra("android.intent.extra.STREAM", uri);

                return share;
            } catch(Exception e) {
            return null;
        }
    }

    /**
     * Wraps the share intent in a chooser titled by share_using; a null intent passes through, so
     * callers test for null before startActivity.
     */
    private Intent createShareChooser(int position) {
        if(!this.shareEnabled) {
            return null;
        }

        Intent shareIntent = this.createShareIntent(position);

        if(shareIntent != null) {
            shareIntent = Intent.createChooser(shareIntent, this.getString(R.string.share_using));
        }

        return shareIntent;
    }

    /**
     * Maps a pager position to "Gallery158011/gallery_2/<entry>" from the photo files array, e.g.
     * index 0 holding "a.jpg" gives "Gallery158011/gallery_2/a.jpg". Out-of-range indexes return
     * the empty string that callers test for. getItem builds the same prefix, so both must change
     * together.
     */
    private String getPhotoAssetPath(int id) {
        String photoAssetPath = "";

        Resources res = this.getResources();
        String[] assetFiles = res.getStringArray(R.array.Gallery158011_photo_files);

        if((id >= 0) && (id < assetFiles.length)) {
            if(assetFiles[id] != photoAssetPath) {
                photoAssetPath = "Gallery158011/" + "gallery_2" + "/" + assetFiles[id];
                return photoAssetPath;
            }
        }

         return photoAssetPath;
    }

    /**
     * On API 9 and later, or when WallpaperHelper reports ATTACH_DATA support, hands off to the
     * chooser flow; otherwise the asset stream is written straight to WallpaperManager. The
     * pending flag is raised before the write so the WALLPAPER_CHANGED broadcast that follows
     * shows the success toast, and it is lowered again if the write fails.
     */
    private void setWallpaper(int position) {
        if(!this.wallpaperEnabled) {
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.isAttachDataSupported()) {
            this.setWallpaperWithChooser(position);
        } else {
            String assetPath = this.getPhotoAssetPath(position);

            if(assetPath != "") {
                try {
                    this.wallpaperPending = true;
                    InputStream is = this.getResources().getAssets().open(assetPath);
                    WallpaperManager.getInstance(this).setStream(is);
                    is.close();
                    getActivityTitleForAnalytics();
                } catch(IOException e) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Saves a copy of the page's asset, resolves the copy's MediaStore content URI and offers it
     * through an ATTACH_DATA chooser so the user picks the app that sets the wallpaper. The second
     * argument to savePhotoToPictures is true here because of the early return, so the copy is
     * named "wallpaper" plus a suffix.
     */
    private void setWallpaperWithChooser(int position) {
        if(!this.wallpaperEnabled) {
            return;
        }

        String assetPath = this.getPhotoAssetPath(position);

        if(assetPath != "") {
            Uri savedFileUri = this.savePhotoToPictures(position, this.wallpaperEnabled);

            Uri fileUri = Gallery158011_Content.getImageContentUri(this, new File(savedFileUri.getPath()));

            if(fileUri != null) {
                Intent attachIntent = new Intent("android.intent.action.ATTACH_DATA");
                attachIntent.setDataAndType(fileUri, "image/*");
                attachIntent.putExtra("mimeType", "image/*");
                // Grant read and write access to the content URI for the app that handles
                // ATTACH_DATA.
                attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                attachIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent intentForChooser = Intent.createChooser(attachIntent, this.getString(R.string.set_as_chooser_title));
                // NEW_TASK lets the chosen app start in its own task instead of this activity's.
                intentForChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getActivityTitleForAnalytics();

                try {
            this.startActivity(intentForChooser);
        } catch(ActivityNotFoundException e) {
            // When no activity can take the chooser, the helper's wallpaper picker is tried before
            // writing the asset directly.
            if(WallpaperHelper.hasWallpaperPicker()) {
                WallpaperHelper.showWallpaperPicker(this);
            } else {
                // No app handles ATTACH_DATA: set the wallpaper directly
                try {
                    this.wallpaperPending = true;
                    InputStream is = this.getResources().getAssets().open(assetPath);
                    WallpaperManager.getInstance(this).setStream(is);
                    is.close();
                    getActivityTitleForAnalytics();
                } catch(IOException e1) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                } catch(NullPointerException e1) {
                    return;
                }
            }
        }
        }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * While a swipe is in progress the page at position and the one after it can both be on
     * screen, so both get the current caption state without animation; refreshPhotoFragment
     * ignores position + 1 past the last page.
     */
    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
        this.refreshPhotoFragment(position, this.captionsVisible, false);
        this.refreshPhotoFragment(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        this.pager.selectedView = null;
        this.refreshPhotoFragment(position, this.captionsVisible, false);
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery158011_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts and returns any other
     * style id unchanged.
     */
    protected int getDetailOverridesResId() {

        int cfgId = super.getDetailOverridesResId();

        if(cfgId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            cfgId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if(cfgId == R.style.DetailOverrides_UnpinnedNoImage) {
            cfgId = R.style.DetailOverrides_PinnedNoImage;
        }

        return cfgId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return Gallery158011_Content.activityHelper.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Items are told apart by the group ids used in onCreateContextMenu, 1 for wallpaper and 3 for
     * share; group 2 is consumed with no action, and the handled groups return true.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = this.pager.getCurrentItem();

        if(position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (this.wallpaperEnabled) {
                        this.requestSetWallpaper();
                    }
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    if (this.shareEnabled) {
                        Intent newIntent = this.createShareChooser(position);
                        if (newIntent != null) {
                            startActivity(newIntent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Caption state is restored before the adapter is created because getItem reads
     * captionsVisible for every new fragment. The wallpaper receiver registered here is removed in
     * onDestroy.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery158011_activity_title);

        if(savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            this.captionsVisible = this.captionsEnabled;
        }

        this.captionStore = CaptionStore.getInstance(this);
        IntentFilter wallpaperChangeFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        this.registerReceiver(this.wallpaperReceiver, wallpaperChangeFilter);
        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());

        this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
        // At a density of 2.0 the 16 dp margin becomes 32 px.
        this.pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);

        if(this.honorIndexExtra) {
            Bundle extras = this.getIntent().getExtras();
            int indexExtra = -1;
            if(extras != null) {
                indexExtra = extras.getInt("index_position", -1);
            }

            if(indexExtra != -1) {
                // Set after setAdapter so the adapter's count is known; false jumps to the page
                // without a scroll animation.
                this.pager.setCurrentItem(indexExtra, false);
            }
        }

        AdLoader.loadAd(this, ((LinearLayout)this.findViewById(R.id.contentAdLayout)), AdPlacement.CONTENT);
    }

    /**
     * Group ids 1 and 3 are the keys onContextItemSelected switches on.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if(this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Inflates the menu resource, removes the entries for disabled features and adds the share
     * item in code with id R.id.share, so onOptionsItemSelected can handle it like an inflated
     * item.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if(menu != null) {
            if(!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.shareEnabled) {
            MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, ((LinearLayout)this.findViewById(R.id.contentAdLayout)), AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        int position;

        switch(id) {
            case R.id.set_as_wallpaper:
                this.requestSetWallpaper();
                break;
            case R.id.share:
                Intent shareIntent = this.createShareChooser(this.pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            case R.id.captions:
                // XOR with true flips the flag.
                this.captionsVisible ^= true;
                position = this.pager.getCurrentItem();
                // Only the current page animates; the loop below updates every other live fragment
                // without animation.
                refreshPhotoFragment(position, this.captionsVisible, true);
                int i = 0;
                while(i < this.pagerAdapter.getCount()) {
                    Fragment fragment = null;
                    // Positions with no reference, or whose fragment was collected or destroyed,
                    // are skipped; fragments built later read captionsVisible in getItem.
                    WeakReference<Fragment> ref = this.pagerAdapter.fragmentRefs.get(i);
                    if(ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment f = (PhotoViewerFragment)fragment;
                    if(i != position) {
                        if(f != null) {
                            f.setCaptionVisible(this.captionsVisible, false);
                        }
                    }

                    ++i;
                }

                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }


        return result;
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * A grant under code 2 sets the wallpaper for the page shown now; an empty result array, as
     * when the request is interrupted, does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setWallpaper(this.pager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Reads the flag before calling super, defaulting to true when the key is absent.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            outState.putBoolean("CaptionState", this.captionsVisible);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        this.setContentView(R.layout.photo_main);
    }

    /**
     * Ignores positions outside 0 up to count minus 1. instantiateItem returns the fragment
     * already attached for the position or builds one through getItem, and records its weak
     * reference either way.
     */
    private void refreshPhotoFragment(int position, boolean captionVisible, boolean animate) {
        if(position < 0) {
            return;
        }

        if(position >= this.pagerAdapter.getCount()) {
            return;
        }

        PhotoViewerFragment pvFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem( this.pager, position);

        if (pvFragment != null) {
            pvFragment.setCaptionVisible(captionVisible, animate);
        }
    }

    /**
     * Toasts only while a wallpaper write from this activity is pending, then clears the flag so
     * later wallpaper changes from elsewhere stay silent.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
            super();
        }

        public final void onReceive(Context context, Intent intent) {
            if(Gallery158011_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery158011_Content.this.wallpaperPending = false;
            }
        }
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by pager position; weak references keep destroyed or discarded fragments
         * collectable while live ones stay reachable for caption updates.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Clears the reference but keeps the map entry, so later lookups for this position find a
         * reference whose get returns null.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = this.fragmentRefs.get(position);
            if(ref != null) {
                ref.clear();
            }
        }

        /**
         * The count is read again from resources on each call.
         */
        public final int getCount() {
            return Gallery158011_Content.this.getResources().getStringArray( R.array.Gallery158011_photo_files).length;
        }

        /**
         * The files, titles and captions arrays are indexed by the same position, so the title and
         * caption arrays must be at least as long as the files array for every page to build.
         */
        public final Fragment getItem(int position) {
            Resources res = Gallery158011_Content.this.getResources();
            if(res != null) {
                String[] imgArray = res.getStringArray(R.array.Gallery158011_photo_files);
                String[] titleArray = res.getStringArray(R.array.Gallery158011_photo_titles);
                String[] captionsArray = res.getStringArray(R.array.Gallery158011_photo_captions);
                if(imgArray == null) {
                    return null;
                } else if(titleArray == null) {
                    return null;
                } else if(captionsArray == null) {
                    return null;
                } else {
                    String imagePath = "Gallery158011" + "/" + "gallery_2" + "/" + imgArray[position];
                    return PhotoViewerFragment.newInstance(imagePath, titleArray[position], captionsArray[position], Gallery158011_Content.this.captionsVisible, Gallery158011_Content.this.captionStore)
;
                }
            }

            return null;
        }

        /**
         * Replaces any earlier reference for this position, clearing the old one first.
         */
        public final Object instantiateItem(ViewGroup container, int position) {
            Object fragObj = super.instantiateItem(container, position);
            if(fragObj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)fragObj;
                WeakReference<Fragment> existingRef = this.fragmentRefs.get(position);
                if(existingRef != null) {
                    existingRef.clear();
                }

                this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return fragObj;
        }
    }
}
