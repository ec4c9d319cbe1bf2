/*
 * Tests the track info dialog reached from a row's context menu. menu long-presses a row and
 * returns the dialog's list, and pick chooses an entry by its title. These and item are static, so
 * RingtoneTest reuses them. Asset and web tags come from the shadow MediaMetadataRetriever, while
 * live stream details come from a server status page parsed by RemoteInfoTask.parse. Further tests
 * cover rotation, two requests in a row, remembering a down server and cancelling through the
 * progress dialog.
 */
package com.torbero.JustinBieber.SongMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.net.ServerSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Host host = new Host();
    /**
     * JUnit makes a new test instance per test, so every test starts with a freshly launched
     * activity.
     */
    private final ActivityController<Audio550584> controller = host.launch(null);
    private final Audio550584 activity = controller.get();

    /** Long-presses a row and returns its context menu's list. */
    static ListView menu(Audio550584 activity, int row) {
        // Scrolling first makes the row bound, since findViewHolderForAdapterPosition gives null
        // for rows without a holder.
        Host.rows(activity).scrollToPosition(row);
        assertTrue(Host.rows(activity).findViewHolderForAdapterPosition(row).itemView.performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    static void pick(Audio550584 activity, int row, int title) {
        ListView list = menu(activity, row);
        for (int i = 0; i < list.getCount(); i++) {
            // Entries are matched by title text, not id, and clicked with position and id both i.
            // If no entry matches, the test fails.
            if (((MenuItem) list.getItemAtPosition(i)).getTitle().equals(activity.getString(title))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no menu entry " + activity.getString(title));
    }

    static AudioItem item(Audio550584 activity, int row) {
        // Reads from the adapter's playlist, so tests see what the list shows, including any uri
        // changes they make.
        return ((PlaylistAdapter) Host.rows(activity).getAdapter()).playlist.getItem(row);
    }

    private Dialog info(int row) {
        pick(activity, row, R.string.audio_context_menu_track_info);
        // Waits for the flag because the details may load in the background before the dialog
        // appears.
        host.await(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden fields read as null, so assertNull means the field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTagsAndKeepsThemAcrossRotation() throws IOException {
        // File-descriptor sources are keyed through this transform. Mapping them to "asset@" +
        // offset lets tags registered for the asset's start offset be found when the activity
        // opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = activity.getAssets().openFd("Audio550584/playlist_992972_781143_550584/track1.wav")) {
            DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2019");
        }
        Dialog dialog = info(0);
        assertEquals("Tagged Tone", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        // With no album tag, the album field is hidden.
        assertNull(text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(item(activity, 0).description, text(dialog, R.id.description_text));
        assertFalse(progressShowing());

        // Android shows dialog 2 again from the saved state.
        Audio550584 again = controller.recreate().get();
        // After recreate, the flag and the dialog come back with the same tags.
        assertTrue(again.showingTrackInfo);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertEquals("Tagged Tone", text(restored, R.id.title_text));
        assertEquals("Tone Maker", text(restored, R.id.artist_text));
    }

    private static boolean progressShowing() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void trackInfoTwiceInARowShowsEachTracksOwnDetails() {
        // The artist is keyed to row 2's address. Row 1's dialog must not show it, and row 2's
        // must, which proves each request reads its own track.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(activity, 2).uri),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Artist");
        Dialog first = info(1);
        assertEquals("Evening Tone", text(first, R.id.title_text));
        assertNull(text(first, R.id.artist_text));
        ((android.support.v7.app.AlertDialog) first).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Waiting for the first dialog to close keeps the second request separate.
        host.await(() -> !first.isShowing());
        Dialog second = info(2);
        assertEquals("Web Song", text(second, R.id.title_text));
        assertEquals("Web Artist", text(second, R.id.artist_text));
        assertFalse(progressShowing());
    }

    @Test
    public void webTrackWithoutTagsShowsThePlaylistTitle() {
        Dialog dialog = info(2);
        // With no tags, the title falls back to the playlist item's title.
        assertEquals(item(activity, 2).title, text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals(item(activity, 2).description, text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheSongAndTheServerStatus() {
        host.await(() -> item(activity, 3).type.isLiveStream());
        Dialog dialog = info(3);
        String line = System.getProperty("line.separator");
        // The title joins the item title, a blank line and the server's current song, using the
        // platform line separator.
        assertEquals(item(activity, 3).title + line + line + StandInServer.currentSong, text(dialog, R.id.title_text));
        String[] status = text(dialog, R.id.shoutcast_text).split(line);
        // The status text has five lines: index 0 is online status, 3 is max listeners and 4 is
        // bitrate.
        assertEquals(5, status.length);
        assertEquals(activity.getString(R.string.metadata_status_online), status[0]);
        assertEquals(activity.getString(R.string.metadata_max_listeners, StandInServer.MAX_LISTENERS), status[3]);
        assertEquals(activity.getString(R.string.metadata_bitrate, StandInServer.BITRATE), status[4]);
    }

    @Test
    public void downServerGivesBasicInfoAndIsRemembered() throws IOException {
        host.await(() -> item(activity, 3).type.isLiveStream());
        AudioItem stream = item(activity, 3);
        // The port is bound and then closed, so nothing listens there when the dialog connects.
        try (ServerSocket closed = new ServerSocket(0)) {
            stream.uri = "http://localhost:" + closed.getLocalPort() + "/stream";
        }
        Dialog dialog = info(3);
        assertEquals(stream.title, text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // The failed address is kept in lastBadHtml.
        assertEquals(stream.uri, activity.lastBadHtml);
        // The next request skips the network.
        dialog.dismiss();
        // Resetting the flag lets the wait below see a new dialog. A null currentTask shows no
        // network task was started for the remembered address.
        activity.showingTrackInfo = false;
        pick(activity, 3, R.string.audio_context_menu_track_info);
        assertNull(activity.currentTask);
        host.await(() -> activity.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws IOException {
        host.await(() -> item(activity, 3).type.isLiveStream());
        // The socket stays open but never answers, so the task is still waiting when the progress
        // dialog is cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            item(activity, 3).uri = "http://localhost:" + silent.getLocalPort() + "/stream";
            pick(activity, 3, R.string.audio_context_menu_track_info);
            LoadTask<?, ?> task = activity.currentTask;
            ShadowDialog.getLatestDialog().cancel();
            host.advance(0);
            assertTrue(task.isCancelled());
            assertNull(activity.currentTask);
            assertNull(activity.pendingInfoItem);
        }
        // After the socket closes, time advances to show that no dialog appears late.
        host.advance(100);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void statusPageParsing() throws IOException {
        // Worked example: the body's first six numbers 3,1,7,100,5,128 fill currentListeners,
        // serverStatus, peakListeners, maxListeners, uniqueListeners and bitrate. Everything after
        // them, commas included, is the song title.
        ShoutcastInfo info = RemoteInfoTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>3,1,7,100,5,128,Band, The - Song, Live</body></html>");
        assertEquals("Band, The - Song, Live", info.getSongTitle());
        assertEquals("3 1 7 100 5 128", info.currentListeners + " " + info.serverStatus + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
        // A page without numbers, a bare list outside any body, and a non-numeric field must each
        // throw IOException.
        for (String page : new String[] { "<html><body>Not audio</body></html>", "3,1,7,100,5,128,Song",
                "<html><body>3,1,x,100,5,128,Song</body></html>" }) {
            try {
                RemoteInfoTask.parse(page);
                fail(page);
            } catch (IOException expected) {
            }
        }
    }
}
