package com.garlera.jonon.aghanii;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map it is given to the app's private file of the given name, then broadcasts SAVED,
 * or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.garlera.jonon.aghanii.extra.AUDIO_CACHE");
        final Intent result = new Intent("com.garlera.jonon.aghanii.AudioCacheSaver.broadcast.SAVED");
        final Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | IllegalArgumentException e) {
            result.setAction("com.garlera.jonon.aghanii.AudioCacheSaver.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.garlera.jonon.aghanii.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
