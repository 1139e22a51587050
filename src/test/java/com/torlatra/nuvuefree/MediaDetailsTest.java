/*
 * Opens MediaDetailsActivity for scanned Plex and Emby items with the same extras a main-screen
 * tap sends. It then waits until the poster and header show the bitmaps held in the image cache.
 * text() returns a field's text only when the field is visible, so hidden fields read as null.
 * shows() compares one pixel, because the shown image may be cropped.
 */
package com.torlatra.nuvuefree;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatra.nuvuefree.cache.*;


import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/** The details screen (MediaDetailsActivity) of scanned Plex and Emby items, with artwork from the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaDetailsTest extends TestSupport {
    MediaDetailsActivity details;

    @Before
    public void setUp() throws Exception {
        MediaScanTest.signIn(app, true);
        TestSupport.scan();
    }

    /** Opens the item as a tap on the main screen does, and waits for its artwork. */
    MediaItem open(String title) throws Exception {
        MediaItem item = null;
        // The last item with a matching title wins. A missing title leaves item null, and the next
        // line throws.
        for (MediaItem i : db.getItemsForAllServers(BrowseMode.NEW, null, 0)) if (i.title.equals(title)) item = i;
        Intent tap = new Intent(app, MediaDetailsActivity.class).putExtra("RECENT_TYPE", BrowseMode.NEW.ordinal()).putExtra("RECENT_ID", item.rowId);
        details = Robolectric.buildActivity(MediaDetailsActivity.class, tap).setup().get();
        ImageView poster = details.findViewById(R.id.image_thumb), header = details.findViewById(R.id.image_header);
        MediaItem shown = item;
        // Artwork loads in the background. The poster must match getItemBitmap with true, and the
        // header must match the other variant.
        TestSupport.waitFor(() -> shows(poster, db.getItemBitmap(shown, true)) && shows(header, db.getItemBitmap(shown)));
        return item;
    }

    /** The view shows (cropped) this bitmap, which was fetched from the server and kept in the image cache. */
    static boolean shows(ImageView view, Bitmap cached) {
        // A null cached bitmap means it is not loaded yet. Only pixel (1,1) is compared, because
        // the shown bitmap may be a cropped copy.
        return cached != null && view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) == cached.getPixel(1, 1);
    }

    String text(int id) {
        TextView view = details.findViewById(id);
        // Returns null for a hidden view, so assertNull means the field is not shown at all.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void plexItemWithArtworkAndRatingFlag() throws Exception {
        MediaItem item = open("Dust Road");
        assertEquals("Dust Road", text(R.id.text_title));
        assertEquals("1:30:00", text(R.id.text_duration));
        assertEquals("Films | Bob's Box", text(R.id.text_server));
        assertEquals("A courier crosses the desert.", text(R.id.text_summary));
        // For this item the content rating is shown as an image, not text; the flag must match the
        // cached system bitmap for rating M.
        assertNull(text(R.id.text_content_rating));
        ImageView flag = details.findViewById(R.id.image_content_rating);
        TestSupport.waitFor(() -> shows(flag, db.loadSystemBitmap(item.serverId, "contentRating", "M")));
    }

    @Test
    public void embyItemWithArtworkRatingAndProgress() throws Exception {
        open("Glass Harbour");
        assertEquals("Clear water hides nothing.", text(R.id.text_subtitle));
        assertEquals("1:48:00", text(R.id.text_duration));
        assertEquals("PG-13", text(R.id.text_content_rating));
        assertEquals("Movies | Dana's Emby", text(R.id.text_server));
        // The Emby item shows its rating as text, hides the flag image and shows a progress bar.
        assertEquals(View.GONE, details.findViewById(R.id.image_content_rating).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.progress_bar).getVisibility());
    }
}
