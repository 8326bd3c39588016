package com.pritarex.canarybirdsounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the public folder
 * of that type, registers it with the media store and sets it as the default. Broadcasts
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.pritarex.canarybirdsounds.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.pritarex.canarybirdsounds.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.pritarex.canarybirdsounds.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try
        {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File file = new File(Environment.getExternalStoragePublicDirectory(directory),
                    Uri.parse(item.url).getLastPathSegment());
            file.getParentFile().mkdirs();
            try (InputStream in = item.isLocal()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
                 OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
            if (uri != null)
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
        }
        Intent done = new Intent("com.pritarex.canarybirdsounds.SetRingtoneService." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.pritarex.canarybirdsounds.SetRingtoneService.RINGTONE_TYPE", type);
        sendBroadcast(done);
    }
}
