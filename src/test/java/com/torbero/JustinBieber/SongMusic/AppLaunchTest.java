/*
 * Launches Audio550584 under Robolectric through Host and checks the first screen. It expects one
 * row per playlist entry, the file rows titled from the track_titles array, and an idle player bar
 * with zero times and only the play button shown.
 */
package com.torbero.JustinBieber.SongMusic;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void launchShowsOneRowPerTrackWithStoppedControls() {
        Audio550584 activity = new Host().launch(null).get();
        RecyclerView recycler = Host.rows(activity);
        String[] titles = activity.getResources().getStringArray(R.array.Audio550584_track_titles);
        // Three files and the live stream that the remote playlist entry expands to.
        assertEquals(4, recycler.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so an
            // off-screen row would fail here with a NullPointerException.
            TextView title = recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    private static String text(Audio550584 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
