/*
 * Writes an AudioItem into a Bundle, flattens the Bundle to a Parcel and reads it back, the path a
 * saved screen state takes, then checks that the copy counts as the same item and keeps every text
 * field.
 */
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
        // Rewinding to 0 is needed before reading, since writing left the position at the end of
        // the data.
        parcel.setDataPosition(0);
        // The item's class loader lets the Bundle rebuild the AudioItem it holds.
        Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem back = restored.getParcelable("GettingTrackInfo");
        assertEquals(true, back.isSameItem(item));
        assertEquals(Arrays.asList("Live", "A station", "Artist", "Album", "2001"), Arrays.asList(back.title, back.description, back.artist, back.album, back.year));
    }
}
