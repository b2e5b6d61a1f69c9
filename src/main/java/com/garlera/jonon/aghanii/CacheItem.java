package com.garlera.jonon.aghanii;

/**
 * One entry of the cache: where the file of a URI is kept, its size, whether it is complete, and
 * its status.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public boolean complete;
    public Status status = Status.NONE;

    /**
     * The entry of a URI that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
