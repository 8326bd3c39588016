/*
 * Tests setting a sound as ringtone, notification or alarm sound from a row's menu. The
 * write-settings app op is faked through the AppOpsManager shadow and denied before each test.
 * Storage permission is answered through the activity's permission callback. setThroughPermissions
 * walks the full path: the confirm dialog, the system write-settings screen, the storage request
 * and the started services. Afterwards the tests read the default sound URI and compare its
 * content length.
 */
package com.pritarex.canarybirdsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

public class RingtoneTest extends AppTest
{
    /**
     * Whether the user lets the app change system settings, as the settings screen records it.
     */
    void allowWriteSettings(boolean allowed)
    {
        // MODE_ERRORED marks the op refused for this app's uid and package; MODE_ALLOWED marks it
        // granted.
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Before
    public void denyWriteSettings()
    {
        // Every test starts refused, so the dialog and settings path is taken unless a test allows
        // it first.
        allowWriteSettings(false);
    }

    byte[] content(Uri uri) throws Exception
    {
        try (InputStream in = app.getContentResolver().openInputStream(uri))
        {
            // Reads the whole content behind the URI; the tests compare only its length.
            return in.readAllBytes();
        }
    }

    static void press(int button)
    {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs queued main-looper work so that whatever the click started has happened before the
        // caller checks.
        idle();
    }

    /**
     * Picks the menu item, allows writing system settings on the screen it opens, and answers the
     * storage permission request.
     */
    Audio164848 setThroughPermissions(String menuItem, int grant) throws Exception
    {
        Audio164848 activity = openSounds();
        PlayerTest.pickFromRowMenu(activity, 0, menuItem);
        // The positive button of the explaining dialog starts the system write-settings screen for
        // a result.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result is delivered; refusedWriteSettingsSetsNothing delivers the
        // same result while still refused, and then no storage request follows.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, 0, null);
        // Answers with the request code the activity itself used, so its callback matches the
        // request.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        if (grant == PackageManager.PERMISSION_GRANTED)
        {
            // On grant the shadow also records the permission, so a later permission check agrees
            // with the callback.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {grant});
        runStartedServices();
        return activity;
    }

    @Test
    public void soundBecomesTheDefaultRingtone() throws Exception
    {
        setThroughPermissions("Set as ringtone", PackageManager.PERMISSION_GRANTED);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone URI must now lead to the copied sound, checked by its byte count.
        assertEquals(8044, content(uri).length);
        assertEquals("com.pritarex.canarybirdsounds.SetRingtoneService.RINGTONE_SET",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void notificationAndAlarmSoundsAreSetWithoutAsking() throws Exception
    {
        // Both rights are held beforehand, so the menu picks need no dialog or request and both
        // services run together below.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio164848 activity = openSounds();
        PlayerTest.pickFromRowMenu(activity, 1, "Set as notification sound");
        PlayerTest.pickFromRowMenu(activity, 2, "Set as alarm sound");
        runStartedServices();
        assertEquals(8044, content(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)).length);
        assertEquals(8044, content(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)).length);
    }

    @Test
    public void deniedStoragePermissionSetsNothing() throws Exception
    {
        setThroughPermissions("Set as alarm sound", PackageManager.PERMISSION_DENIED);
        // Storage denied: the services run but no default alarm URI appears.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedWriteSettingsSetsNothing() throws Exception
    {
        Audio164848 activity = openSounds();
        PlayerTest.pickFromRowMenu(activity, 0, "Set as notification sound");
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(settings, 0, null);
        // A refused settings screen ends the flow before any storage permission is requested.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        runStartedServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamAndRingtoneWithoutTelephonyAreRefused() throws Exception
    {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio164848 activity = openSounds();
        // A live stream has no file to copy, so the alarm pick is refused with a toast.
        TrackInfoTest.item(activity, 0).source = AudioItem.Source.LIVE;
        PlayerTest.pickFromRowMenu(activity, 0, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // With no phone type the ringtone entry is left out of the row menu, while the alarm entry
        // stays.
        shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(PlayerTest.rowMenuItem(activity, 1, "Set as ringtone"));
        assertTrue(PlayerTest.rowMenuItem(activity, 1, "Set as alarm sound") != null);
    }
}
