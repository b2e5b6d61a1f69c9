package com.garlera.jonon.aghanii;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.garlera.jonon.aghanii.CacheItem.Status;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's entries keyed by URI. A setter creates the entry of a URI it does not know yet, and
 * each status set is passed to the listener. The map travels between the services as a Parcelable.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * Stands for "no map": the service replaces it with a new one.
     */
    public static final AudioCacheMap NULL = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.size = in.readInt();
                item.complete = in.readInt() != 0;
                item.status = Status.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private StatusListener listener;

    private CacheItem item(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The app's folder for cached audio on the device's shared storage.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.garlera.jonon.aghanii/cache/audio").getPath();
    }

    @Override
    public CacheItem getItem(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(final String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(final String fromUri) {
        return getItem(fromUri).complete;
    }

    @Override
    public void setComplete(final String fromUri, final boolean isComplete) {
        item(fromUri).complete = isComplete;
    }

    @Override
    public void setSize(final String fromUri, final int size) {
        item(fromUri).size = size;
    }

    @Override
    public Status getStatus(final String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public void setStatus(final String fromUri, final Status status) {
        item(fromUri).status = status;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setSizeAndStatus(final String fromUri, final int size, final Status status) {
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    @Override
    public void setPath(final String fromUri, final String path) {
        item(fromUri).path = path;
    }

    @Override
    public String getPath(final String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getFileName(final String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    /**
     * A path in the cache folder named after the URI's last path segment, with a number added
     * before the extension while a file or another URI's entry already holds that name. A complete
     * entry whose file exists keeps its own path, so that downloading it again overwrites it.
     */
    @Override
    public String createTargetPath(final String fromUri) {
        if (isCached(fromUri) && new File(getPath(fromUri)).exists()) {
            return getPath(fromUri);
        }
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        File target = new File(getCacheDirectory(), name);
        for (int number = 1; target.exists() || isTaken(target.getPath(), fromUri); number++) {
            target = new File(getCacheDirectory(), base + "-" + number + extension);
        }
        return target.getPath();
    }

    private boolean isTaken(final String path, final String fromUri) {
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().path) && !entry.getKey().equals(fromUri)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.size);
            out.writeInt(item.complete ? 1 : 0);
            out.writeString(item.status.name());
        }
    }
}
