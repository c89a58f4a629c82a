/*
 * Runs each of the six playlist manager IntentServices through the same scenarios. These are
 * expanding a playlist from array resources and saving it, loading it back fresh or stale, failing
 * on a missing, corrupt or absent playlist, and being cancelled mid-load or before an expand.
 * Every request is an intent handled synchronously by a newly built service instance. Results are
 * read two ways: from the sent broadcasts, reduced to action and status by broadcasts(), and from
 * the manager's static current playlist and status through the Manager adapter. Each manager's
 * file, action and preference names carry its own name.
 */
package com.velvalin.ringtonessamsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** Each playlist manager driven as its screen drives it: intents in, broadcasts and static status out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.velvalin.ringtonessamsung.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A manager's own static names, which its screen calls. */
    private abstract static class Manager {
        /**
         * The prefix shared by the manager's class, actions, resource arrays, file and
         * preferences, such as "Audio275844".
         */
        final String name;
        final Class<? extends IntentService> service;

        Manager(String name, Class<? extends IntentService> service) {
            this.name = name;
            this.service = service;
        }

        abstract void setPlaylist(Playlist playlist);

        abstract Playlist playlist();

        abstract PlaylistStatus status(Application app);
    }

    /**
     * One entry per manager. Audio275853 and Audio275855 read their status through readStatus, and
     * Audio275855 holds its playlist through setPlaylist and getPlaylist.
     */
    private static final Manager[] MANAGERS = {
        new Manager("Audio275844", Audio275844_PlaylistManager.class) {
            void setPlaylist(Playlist p) { Audio275844_PlaylistManager.setCurrentPlaylist(p); }
            Playlist playlist() { return Audio275844_PlaylistManager.getCurrentPlaylist(); }
            PlaylistStatus status(Application app) { return Audio275844_PlaylistManager.getStatus(app); }
        },
        new Manager("Audio275847", Audio275847_PlaylistManager.class) {
            void setPlaylist(Playlist p) { Audio275847_PlaylistManager.setCurrentPlaylist(p); }
            Playlist playlist() { return Audio275847_PlaylistManager.getCurrentPlaylist(); }
            PlaylistStatus status(Application app) { return Audio275847_PlaylistManager.getStatus(app); }
        },
        new Manager("Audio275850", Audio275850_PlaylistManager.class) {
            void setPlaylist(Playlist p) { Audio275850_PlaylistManager.setCurrentPlaylist(p); }
            Playlist playlist() { return Audio275850_PlaylistManager.getCurrentPlaylist(); }
            PlaylistStatus status(Application app) { return Audio275850_PlaylistManager.getStatus(app); }
        },
        new Manager("Audio275853", Audio275853_PlaylistManager.class) {
            void setPlaylist(Playlist p) { Audio275853_PlaylistManager.setCurrentPlaylist(p); }
            Playlist playlist() { return Audio275853_PlaylistManager.getCurrentPlaylist(); }
            PlaylistStatus status(Application app) { return Audio275853_PlaylistManager.readStatus(app); }
        },
        new Manager("Audio275855", Audio275855_PlaylistManager.class) {
            void setPlaylist(Playlist p) { Audio275855_PlaylistManager.setPlaylist(p); }
            Playlist playlist() { return Audio275855_PlaylistManager.getPlaylist(); }
            PlaylistStatus status(Application app) { return Audio275855_PlaylistManager.readStatus(app); }
        },
        new Manager("Audio275857", Audio275857_PlaylistManager.class) {
            void setPlaylist(Playlist p) { Audio275857_PlaylistManager.setCurrentPlaylist(p); }
            Playlist playlist() { return Audio275857_PlaylistManager.getCurrentPlaylist(); }
            PlaylistStatus status(Application app) { return Audio275857_PlaylistManager.getStatus(app); }
        },
    };

    private static Intent intent(Manager m, String action) {
        // For example, LOAD for Audio275844 becomes
        // "com.velvalin.ringtonessamsung.Audio275844.PlaylistManager.action.LOAD" with FILENAME
        // "Audio275844_playlist.json".
        return new Intent("com.velvalin.ringtonessamsung." + m.name + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", m.name + "_playlist.json");
    }

    private static IntentServiceController<? extends IntentService> handle(Manager m, Intent intent) {
        // Builds a new service per intent. handleIntent runs its work on the test thread, so the
        // manager's statics and broadcasts are already set when this returns.
        return Robolectric.buildIntentService(m.service, intent).create().handleIntent();
    }

    /** The broadcasts sent since the last call, by the manager's own actions, each with its status. */
    private List<String> broadcasts(Manager m) {
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            // Strips the manager's broadcast prefix and appends the STATUS extra if there is one,
            // giving e.g. "PLAYLIST_NOT_LOADED STALE".
            sent.add(i.getAction().replace("com.velvalin.ringtonessamsung." + m.name + ".PlaylistManager.broadcast.", "")
                    + (status == null ? "" : " " + status));
        }
        // Clearing limits the next call to broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private int array(Manager m, String name) {
        // Resolves a name such as "Audio275844_track_files" among the app's array resources,
        // giving 0 if no such array exists.
        return app.getResources().getIdentifier(m.name + "_track_" + name, "array", app.getPackageName());
    }

    /** Expands the screen's playlist from its four arrays and saves it, as the screen asks. */
    private Playlist expandAndSave(Manager m) {
        // A playlist with only its path, load mode and owner set; the EXPAND below fills in its
        // tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // substring(5) drops "Audio", so Audio275844 gives the path
        // "Audio275844/playlist_759964_417767_275844".
        builder.path = m.name + "/playlist_759964_417767_" + m.name.substring(5);
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.ownerClassName = m.name;
        // Set as the current playlist before EXPAND, which itself carries only resource IDs and no
        // playlist.
        m.setPlaylist(builder.build());
        Intent expand = intent(m, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}, arrays = {"files", "titles", "descriptions", "types"};
        // Each of the four arrays goes by resource ID under its own extra, e.g. FILES_RES_ID for
        // the files array.
        for (int i = 0; i < extras.length; i++)
            expand.putExtra(EXTRA + extras[i] + "_RES_ID", array(m, arrays[i]));
        // With SAVE_AFTER_EXPANDING, this one intent yields two broadcasts, expanded then saved,
        // and ends in SAVED.
        handle(m, expand).destroy();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts(m));
        assertEquals(PlaylistStatus.SAVED, m.status(app));
        // The playlist the manager now holds, which the caller later changes and saves.
        return m.playlist();
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackFreshUntilItIsStale() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist expanded = expandAndSave(m);
            String[] files = app.getResources().getStringArray(array(m, "files"));
            String[] titles = app.getResources().getStringArray(array(m, "titles"));
            // One track per entry of the files array, in the same order, with uri and title taken
            // from the files and titles arrays.
            assertEquals(files.length, expanded.tracks.size());
            for (int i = 0; i < files.length; i++) {
                AudioItem track = expanded.tracks.get(i);
                assertEquals(files[i], track.uri);
                assertEquals(titles[i], track.title);
                assertEquals(true, track.isAsset());
                // Where the screens open a track: an uncompressed asset in the playlist's folder.
                assertEquals(true, app.getAssets().openFd(expanded.folder + "/" + track.uri).getLength() > 1000);
            }

            // The screen saves what it changed on stop; LOAD gives it back.
            expanded.currentIndex = 2;
            expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // SAVE carries no playlist, so it writes what the manager holds: the same object as
            // expanded, including the changes just made.
            handle(m, intent(m, "SAVE")).destroy();
            // Clearing the held playlist forces LOAD to rebuild it from the file instead of
            // keeping the old object.
            m.setPlaylist(null);
            handle(m, intent(m, "LOAD")).destroy();
            assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts(m));
            // Loaded right after saving, the file is within its age limit, so the status is FRESH.
            assertEquals(PlaylistStatus.FRESH, m.status(app));
            Playlist loaded = m.playlist();
            // The reloaded playlist is a new object whose id, folder, position, repeat mode and
            // tracks all match what was saved.
            assertEquals(expanded.id, loaded.id);
            assertEquals(expanded.folder, loaded.folder);
            assertEquals(2, loaded.currentIndex);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(files.length, loaded.tracks.size());
            for (int i = 0; i < files.length; i++) {
                AudioItem was = expanded.tracks.get(i), is = loaded.tracks.get(i);
                assertEquals(true, is.isSameItem(was));
                assertEquals(was.title, is.title);
                assertEquals(was.description, is.description);
            }

            // A day and a bit later the file is stale, unless the screen turns the age check off.
            app.getFileStreamPath(m.name + "_playlist.json").setLastModified(System.currentTimeMillis() - 90000000L);
            // The file is now dated 90,000,000 ms, or 25 hours, back. A plain LOAD reports STALE,
            // while MAX_AGE_MILLISECS 0 loads it anyway.
            handle(m, intent(m, "LOAD")).destroy();
            handle(m, intent(m, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)).destroy();
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), broadcasts(m));
        }
    }

    @Test
    public void missingCorruptOrUnsetPlaylistsEndInTheirStatus() throws Exception {
        for (Manager m : MANAGERS) {
            // Robolectric gives each test empty app storage and each manager has its own file
            // name, so this first LOAD finds nothing and ends NOT_FOUND.
            handle(m, intent(m, "LOAD")).destroy();
            assertEquals(PlaylistStatus.NOT_FOUND, m.status(app));
            // Mode 0 is MODE_PRIVATE. The content is cut off mid-string, so it cannot parse as a
            // playlist and the next LOAD ends ERROR_LOADING.
            try (FileOutputStream out = app.openFileOutput(m.name + "_playlist.json", 0)) {
                out.write("{\"id\": \"Audio".getBytes("UTF-8"));
            }
            handle(m, intent(m, "LOAD")).destroy();
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status(app));
            m.setPlaylist(null);
            // With no playlist held there is nothing to write, so SAVE ends ERROR_SAVING.
            handle(m, intent(m, "SAVE")).destroy();
            assertEquals(PlaylistStatus.ERROR_SAVING, m.status(app));
            // A failed load broadcasts PLAYLIST_NOT_LOADED with its status, while a failed save
            // broadcasts the generic ERROR.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_SAVING"), broadcasts(m));
        }
    }

    @Test
    public void cancelDuringLoadOrBeforeExpandEndsCancelledOnceAndKeepsTheCurrentPlaylist() {
        for (Manager m : MANAGERS) {
            Playlist current = expandAndSave(m);
            // Created but not yet handling its intent, so the listener below can reach this same
            // instance during the load.
            IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(m.service, intent(m, "LOAD")).create();
            // CANCEL comes in on the main thread while the load runs.
            SharedPreferences.OnSharedPreferenceChangeListener cancel = (prefs, key) -> {
                // Fires on a write of LOADING into the manager's preferences. CANCEL is then
                // delivered with start id 2 to the same instance while its handleIntent is still
                // running.
                if ("LOADING".equals(prefs.getString(key, null)))
                    manager.get().onStartCommand(intent(m, "CANCEL"), 0, 2);
            };
            // Mode 0 is MODE_PRIVATE; the name must be the manager's own preferences for the
            // listener to see its writes.
            SharedPreferences prefs = app.getSharedPreferences("com.velvalin.ringtonessamsung." + m.name + ".PlaylistManager", 0);
            prefs.registerOnSharedPreferenceChangeListener(cancel);
            manager.handleIntent().destroy();
            // Removed before the next manager's turn, so a later LOADING write cannot send a stray
            // CANCEL to this finished instance.
            prefs.unregisterOnSharedPreferenceChangeListener(cancel);
            // Exactly one ERROR broadcast and no PLAYLIST_LOADED; the held playlist must still be
            // the very object from expandAndSave.
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status(app));
            assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts(m));
            assertSame(current, m.playlist());

            // CANCEL comes in while EXPAND is still queued.
            IntentServiceController<? extends IntentService> expander = Robolectric.buildIntentService(m.service, intent(m, "EXPAND")).create();
            // CANCEL reaches the instance before handleIntent, so the queued EXPAND must end
            // cancelled without replacing the held playlist.
            expander.get().onStartCommand(intent(m, "CANCEL"), 0, 2);
            expander.handleIntent().destroy();
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status(app));
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts(m));
            assertSame(current, m.playlist());
        }
    }
}
