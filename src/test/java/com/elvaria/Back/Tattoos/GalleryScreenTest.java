package com.elvaria.Back.Tattoos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** The jobs of the four gallery screens, each run over all four. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GalleryScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Gallery158009_Content.class.getSimpleName(), Gallery158009_Content.class, R.array.Gallery158009_photo_titles, R.array.Gallery158009_photo_captions},
                {Gallery158010_Content.class.getSimpleName(), Gallery158010_Content.class, R.array.Gallery158010_photo_titles, R.array.Gallery158010_photo_captions},
                {Gallery158011_Content.class.getSimpleName(), Gallery158011_Content.class, R.array.Gallery158011_photo_titles, R.array.Gallery158011_photo_captions},
                {Gallery158012_Content.class.getSimpleName(), Gallery158012_Content.class, R.array.Gallery158012_photo_titles, R.array.Gallery158012_photo_captions},
        });
    }

    private final Class<? extends AndromoActivity> screen;
    private final String[] titles;
    private final String[] captions;

    public GalleryScreenTest(String name, Class<? extends AndromoActivity> screen, int titles, int captions) {
        this.screen = screen;
        this.titles = RuntimeEnvironment.getApplication().getResources().getStringArray(titles);
        this.captions = RuntimeEnvironment.getApplication().getResources().getStringArray(captions);
    }

    private ActivityController<? extends AndromoActivity> start(Integer index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (index != null) {
            intent.putExtra("index_position", index);
        }
        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The page the pager shows: the child that lies at its scroll position. */
    private static View shownPage(AndromoActivity activity) {
        PhotoViewPager pager = (PhotoViewPager) activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        throw new AssertionError("no page is shown");
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void browseStartsAtTheIndexExtraOrTheFirstPhoto() {
        View page = shownPage(start(1).get());
        assertEquals(titles[1], text(page, R.id.title));
        assertEquals(captions[1], text(page, R.id.caption));

        assertEquals(titles[0], text(shownPage(start(null).get()), R.id.title));
    }
}
