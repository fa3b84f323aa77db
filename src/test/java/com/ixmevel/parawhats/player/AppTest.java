/*
 * Robolectric tests that send push messages to GcmMessageHandler as RECEIVE intents and then check
 * notification 99, toasts, started activities, saved preferences and the list screen. The
 * "revisit" preference, set by the helper visited() or by opening ActivityHome, chooses the field
 * set: before it, the "for2", "title2", "body2" and "img2" fields are used and taps lead to
 * ActivityHome, and after it the first set is used and taps lead to HomeActivity. Each test gets
 * fresh app state, so preferences, notifications and started activities do not carry over between
 * tests.
 */
package com.ixmevel.parawhats.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListAdapter;

import com.ixmevel.parawhats.activities.ActivityHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every helper reads from this one application, including its preferences, notification
     * manager and queue of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fields alternate key and value, so message("for", "open", "title", "First") adds the extras
     * for=open and title=First. An odd count throws at fields[i + 1]. GcmListenerService removes
     * "from" before the handler sees the extras.
     */
    private static Intent message(String... fields) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/all");
        for (int i = 0; i < fields.length; i += 2) {
            intent.putExtra(fields[i], fields[i + 1]);
        }
        return intent;
    }

    private void push(Intent message) {
        // startCommand(0, 1) passes flags 0 and startId 1 to onStartCommand. Idling the main
        // looper runs any work the service posted there before the test asserts.
        Robolectric.buildService(GcmMessageHandler.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("IxmeVel_prefs", Context.MODE_PRIVATE);
    }

    private void visited() {
        prefs().edit().putInt("revisit", 1).commit();
    }

    private Notification notification() {
        // Every notification the tests expect is posted under id 99, and this returns null when
        // none was posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(99);
    }

    private Intent started() {
        // Each call takes the next started intent off the queue, so a second call returns the next
        // intent, or null when the queue is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the activity that the intent names, as Android would, and returns what it opens. */
    private Intent follow(Intent intent) throws Exception {
        // setup() creates, starts and resumes the named activity. The intent must name a
        // component, and the intent that activity starts in turn is what this method returns.
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        return started();
    }

    private Intent tapped(Notification notification) {
        // The intent saved in the notification's PendingIntent is what a tap would deliver.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private void install(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        // Registers a launcher activity for the package so that a lookup for it resolves. The
        // later tests show that the handler treats this as the app being installed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    private String file(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes());
        // Returns a file: URI, which the handler downloads like any other list URL.
        return file.toURI().toString();
    }

    @Test
    public void openBeforeTheFirstVisitUsesTheSecondSetAndTheHomeScreen() throws Exception {
        // Before the first visit only the second field set is read, and this message has none, so
        // nothing is posted.
        push(message("for", "open", "title", "First"));
        assertNull(notification());

        Intent message = message("for", "ad", "title", "First", "for2", "open", "title2", "Second", "body2", "Body",
                "img2", folder.getRoot().toURI() + "picture.bin");
        // The image is put in place after the message is built but before the push, when the
        // handler loads "img2" as the large icon.
        Files.copy(Paths.get("src/main/res/mipmap/ic_launcher.png"), folder.getRoot().toPath().resolve("picture.bin"));
        // Checks that the manifest routes a RECEIVE intent for this package to GcmMessageHandler.
        assertEquals(GcmMessageHandler.class.getName(),
                app.getPackageManager().resolveService(message.setPackage(app.getPackageName()), 0).serviceInfo.name);

        push(message);

        Notification notification = notification();
        assertEquals("Second", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        assertEquals(ActivityHome.class.getName(), tapped(notification).getComponent().getClassName());
        // Besides the notification, an "open" message also starts ActivityHome straight away.
        assertEquals(ActivityHome.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void openAfterTheVisitUsesTheFirstSetAndTheListScreen() {
        visited();
        push(message("for", "open", "title", "First", "for2", "ad", "title2", "Second"));

        Notification notification = notification();
        assertEquals("First", notification.extras.getString(Notification.EXTRA_TITLE));
        // The first field set has no image, so no large icon is set even though the second set
        // names one.
        assertNull(notification.getLargeIcon());
        assertEquals(HomeActivity.class.getName(), tapped(notification).getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void listIsDownloadedAndKeptAsLastListWhenAsked() throws Exception {
        String lista = file("lista.m3u", "#EXTM3U\n");

        push(message("lista", lista));
        // The list is stored in the "m3u" directory under the last segment of its URL. Without the
        // "last" extra, "last_list" is left unset.
        assertEquals("#EXTM3U\n", new String(Files.readAllBytes(new File(app.getDir("m3u", Context.MODE_PRIVATE), "lista.m3u").toPath())));
        assertNull(prefs().getString("last_list", null));

        // Adding "last" records the URL as "last_list". The message has no "for", so no
        // notification is posted and no activity is started.
        push(message("lista", lista).putExtra("last", "1"));
        assertEquals(lista, prefs().getString("last_list", null));
        assertNull(notification());
        assertNull(started());
    }

    @Test
    public void listThatCannotBeDownloadedIsLoggedAndTheMessageStillRuns() {
        visited();
        push(message("lista", folder.getRoot().toURI() + "missing.m3u", "for", "open", "title", "Hello"));

        // The failed download is logged under the "ErrorX: " tag, and the notification for the
        // rest of the message is still posted.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.tag.equals("ErrorX: ")));
        assertEquals("Hello", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void adShowsAToastAndANotificationThatOpensTheMarket() throws Exception {
        visited();
        push(message("for", "ad", "title", "New app", "link", "com.example.app"));

        assertEquals("New app", ShadowToast.getTextOfLatestToast());
        Notification notification = notification();
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("market://details?id=com.example.app", follow(tapped(notification)).getDataString());
    }

    @Test
    public void updateShowsAToastAndAnOngoingNotification() {
        visited();
        push(message("for", "update", "title", "Update", "link", "com.example.app"));

        assertEquals("Update", ShadowToast.getTextOfLatestToast());
        Notification notification = notification();
        // An update notification sets FLAG_ONGOING_EVENT and passes the package to its tap target
        // as the "link" extra.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("com.example.app", tapped(notification).getStringExtra("link"));
    }

    @Test
    public void silenceOpensTheMarketAtOnce() throws Exception {
        visited();
        push(message("for", "silence", "link", "com.example.app"));

        assertNull(notification());
        // "silence" posts no notification and starts the market-opening activity at once.
        assertEquals("market://details?id=com.example.app", follow(started()).getDataString());
    }

    @Test
    public void urlOpensTheLinkFromTheNotificationAndUrlOpenAtOnce() throws Exception {
        visited();
        push(message("for", "url", "title", "Read", "link", "https://example.com/a"));
        // Tapping a "url" notification leads to an activity that opens the link with ACTION_VIEW,
        // while "url_open" starts that view at once.
        Intent opened = follow(tapped(notification()));
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/a", opened.getDataString());

        push(message("for", "url_open", "link", "https://example.com/b"));
        assertEquals("https://example.com/b", started().getDataString());
    }

    @Test
    public void facebookLinksOpenOnTheWebWithoutTheFacebookApp() {
        visited();
        push(message("for", "facebook", "link", "fb://group/123"));
        assertEquals("https://www.facebook.com/groups/123", tapped(notification()).getStringExtra("url"));

        push(message("for", "facebook", "link", "fb://page/456"));
        assertEquals("https://www.facebook.com/456", tapped(notification()).getStringExtra("url"));

        install("com.facebook.katana");
        push(message("for", "facebook", "link", "fb://group/123"));
        assertEquals("fb://group/123", tapped(notification()).getStringExtra("url"));
    }

    @Test
    public void shareSendsTheLinkToWhatsAppOnlyWhenItIsInstalled() throws Exception {
        visited();
        push(message("for", "share", "link", "https://example.com/s"));
        push(message("for", "share_silent", "link", "https://example.com/s"));
        assertNull(notification());
        // Without WhatsApp installed, neither "share" nor "share_silent" posts a notification or
        // starts an activity.
        assertNull(started());

        install("com.whatsapp");
        push(message("for", "share_silent", "link", "https://example.com/s"));
        assertNull(notification());
        // "share_silent" starts an activity straight away with the link as its "share" extra, and
        // posts no notification.
        assertEquals("https://example.com/s", started().getStringExtra("share"));

        push(message("for", "share", "title", "Share", "link", "https://example.com/s"));
        assertEquals("https://example.com/s", tapped(notification()).getStringExtra("share"));
        // "share" both posts a notification and starts the share activity. Following that activity
        // yields a text/plain ACTION_SEND aimed at com.whatsapp.
        Intent sent = follow(started());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("text/plain", sent.getType());
        assertEquals("https://example.com/s", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unblockAndSilenceUnblockOpenTheScreenOnALockedScreen() {
        // This makes the keyguard report a locked screen. Before the visit, the "unblock" in
        // "for2" starts ActivityHome. After the visit, "silence_unblock" starts HomeActivity and
        // posts no notification.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        push(message("for", "unblock", "for2", "unblock"));
        assertEquals(ActivityHome.class.getName(), started().getComponent().getClassName());

        visited();
        push(message("for", "silence_unblock"));
        assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());
        assertNull(notification());
    }

    @Test
    public void unblockOnAnUnlockedScreenNotifiesAndSilenceUnblockDoesNothing() {
        visited();
        // On an unlocked screen "silence_unblock" does nothing at all, while "unblock" shows a
        // toast and posts a notification that opens HomeActivity.
        push(message("for", "silence_unblock", "title", "Hi"));
        assertNull(notification());
        assertNull(started());

        push(message("for", "unblock", "title", "Hi"));
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), tapped(notification()).getComponent().getClassName());
        assertNull(started());
    }

    @Test
    public void startRecordsTheVisitAndListsTheLastListByTitle() throws Exception {
        // The playlist holds an #EXTINF title with a comma inside an attribute, a blank line, and
        // a URL with no title. It should give two rows: "News 24", and the bare URL as its own
        // title.
        String lista = file("news.m3u", "#EXTM3U\n#EXTINF:-1 tvg-name=\"News, 24h\",News 24\nhttp://127.0.0.1/news.m3u8\n\n"
                + "http://127.0.0.1/plain.ts\n");
        push(message("lista", lista).putExtra("last", "1"));

        // The launcher intent opens ActivityHome, which sets "revisit" to 1 and starts
        // HomeActivity. The intent that HomeActivity receives is then used to build the list
        // screen.
        Intent home = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(1, prefs().getInt("revisit", 0));

        HomeActivity list = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        ListAdapter entries = list.getListAdapter();
        assertEquals(2, entries.getCount());
        assertEquals("News 24", entries.getItem(0));
        assertEquals("http://127.0.0.1/plain.ts", entries.getItem(1));

        // Clicking row 0 opens the first stream's URL with ACTION_VIEW, which shows that titles
        // and streams stay aligned.
        list.getListView().performItemClick(null, 0, 0);
        Intent opened = started();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/news.m3u8", opened.getDataString());
    }

    @Test
    public void listScreenIsEmptyWithoutASavedList() {
        assertEquals(0, Robolectric.setupActivity(HomeActivity.class).getListAdapter().getCount());

        prefs().edit().putString("last_list", "http://127.0.0.1/gone.m3u").commit();
        // The saved URL has no file in the "m3u" directory, so reading it fails and the list stays
        // empty.
        assertEquals(0, Robolectric.setupActivity(HomeActivity.class).getListAdapter().getCount());
    }
}
