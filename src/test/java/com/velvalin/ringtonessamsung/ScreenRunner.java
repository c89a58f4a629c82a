/*
 * Stands up the app's services under Robolectric and steps a screen through user actions. The
 * constructor must run first: it sets static MediaPlayer and storage state and makes the one
 * AudioService that every bindService and every later AudioService start reaches. run() drains the
 * queue of started services, building a fresh IntentService per intent and reusing one cached
 * instance of any other service, and logs each in ran. The interaction helpers idle the main
 * looper themselves, so a test can check the screen right after calling them. saveStreamPlaylist
 * starts a local HTTP server that stopServer shuts down.
 */
package com.velvalin.ringtonessamsung;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs a screen as the app joins it, for the screens' tests and the start: opens it the way the
 * launcher does, binds AudioService to it and runs each service the app starts from the intent
 * it started (a playlist manager, AudioService, SetRingtoneService). MediaPlayer takes every track
 * as one of TRACK_MILLIS; an asset is known to MediaPlayer and MediaMetadataRetriever by its place
 * in the package, so a test gives an asset tags through asset(path).
 */
public class ScreenRunner {
    public static final int TRACK_MILLIS = 2000;
    public final Application app = RuntimeEnvironment.getApplication();
    /** The services run, each as its class and the last part of its action, in order. */
    public final List<String> ran = new ArrayList<>();
    /**
     * Controllers of non-IntentService services, by class, created once and reused so a service
     * keeps its state across starts.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /** How often the status page of saveStreamPlaylist was asked for. */
    public final AtomicInteger statusAsked = new AtomicInteger();
    private HttpServer server;
    /** Where the server of saveStreamPlaylist answers. */
    public String host;

    public ScreenRunner() {
        // Every data source, registered or not, gets a 2000 ms duration and no preparation delay,
        // so no test needs to list its tracks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Reports external storage as mounted, so code that checks its state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both this transform and asset(path) derive the source from the asset's offset, so a
        // source from asset(path) equals the one the app builds when it opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Made through service(), so the same instance later receives the AudioService intents
        // that run() starts.
        AudioService audio = service(AudioService.class);
        // From here on, any bindService to AudioService connects to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent("com.velvalin.ringtonessamsung.audio.action.START")));
    }

    /** The running instance of a service that is no IntentService, made at its first start. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // The first request builds and creates the service; later ones return that same instance.
        if (!services.containsKey(type))
            services.put(type, Robolectric.buildService(type).create());
        return (T) services.get(type).get();
    }

    /** Opens the screen from the launcher's list of this app, then runs what it starts. */
    public <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Only activities this app declares for the launcher are found, so a screen missing from
        // that list fails with IllegalArgumentException below.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0))
            if (info.activityInfo.name.equals(screen.getName())) {
                // setup() takes the activity through create, start and resume to visible. Its
                // intent keeps the launcher action and category, with the class filled in.
                ActivityController<T> controller = Robolectric.buildActivity(screen, launcher.setClassName(app, screen.getName())).setup();
                run();
                return controller;
            }
        throw new IllegalArgumentException(screen.getName() + " is not in the launcher");
    }

    /** Runs the services the app has started, until it starts no more, the main looper idle after each. */
    public void run() {
        // Idles first so that services started by work still queued on the main looper are
        // recorded before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent it returns, so the loop ends once no service
        // has been started since.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String action = intent.getAction();
            // Robolectric lists the intent that binds AudioService with the started ones.
            if ("com.velvalin.ringtonessamsung.audio.action.START".equals(action))
                continue;
            // For a class in the app's package, getShortClassName begins with a dot that
            // substring(1) drops. An Audio275844_PlaylistManager intent with action ending
            // ".action.LOAD" is recorded as "Audio275844_PlaylistManager LOAD".
            ran.add(intent.getComponent().getShortClassName().substring(1)
                    + (action == null ? "" : " " + action.substring(action.lastIndexOf('.') + 1)));
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // An IntentService gets a new instance that handles the intent on the test thread
                // and is destroyed straight away.
                if (IntentService.class.isAssignableFrom(type))
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                else {
                    service(type);
                    // The start id is the number of services run so far, so each start gets a new,
                    // rising id.
                    services.get(type).withIntent(intent).startCommand(0, ran.size());
                }
            }
            catch (ClassNotFoundException e) {
                // An intent naming a class that does not exist fails the test.
                throw new AssertionError(e);
            }
            // Idling after each service lets its posted work and broadcasts run, which may start
            // further services for the loop to pick up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The titles of the rows the screen shows. */
    public List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only child views the RecyclerView has laid out are read, which can be fewer than the
        // adapter's items.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /** The screen's options menu in its toolbar. */
    public Menu menu(Activity screen) {
        // Idled first so work the screen has posted has run before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Chooses the item of the screen's options menu, or of one of its submenus. */
    public void option(Activity screen, int id) {
        menu(screen).performIdentifierAction(id, 0);
        // Idling afterwards runs whatever the chosen action posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-clicks the screen's row and gives the titles of its context menu, which stays open for choose(). */
    public List<String> contextMenu(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The row must be laid out, or findViewHolderForAdapterPosition returns null and this
        // throws.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        // The context menu appears as the latest AlertDialog, and each entry in its list is a
        // MenuItem.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        return titles;
    }

    /** Chooses the item with that title in the open context menu. */
    public void choose(String title) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) {
                // clickOnItem acts as a tap on that entry; idling then lets the chosen action run.
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no " + title + " in the context menu");
    }

    /** Waits for the AsyncTasks started so far, then lets the main looper take their results. */
    public void finishTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // AsyncTask's serial executor runs tasks one at a time in submission order, so this
        // countdown runs only after every task submitted before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Waits ten seconds at most; a task still running after that fails the test.
        if (!done.await(10, SECONDS))
            throw new AssertionError("tasks still running");
        // Results the tasks posted back to the main looper, such as onPostExecute, are delivered
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How MediaPlayer and MediaMetadataRetriever know the asset at the path. */
    public DataSource asset(String path) throws IOException {
        // Uses the same offset as the constructor's transform, so the returned source matches the
        // one the app sets when it opens that asset.
        try (AssetFileDescriptor file = app.getAssets().openFd(path)) {
            return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
    }

    /** Clicks the screen's view, then runs what it starts. */
    public void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // run() afterwards so services the click started are handled before the test checks the
        // screen.
        run();
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    public static boolean shows(Activity screen, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Runs what the main looper has due within the time. */
    public static void idleFor(long millis) {
        // For example, idleFor(TRACK_MILLIS) lets a playing track reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Presses OK in the dialog on top. */
    public static void ok() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Zero time runs only what the button's click has already made due.
        idleFor(0);
    }

    /** The user's grant, on the system's screen, of the app's right to write the settings. */
    public void writeSettings(int mode) {
        // The mode, such as AppOpsManager.MODE_ALLOWED, is recorded for this app's uid and package
        // only.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** What the track-info dialog of the row shows, as shownTrackInfo(), once its OK closes it. */
    public String trackInfo(Activity screen, int row) throws InterruptedException {
        contextMenu(screen, row);
        choose("Track info");
        // Waits for tasks before reading, so any AsyncTask started by choosing the item has
        // delivered its result to the dialog.
        finishTasks();
        String shown = shownTrackInfo();
        // Read before pressing OK, since OK closes the dialog.
        ok();
        return shown;
    }

    /** What the open track-info dialog shows: its title and each section shown, joined by " | ". */
    public static String shownTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog is still the latest one, so isShowing tells whether track info is
        // actually open.
        if (!dialog.isShowing())
            throw new AssertionError("no track info");
        StringBuilder shown = new StringBuilder(text(dialog.findViewById(R.id.title_text)));
        // Sections are read in this fixed order and hidden ones are left out. A title "Web Tone"
        // with only its description shown reads "Web Tone | From the web.".
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
            if (dialog.findViewById(id).getVisibility() == View.VISIBLE)
                shown.append(" | ").append(text(dialog.findViewById(id)));
        return shown.toString();
    }

    /**
     * Saves a playlist for the screen (such as "Audio275844") to load: "Radio One", a live stream
     * whose status page on this machine (at host) is the page, "Lost Tone", an asset that isn't
     * there, and "Web Tone", a track at host + "/tone.mp3".
     */
    public void saveStreamPlaylist(String screen, String page) throws IOException {
        // Port 0 lets the system pick a free loopback port; host records the port actually given.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only "/7.html" is served, and each request is counted before the page is sent.
        server.createContext("/7.html", exchange -> {
            statusAsked.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            // The length is the UTF-8 byte count, not the character count, so pages with non-ASCII
            // text are sent whole.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // substring(5) drops "Audio", so "Audio275844" gives the path
        // "Audio275844/playlist_759964_417767_275844".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen + "/playlist_759964_417767_" + screen.substring(5), "Radio");
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        // The four arrays line up by position. The live stream and the web track point at this
        // server, and "lost.wav" is of type asset.
        builder.addTracks(new String[] {host + "/;stream.mp3", "lost.wav", host + "/tone.mp3"}, new String[] {"Radio One", "Lost Tone", "Web Tone"},
                new String[] {"Live all day.", "Gone.", "From the web."}, new String[] {"live_stream", "asset", "url"});
        // Written as "<screen>_playlist.json", the name a manager's LOAD is given as FILENAME.
        new Playlist.PlaylistFile(builder.build()).save(app, screen + "_playlist.json");
    }

    public void stopServer() {
        // The server is null when saveStreamPlaylist was never called, so tests without a server
        // can call this too.
        if (server != null)
            server.stop(0);
    }
}
