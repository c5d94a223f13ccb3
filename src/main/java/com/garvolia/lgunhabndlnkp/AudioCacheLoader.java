/*
 * Restores a saved cache map from an app-private file on an IntentService worker thread and
 * reports the outcome by broadcast. The file named by FILENAME is read whole into a byte array,
 * unmarshalled into a Parcel and rebuilt through AudioCacheMap.CREATOR. The rebuilt map rides on
 * the result broadcast. The bytes must have the layout that AudioCacheSaver writes with
 * writeToParcel.
 */
package com.garvolia.lgunhabndlnkp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, written by AudioCacheSaver, back into an AudioCacheMap
 * and broadcasts LOADED with it as AUDIO_CACHE, CANCELLED when the file does not exist, or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME");
        final Intent done = new Intent();
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME", filename);
        final File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "CANCELLED";
        } else {
            final Parcel parcel = Parcel.obtain();
            try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
                // The buffer is sized from file.length(). If the stream ends before the buffer
                // fills, readFully throws EOFException and the result is ERROR.
                final byte[] bytes = new byte[(int) file.length()];
                in.readFully(bytes);
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the position at the end of the data, so without this rewind
                // createFromParcel would read nothing valid.
                parcel.setDataPosition(0);
                done.putExtra("com.garvolia.lgunhabndlnkp.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            } catch (IOException | RuntimeException e) {
                // Opening a folder fails here as FileNotFoundException. An unknown status name
                // makes valueOf throw IllegalArgumentException.
                result = "ERROR";
            } finally {
                parcel.recycle();
            }
        }
        done.setAction("com.garvolia.lgunhabndlnkp.AudioCacheLoader.broadcast." + result);
        sendBroadcast(done);
    }
}
