package com.garlera.jonon.aghanii;

import com.garlera.jonon.aghanii.CacheItem.Status;

/**
 * The cache's entries, keyed by the URI they were downloaded from.
 */
public interface CacheStore {
    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    void setComplete(String fromUri, boolean isComplete);

    void setSize(String fromUri, int size);

    Status getStatus(String fromUri);

    void setStatus(String fromUri, Status status);

    void setSizeAndStatus(String fromUri, int size, Status status);

    void setPath(String fromUri, String path);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    String createTargetPath(String fromUri);

    void setListener(StatusListener listener);
}
