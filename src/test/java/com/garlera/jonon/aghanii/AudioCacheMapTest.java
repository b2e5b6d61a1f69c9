package com.garlera.jonon.aghanii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.garlera.jonon.aghanii.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final AudioCacheMap map = new AudioCacheMap();

    @Test
    public void unknownUriIsEmptyAndSettersCreateTheEntry() {
        assertEquals(Status.NONE, map.getStatus("u"));
        assertEquals("", map.getPath("u"));
        final CacheItem item = map.getItem("u");
        final CacheItem empty = CacheItem.empty();
        assertEquals(empty.path, item.path);
        assertEquals(empty.size, item.size);
        assertEquals(empty.complete, item.complete);
        assertEquals(empty.status, item.status);
        assertFalse(map.contains("u"));
        map.setSize("u", 3);
        assertTrue(map.contains("u"));
    }

    @Test
    public void onlyACompleteEntryIsCached() {
        map.setStatus("u", Status.DOWNLOADED);
        assertFalse(map.isCached("u"));
        map.setComplete("u", true);
        assertTrue(map.isCached("u"));
    }

    @Test
    public void mapSurvivesItsParcelRoundTrip() {
        map.setPath("u", "/cache/u.mp3");
        map.setSizeAndStatus("u", 42, Status.READY);
        map.setComplete("u", true);
        map.setStatus("v", Status.ERROR);
        final Parcel out = Parcel.obtain();
        map.writeToParcel(out, 0);
        final byte[] bytes = out.marshall();
        final Parcel in = Parcel.obtain();
        in.unmarshall(bytes, 0, bytes.length);
        in.setDataPosition(0);
        final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(in);
        assertEquals("/cache/u.mp3", copy.getPath("u"));
        assertEquals(42, copy.getItem("u").size);
        assertEquals(Status.READY, copy.getStatus("u"));
        assertTrue(copy.isCached("u"));
        assertEquals(Status.ERROR, copy.getStatus("v"));
        assertFalse(copy.isCached("v"));
    }

    @Test
    public void targetPathIsNamedAfterTheUriAndHeldByNoFileOrOtherEntry() throws Exception {
        final String dir = map.getCacheDirectory();
        final String first = map.createTargetPath("http://one/a.mp3");
        assertEquals(new File(dir, "a.mp3").getPath(), first);
        map.setPath("http://one/a.mp3", first);
        // The URI's own entry does not hold the name against it.
        assertEquals(first, map.createTargetPath("http://one/a.mp3"));
        assertEquals(new File(dir, "a-1.mp3").getPath(), map.createTargetPath("http://two/a.mp3"));
        new File(dir).mkdirs();
        assertTrue(new File(dir, "a-1.mp3").createNewFile());
        assertEquals(new File(dir, "a-2.mp3").getPath(), map.createTargetPath("http://two/a.mp3"));
    }
}
