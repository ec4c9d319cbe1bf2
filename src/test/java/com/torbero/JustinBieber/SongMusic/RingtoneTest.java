/*
 * Tests setting a track as ringtone, notification or alarm sound, plus sharing it. The activity's
 * context-menu path checks the WRITE_SETTINGS and storage permissions and shows explanation
 * dialogs. SetRingtoneService copies the audio into the media store and broadcasts RINGTONE_SET or
 * ERROR. The constructor registers receivers for both broadcasts before launching the activity.
 * allow sets both permissions through shadows, answer clicks the latest dialog, and defaultSound
 * reads back the chosen default's bytes and media-store row for one-line comparison.
 */
package com.torbero.JustinBieber.SongMusic;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * The service's extras and its two broadcast actions all begin with this prefix.
     */
    private static final String PREFIX = "com.torbero.JustinBieber.SongMusic.SetRingtoneService.";
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    private final Audio550584 activity;

    public RingtoneTest() {
        // Each receiver records its own loop variable, so the action never needs to be read back
        // from the intent.
        for (String action : new String[] { "RINGTONE_SET", "ERROR" }) {
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(android.content.Context context, Intent intent) {
                    broadcasts.add(action);
                }
            }, new android.content.IntentFilter(PREFIX + action));
        }
        // Launching comes after the receivers are registered, so no broadcast sent during launch
        // is missed.
        activity = host.launch(null).get();
    }

    private void allow(boolean writeSettings, boolean storage) {
        // WRITE_SETTINGS is an app op rather than a runtime permission, so it is set through
        // AppOpsManager for this uid and package. MODE_ERRORED makes it refused.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        }
    }

    /** Answers the explanation dialog on screen and returns its message. */
    private String answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the click, which closes the dialog. advance(0) then runs the
        // work the click posted to the main looper.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        host.advance(0);
        return message;
    }

    /** The default sound of that type: its bytes, then its media-store folder, name and type flags. */
    private String defaultSound(int type, byte[] expected) throws Exception {
        // Resolves the current default for the type, opens that content for its bytes and queries
        // the same URI for its row.
        android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (InputStream in = host.app.getContentResolver().openInputStream(uri);
                Cursor cursor = host.app.getContentResolver().query(uri, null, null, null, null)) {
            assertArrayEquals(expected, in.readAllBytes());
            cursor.moveToFirst();
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            // Worked example: "Notifications/track1.wav Morning Tone audio/x-wav 010" is relative
            // path/display name, title, MIME type, then is_ringtone, is_notification and is_alarm
            // run together. So 010 is notification only and 001 is alarm only.
            return row.getAsString(MediaColumns.RELATIVE_PATH) + "/" + row.getAsString(MediaColumns.DISPLAY_NAME) + " "
                    + row.getAsString(MediaColumns.TITLE) + " " + row.getAsString(MediaColumns.MIME_TYPE) + " "
                    + row.getAsString("is_ringtone") + row.getAsString("is_notification") + row.getAsString("is_alarm");
        }
    }

    @Test
    public void writeSettingsScreenThenTheServiceSetsTheSound() throws Exception {
        // With settings refused and storage granted, choosing notification sound must first
        // explain and then open the settings screen.
        allow(false, true);
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.write_settings_permission_request), answer(AlertDialog.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Checks the intent's action, its package: data and request code 50 in one string.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS package:com.torbero.JustinBieber.SongMusic 50",
                request.intent.getAction() + " " + request.intent.getDataString() + " " + request.requestCode);
        allow(true, true);
        // The permission is granted before the result is delivered. -1 is Activity.RESULT_OK, and
        // the service is expected to start from this result.
        shadowOf(activity).receiveResult(request.intent, -1, null);
        host.await(() -> broadcasts.contains("RINGTONE_SET"));
        // The new notification sound must match row 0's asset byte for byte.
        try (InputStream asset = activity.getAssets().open("Audio550584/playlist_992972_781143_550584/track1.wav")) {
            assertEquals("Notifications/track1.wav Morning Tone audio/x-wav 010",
                    defaultSound(RingtoneManager.TYPE_NOTIFICATION, asset.readAllBytes()));
        }

        // Refused: a later grant resumes nothing.
        allow(false, true);
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_alarm_sound);
        // After a refusal, a later result with code 50 must neither reopen settings nor start the
        // service, even though the permission is now granted.
        answer(AlertDialog.BUTTON_NEGATIVE);
        allow(true, true);
        activity.onActivityResult(50, -1, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void storagePermissionRequestAndRationaleResumeWithTheRightType() {
        allow(true, false);
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Choosing alarm sound requests storage with code 3. A grant on that code starts the
        // service with TYPE_ALARM, row 0's item and its folder.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        allow(true, true);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] { 0 });
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        assertEquals(TrackInfoTest.item(activity, 0), started.getParcelableExtra(PREFIX + "AUDIO_ITEM"));
        assertEquals("Audio550584/playlist_992972_781143_550584", started.getStringExtra(PREFIX + "AUDIO_FOLDER"));
        // Cleared so the next peekNextStartedService checks see only later starts.
        shadowOf(host.app).clearStartedServices();

        allow(true, false);
        // When a rationale is due, the activity shows the storage explanation first. Answering yes
        // then requests the permission with code 2.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        TrackInfoTest.pick(activity, 1, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.file_save_permission_request), answer(AlertDialog.BUTTON_POSITIVE));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void serviceCopiesALocalFileAndReportsFailures() throws Exception {
        File source = File.createTempFile("alarm", ".wav");
        // A temp file with a RIFF header is passed by absolute path. Type 4 is
        // RingtoneManager.TYPE_ALARM.
        Files.write(source.toPath(), new byte[] { 'R', 'I', 'F', 'F', 1, 2, 3 });
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(PREFIX + "RINGTONE_TYPE", 4)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(source.getPath(), "Alarm", "", AudioItem.Type.FILE)));
        // equals rather than contains ensures exactly one broadcast so far.
        host.await(() -> broadcasts.equals(List.of("RINGTONE_SET")));
        // The display name is the temp file's own name, and the flags 001 mark it as alarm only.
        assertEquals("Alarms/" + source.getName() + " Alarm audio/x-wav 001",
                defaultSound(RingtoneManager.TYPE_ALARM, Files.readAllBytes(source.toPath())));

        // An address that the server does not have.
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(PREFIX + "RINGTONE_TYPE", 1)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("http://localhost:8765/audio/none.wav", "None", "", AudioItem.Type.FILE)));
        // Type 1 is TYPE_RINGTONE. An address the server lacks must add ERROR after the earlier
        // RINGTONE_SET.
        host.await(() -> broadcasts.equals(List.of("RINGTONE_SET", "ERROR")));
    }

    @Test
    public void webSongBecomesTheNotificationSound() throws Exception {
        allow(true, true);
        TrackInfoTest.pick(activity, 2, R.string.audio_context_menu_notification_sound);
        host.await(() -> broadcasts.contains("RINGTONE_SET"));
        // Row 2's web song must be downloaded, and its bytes must equal
        // stubs/server/audio/song3.wav.
        assertEquals("Notifications/song3.wav Web Song audio/x-wav 010", defaultSound(RingtoneManager.TYPE_NOTIFICATION,
                Files.readAllBytes(new File("stubs/server/audio/song3.wav").toPath())));
    }

    @Test
    public void refusalsShowTheirToasts() {
        allow(true, true);
        // Row 3 becomes a live stream only once its remote list has been expanded, so the test
        // waits for that first.
        host.await(() -> TrackInfoTest.item(activity, 3).type.isLiveStream());
        TrackInfoTest.pick(activity, 3, R.string.audio_context_menu_notification_sound);
        // Live streams are refused with a toast naming the sound type.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        allow(true, false);
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_ringtone);
        // The phone type is set to NONE before the grant for request code 1 arrives, so the
        // ringtone request ends in the Wi-Fi toast.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onRequestPermissionsResult(1, new String[] { WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        allow(true, true);
        // A menu item with id 9 in group 2 does not map to any row, which leads to the
        // could-not-get-item toast.
        RoboMenuItem missing = new RoboMenuItem(9);
        missing.setGroupId(2);
        activity.onContextItemSelected(missing);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // None of the refused requests above may start the service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void shareSendsTheTrackText() {
        // Share starts ACTION_SEND with plain text built from listening_to and row 0's title.
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        assertEquals(activity.getString(R.string.listening_to, "Morning Tone"), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
