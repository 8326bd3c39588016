/*
 * Runs each request on the IntentService worker. It reads the track, its asset folder and the
 * sound type from the intent extras, adds a media store row in that type's public folder, streams
 * the sound's bytes into the row and makes the row the default for the type. The result starts as
 * ERROR and becomes RINGTONE_SET only after the last step, so an IOException or RuntimeException
 * at any step leaves ERROR. Either way, the broadcast carries the type back so the receiver can
 * tell which default was meant.
 */
package com.pritarex.canarybirdsounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: registers it with the media
 * store in the public folder of that type, copies the sound there and sets it as the default.
 * Broadcasts RINGTONE_SET, or ERROR when any step fails.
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
        // When no type extra is given, the ringtone is set.
        int type = intent.getIntExtra("com.pritarex.canarybirdsounds.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step in the try block finishes.
        String result = "ERROR";
        try
        {
            // Any type other than alarm or notification goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the URL's last path segment, so an asset 'song.mp3' and a web URL
            // ending in /song.mp3 both give 'song.mp3'.
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            // From Android 10 the media store places the file by its folder; before, by its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            }
            else
            {
                File publicFolder = Environment.getExternalStoragePublicDirectory(directory);
                // Creates the public folder so that the DATA path stored below points into it; a
                // folder that already exists is left as it is.
                publicFolder.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(publicFolder, name).getPath());
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the name's extension; it is null when the extension is
            // unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For the three named types exactly one of these flags is true; any other type sets
            // none of them, though its file still goes to the ringtones folder.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // The row is inserted first because the copy below writes through the URI that this
            // insert returns.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A local item is read from the app's assets, under the folder when one is given
            // (folder 'sounds' and url 'song.mp3' open 'sounds/song.mp3'). A web item is
            // downloaded from its URL. Both streams are closed when the block ends, on failure
            // too.
            try (InputStream in = item.isLocal()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
                 OutputStream out = getContentResolver().openOutputStream(uri))
            {
                byte[] buffer = new byte[8192];
                // Copies in chunks of up to 8 KB until read returns -1 at the end of the stream;
                // only the n bytes actually read are written.
                for (int n; (n = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, n);
                }
            }
            // Reached only after the copy has finished, so the default is set only to a fully
            // written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
        }
        // The action is the fixed prefix plus the result, e.g.
        // com.pritarex.canarybirdsounds.SetRingtoneService.RINGTONE_SET.
        Intent done = new Intent("com.pritarex.canarybirdsounds.SetRingtoneService." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.pritarex.canarybirdsounds.SetRingtoneService.RINGTONE_TYPE", type);
        sendBroadcast(done);
    }
}
