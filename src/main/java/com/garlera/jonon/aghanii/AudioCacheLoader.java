package com.garlera.jonon.aghanii;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a map back from the app's private file of the given name and broadcasts it with LOADED,
 * or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FILENAME");
        final Intent result = new Intent("com.garlera.jonon.aghanii.AudioCacheLoader.broadcast.ERROR");
        final Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(fileName)) {
            final byte[] bytes = new byte[(int) in.getChannel().size()];
            new DataInputStream(in).readFully(bytes);
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            result.putExtra("com.garlera.jonon.aghanii.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            result.setAction("com.garlera.jonon.aghanii.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | RuntimeException e) {
            // A file that is not a whole map is as good as a missing one.
        } finally {
            parcel.recycle();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.garlera.jonon.aghanii.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
