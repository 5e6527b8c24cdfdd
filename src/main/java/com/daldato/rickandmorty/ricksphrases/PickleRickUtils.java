package com.daldato.rickandmorty.ricksphrases;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a phrase's clip as the device's ringtone or notification sound.
 */
class PickleRickUtils {

    /**
     * Stores the raw clip soundId in the media store under name and makes it the default ringtone
     * (isRingtone) or notification sound. Returns false when the entry or its bytes could not be
     * stored; nothing is made default then.
     */
    static boolean setAsRing(Context context, int soundId, String name, boolean isRingtone) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name + ".wav");
        // The raw clips are WAV files.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, !isRingtone);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = context.getContentResolver();
        Uri uri;
        try {
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            Log.e("RingTone", "media store refused " + name, e);
            return false;
        }
        if (uri == null) {
            return false;
        }
        try (InputStream in = context.getResources().openRawResource(soundId);
             OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("no output stream for " + uri);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e("RingTone", "could not write " + name, e);
            resolver.delete(uri, null, null);
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(context,
                isRingtone ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION, uri);
        return true;
    }
}
