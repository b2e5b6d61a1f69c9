package com.garlera.jonon.aghanii;

import com.garlera.jonon.aghanii.CacheItem.Status;

public interface StatusListener {
    void onStatusChanged(String fromUri, Status status);
}
