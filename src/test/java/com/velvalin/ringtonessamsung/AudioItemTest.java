package com.velvalin.ringtonessamsung;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {
    /** A screen keeps the item it shows in its saved state and hands it to other services in intents. */
    @Test
    public void anItemComesBackWholeFromAParcel() {
        AudioItem item = new AudioItem(AudioItem.Type.LIVE_STREAM, "http://radio.example/live", "Live", "A station");
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2001";
        Bundle state = new Bundle();
        state.putParcelable("GettingTrackInfo", item);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem back = restored.getParcelable("GettingTrackInfo");
        assertEquals(true, back.isSameItem(item));
        assertEquals(Arrays.asList("Live", "A station", "Artist", "Album", "2001"), Arrays.asList(back.title, back.description, back.artist, back.album, back.year));
    }

    /** What the screens do with an item turns on its type: open an asset, share a web address, download a file. */
    @Test
    public void theTypeDecidesAssetUrlCacheableAndLive() {
        String[] expected = {"ASSET asset", "FILE", "URL url cacheable", "LIVE_STREAM url live"};
        for (AudioItem.Type type : AudioItem.Type.values()) {
            AudioItem item = new AudioItem(type, "a.wav", null, null);
            assertEquals(expected[type.ordinal()], type + (item.isAsset() ? " asset" : "") + (item.isUrl() ? " url" : "")
                    + (item.isCacheable() ? " cacheable" : "") + (type.isLiveStream() ? " live" : ""));
        }
        AudioItem asset = new AudioItem(AudioItem.Type.ASSET, "a.wav", "A", null);
        assertEquals(true, asset.isSameItem(new AudioItem(AudioItem.Type.ASSET, "a.wav", "Other title", null)));
        assertEquals(false, asset.isSameItem(new AudioItem(AudioItem.Type.FILE, "a.wav", "A", null)));
        assertEquals(false, asset.isSameItem(new AudioItem(AudioItem.Type.ASSET, "b.wav", "A", null)));
        assertEquals(false, asset.isSameItem(null));
    }
}
