/*
 * Builds the start screen's photo grid from four galleries' file arrays by flattening them into
 * one list of cells. onCreate walks the galleries in order and adds each file's asset path and its
 * (gallery, index) place side by side, so cell n's path and place share position n. The adapter
 * loads each path with Glide. A tap hands the cell's place to openPhoto, which passes the opening
 * of that gallery's screen to the interstitial, with the photo's index as an extra.
 */
package com.elvaria.Back.Tattoos;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: a grid of every gallery's photos; a tap opens the photo in its gallery.
 */
public class MainActivity extends AndromoActivity {
    /**
     * The three arrays are parallel and indexed by gallery number: PHOTO_FILES[g] names the file
     * array, FOLDERS[g] the asset folder holding those names, and SCREENS[g] the screen that pages
     * through them. A new gallery needs an entry in all three at the same position.
     */
    private static final int[] PHOTO_FILES = {R.array.Gallery158009_photo_files,
            R.array.Gallery158010_photo_files, R.array.Gallery158011_photo_files,
            R.array.Gallery158012_photo_files};
    private static final String[] FOLDERS = {"Gallery158009/gallery_0/", "Gallery158010/gallery_1/",
            "Gallery158011/gallery_2/", "Gallery158012/gallery_3/"};
    private static final Class<?>[] SCREENS = {Gallery158009_Content.class,
            Gallery158010_Content.class, Gallery158011_Content.class, Gallery158012_Content.class};

    /**
     * Built with RUN_ON_SHOWN_OR_DISMISSED, so, as AppPartsTest checks, a pending open runs once,
     * when an ad is shown or dismissed, and runs at once when no ad is available.
     */
    private final InterstitialHelperBase interstitial = new Interstitial(ThemeIds.RUN_ON_SHOWN_OR_DISMISSED);
    // One cell per photo: its asset path, its gallery and its index there.
    private final List<String> paths = new ArrayList<>();
    /**
     * Each entry is {gallery, index}. Its position in the list matches the path at the same
     * position in paths.
     */
    private final List<int[]> places = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // AndromoActivity.onCreate has already called setContentView(), so R.id.grid can be found
        // below.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.activity_000_title);
        for (int gallery = 0; gallery < PHOTO_FILES.length; gallery++) {
            String[] files = getResources().getStringArray(PHOTO_FILES[gallery]);
            // Example: if the first gallery holds three files, cells 0 to 2 get places {0,0},
            // {0,1} and {0,2}, and the next gallery starts at cell 3 with {1,0}.
            for (int index = 0; index < files.length; index++) {
                paths.add(FOLDERS[gallery] + files[index]);
                places.add(new int[]{gallery, index});
            }
        }
        RecyclerView grid = (RecyclerView) findViewById(R.id.grid);
        // The base span count comes from an integer resource, so it can differ by configuration.
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_span_count)));
        grid.setAdapter(new PhotoGridAdapter());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.activity_000_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }

    private void openPhoto(final int[] place) {
        interstitial.show(new Runnable() {
            @Override
            public void run() {
                // place[0] picks the gallery screen from SCREENS, and place[1] becomes the
                // "index_position" extra, which GalleryScreenTest shows decides the first page
                // shown.
                Intent intent = new Intent(MainActivity.this, SCREENS[place[0]]);
                startActivity(intent.putExtra("index_position", place[1]));
            }
        });
    }

    final class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_cell, parent, false);
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            Glide.with(MainActivity.this).load(Uri.parse("file:///android_asset/" + paths.get(position)))
                    .dontTransform().into((ImageView) holder.itemView);
            // The listener is set on every bind, so a recycled cell drops the listener from its
            // earlier position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPhoto(places.get(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            return paths.size();
        }
    }
}
