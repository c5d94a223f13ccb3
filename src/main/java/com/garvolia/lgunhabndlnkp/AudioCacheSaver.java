/*
 * Persists an AudioCacheMap on an IntentService worker thread. The map arrives as the AUDIO_CACHE
 * parcelable extra and is flattened with writeToParcel. The marshalled bytes are written to the
 * private file FILENAME, which AudioCacheLoader reads back. A broadcast whose action ends in the
 * outcome and that carries the filename is sent in every case.
 */
package com.garvolia.lgunhabndlnkp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, as its Parcel bytes, to the app's private file FILENAME and
 * broadcasts SAVED, CANCELLED when no map was given, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.garvolia.lgunhabndlnkp.extra.AUDIO_CACHE");
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            final Parcel parcel = Parcel.obtain();
            // openFileOutput refuses a name with a path separator by throwing
            // IllegalArgumentException, which the catch turns into ERROR.
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            } finally {
                parcel.recycle();
            }
        }
        final Intent done = new Intent();
        done.setAction("com.garvolia.lgunhabndlnkp.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME", filename);
        sendBroadcast(done);
    }
}
