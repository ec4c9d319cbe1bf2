package com.torbero.JustinBieber.SongMusic;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String PREFIX = "com.torbero.JustinBieber.SongMusic.SetRingtoneService.";
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio550584 activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        activity = host.launch(null).get();
    }

    private void allow(boolean writeSettings, boolean storage) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        }
    }

    /** Answers the explanation dialog on screen and returns its message. */
    private String answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        host.advance(0);
        return message;
    }

    private Intent ringtoneService() {
        Intent intent = shadowOf(host.app).peekNextStartedService();
        return intent != null && intent.getComponent().getClassName().endsWith("SetRingtoneService") ? intent : null;
    }

    @Test
    public void writeSettingsExplanationThenSystemScreenResumesTheRequest() throws Exception {
        allow(false, true);
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.write_settings_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", request.intent.getAction());
        assertEquals("package:com.torbero.JustinBieber.SongMusic", request.intent.getDataString());
        assertEquals(50, request.requestCode);
        allow(true, true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        // The service copies the asset, registers it as a notification sound and makes it the default.
        host.await(() -> broadcasts.contains("RINGTONE_SET"));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.wav");
        try (InputStream asset = activity.getAssets().open("Audio550584/playlist_992972_781143_550584/track1.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        ContentValues values = lastInsert();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(TrackInfoTest.item(activity, 0).title, values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION).toString()
                .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));

        // Refused or cancelled: a later grant resumes nothing.
        allow(false, true);
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_alarm_sound);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        allow(true, true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(ringtoneService());
    }

    private ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    @Test
    public void storagePermissionRequestAndRationaleResumeWithTheRightType() {
        allow(true, false);
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        assertNull(ringtoneService());
        allow(true, true);
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent started = ringtoneService();
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        assertEquals(TrackInfoTest.item(activity, 0), started.getParcelableExtra(PREFIX + "AUDIO_ITEM"));
        assertEquals("Audio550584/playlist_992972_781143_550584", started.getStringExtra(PREFIX + "AUDIO_FOLDER"));
        shadowOf(host.app).clearStartedServices();

        allow(true, false);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        TrackInfoTest.pick(activity, 1, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.file_save_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial does nothing.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(ringtoneService());
    }

    @Test
    public void serviceCopiesALocalFileAndReportsFailures() throws Exception {
        File source = File.createTempFile("alarm", ".wav");
        Files.write(source.toPath(), new byte[] { 'R', 'I', 'F', 'F', 1, 2, 3 });
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(source.getAbsolutePath(), "Alarm", "", AudioItem.Type.FILE))
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.await(() -> broadcasts.size() == 1);
        assertEquals("RINGTONE_SET", broadcasts.get(0));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), source.getName());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
        assertTrue(lastInsert().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals("audio/x-wav", lastInsert().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);

        // A web address is no local file: ERROR.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", TrackInfoTest.item(activity, 2)).putExtra(PREFIX + "RINGTONE_TYPE", 1));
        host.await(() -> broadcasts.size() == 2);
        assertEquals("ERROR", broadcasts.get(1));
    }

    @Test
    public void refusalsShowTheirToasts() {
        allow(true, true);
        host.await(() -> TrackInfoTest.item(activity, 3).type.isLiveStream());
        TrackInfoTest.pick(activity, 3, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        allow(true, false);
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_ringtone);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onRequestPermissionsResult(1, new String[] { WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        allow(true, true);
        RoboMenuItem missing = new RoboMenuItem(9);
        missing.setGroupId(2);
        activity.onContextItemSelected(missing);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneService());
    }

    @Test
    public void shareSendsTheTrackText() {
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.listening_to, TrackInfoTest.item(activity, 0).title),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
