/*
 * Measures two views from the aspect_ratio_example layout inside a set-up Activity. The first test
 * sizes the cover image against an ancestor's frame, and again with no such ancestor. The second
 * checks that the layout's recycler view gives up its adapter when it is removed from the window.
 */
package com.mivorio.dev378700.app440170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh, fully set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewFitsTheRatioOfItsNamedAncestor() {
        // The frame supplies layout params, but false keeps the inflated tree out of any window.
        View root = activity.getLayoutInflater()
                .inflate(R.layout.aspect_ratio_example, new FrameLayout(activity), false);
        AspectRatioImageView cover = root.findViewById(R.id.cover);
        cover.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));

        // AT_MOST 1000 on both axes lets the view pick its size up to that bound.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        cover.measure(spec, spec);

        // Half of the 600x400 frame is 300x200; a 2:1 image fits it as 300x150.
        assertEquals(300, cover.getMeasuredWidth());
        assertEquals(150, cover.getMeasuredHeight());

        // In a window with no such ancestor the walk ends at the root and sets no limit.
        ((ViewGroup) root).removeView(cover);
        activity.setContentView(cover);
        cover.measure(spec, spec);
        // With no limit, a 2:1 image within 1000x1000 measures 1000x500.
        assertEquals(1000, cover.getMeasuredWidth());
        assertEquals(500, cover.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        ViewGroup root = (ViewGroup) activity.getLayoutInflater()
                .inflate(R.layout.aspect_ratio_example, null);
        activity.setContentView(root);
        RecyclerView recycler = root.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // The three items and the empty bind only give the recycler an adapter to drop.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        recycler.setAdapter(adapter);
        assertSame(adapter, recycler.getAdapter());

        root.removeView(recycler);

        assertNull(recycler.getAdapter());
    }
}
