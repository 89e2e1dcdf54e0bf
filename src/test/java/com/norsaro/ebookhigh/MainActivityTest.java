/*
 * Runs MainActivity under Robolectric against expansion files built in memory. placeObbs writes a
 * main and a patch .obb into the package's obb folder before each test. start grants storage,
 * builds the activity and drains the main looper so the unzip work and its results land before any
 * assertion. Tests then act as the page by calling bridge methods through js, and check the files
 * unzipped beside the .obbs, the WebView's last loaded URL, the player's shadow state and the
 * latest dialog. AsyncTasks run inline and every track lasts TRACK_MILLIS, so finishTrack can end
 * a track just by advancing the looper clock.
 */
package com.norsaro.ebookhigh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest {
    /**
     * Length that every shadow MediaPlayer reports; finishTrack advances the clock by exactly this
     * much, so each call ends one track.
     */
    static final int TRACK_MILLIS = 1000;

    /**
     * Holds the .obb files, and also the www/ folder that read and pageUrl expect the app to unzip
     * here.
     */
    File obbDir;
    /**
     * Set again by each start call, so controller.pause().stop() reaches only the most recently
     * built activity.
     */
    ActivityController<MainActivity> controller;

    /** Play's part: the main and the patch .obb in place before ApplicationClass.onCreate opens them. */
    @Before
    public void placeObbs() throws IOException {
        obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.norsaro.ebookhigh");
        obbDir.mkdirs();
        write(new File(obbDir, "main.1.com.norsaro.ebookhigh.obb"), zip(
                "www.zip", zip("www/main.html", "main", "www/page.html", "old", "www/pds/book.pdf", "%PDF-book"),
                "mp3/track1.mp3", "track1", "mp3/track2.mp3", "track2", "mp3/track3.mp3", "track3", "mp3/all.mp3", "all..."));
        // The patchlog maps /page.html onto /page.html, so after unzipping, the first test expects
        // page.html to read "new" instead of "old".
        write(new File(obbDir, "patch.1.com.norsaro.ebookhigh.obb"), zip(
                "patch.zip", zip("patch/patchlog1.txt", "[{\"input\": \"/page.html\", \"output\": \"/page.html\"}]", "patch/page.html", "new")));
        // Runs AsyncTasks on the calling thread, so the unzip work finishes inside setup and idle
        // instead of on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the device's decoder: every track lasts TRACK_MILLIS, and a player's source reads as the first bytes it plays
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Turns the descriptor and offset handed to setDataSource into the first six bytes at that
        // offset, so a player's source equals a DataSource of the entry's text. For example,
        // track1.mp3 is stored as "track1", exactly six bytes, so its source reads "track1";
        // "all..." is six bytes too. This only works because zip stores entries uncompressed;
        // deflated bytes at that offset would not spell the text.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer start = ByteBuffer.allocate(6);
            try {
                // A positional channel read, so the bytes come from the given offset rather than
                // from the descriptor's current position.
                new FileInputStream(fd).getChannel().read(start, offset);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return new String(start.array(), StandardCharsets.UTF_8);
        });
    }

    @Test
    @Config(shadows = WebContentsDebugging.class)
    public void firstStartUnzipsBothObbsAppliesThePatchAndShowsMainPage() throws IOException {
        // Starts true, so the final assertion passes only if setup itself turns debugging off.
        WebContentsDebugging.enabled = true;
        MainActivity activity = start();

        assertEquals("main", read("www/main.html"));
        assertEquals("new", read("www/page.html"));
        assertEquals(pageUrl("main.html"), lastUrl(activity));
        assertFalse(WebContentsDebugging.enabled); // a release build keeps the page and its bridge from a desktop's debugger
    }

    @Test
    public void mainObbAloneShowsTheBookUnpatched() throws IOException {
        // Only the main .obb remains, so page.html must keep the main archive's "old" text.
        new File(obbDir, "patch.1.com.norsaro.ebookhigh.obb").delete();
        MainActivity activity = start();

        assertEquals("old", read("www/page.html"));
        assertEquals(pageUrl("main.html"), lastUrl(activity));
    }

    @Test
    public void noExpansionFolderYetStartsAndUnzipsNothing() {
        // The folder itself is removed. A start without any .obb must neither finish the activity
        // nor create www/.
        for (File obb : obbDir.listFiles()) {
            obb.delete();
        }
        obbDir.delete();
        MainActivity activity = start();

        assertFalse(activity.isFinishing());
        assertFalse(new File(obbDir, "www").exists());
    }

    @Test
    public void laterStartUnzipsNothingAndOpensTheSavedPage() throws Exception {
        // The first start saves page.html as the current page. Overwriting the unzipped file then
        // shows that a second start leaves it alone: a new unzip would restore "new".
        js(start(), "commandJS", "page.html");
        write(new File(obbDir, "www/page.html"), "kept".getBytes(StandardCharsets.UTF_8));

        MainActivity activity = start();

        assertEquals("kept", read("www/page.html"));
        assertEquals(pageUrl("page.html"), lastUrl(activity));
    }

    @Test
    public void storagePermissionRefusedFinishesAndAllowedUnzips() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Built without start, so no permission is granted. The test answers the request directly
        // with request code 0, and one denial must finish the activity.
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        refused.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        assertFalse(new File(obbDir, "www").exists());

        MainActivity allowed = Robolectric.buildActivity(MainActivity.class).setup().get();
        allowed.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Drains the main looper because the unzip results and the page load are posted there.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(allowed.isFinishing());
        assertEquals(pageUrl("main.html"), lastUrl(allowed));
    }

    @Test
    public void commandJsSavesThePageAndTellsThePhone() throws Exception {
        MainActivity activity = start();
        js(activity, "commandJS", "page.html");

        assertEquals("page.html", activity.getSharedPreferences("info", Context.MODE_PRIVATE).getString("page", ""));
        // After saving, the bridge tells the page the device type with a javascript: URL. The
        // sw600dp qualifier in the next test changes the answer to tablet.
        assertEquals("javascript:App.isDeviceType('phone')", lastUrl(activity));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void commandJsTellsTheTablet() throws Exception {
        MainActivity activity = start();
        js(activity, "commandJS", "page.html");

        assertEquals("javascript:App.isDeviceType('tablet')", lastUrl(activity));
    }

    @Test
    public void numberedTracksPlayInTurnAndATapRestartsThemWithOnePlayer() throws Exception {
        MainActivity activity = start();
        // A numbered track with a count of 3: the test expects track1, track2 and track3 to play
        // in turn, one per finished track, with isNormalPlay true through the sequence.
        js(activity, "startRewardVideoAndroidFunction", "track1.mp3", "3");
        assertPlaying(activity, "track1");
        finishTrack();
        assertPlaying(activity, "track2");
        finishTrack();
        assertPlaying(activity, "track3");
        assertTrue(activity.isNormalPlay);

        // Keeps the player that is playing track3. A repeat call must stop it and restart from
        // track1; after three more finished tracks the sequence is over, so isNormalPlay is false
        // and nothing plays.
        MediaPlayer during3 = activity.mediaPlayer;
        js(activity, "startRewardVideoAndroidFunction", "track1.mp3", "3");
        assertFalse(during3.isPlaying());
        assertPlaying(activity, "track1");
        finishTrack();
        finishTrack();
        assertTrue(activity.isNormalPlay);
        finishTrack();
        assertFalse(activity.isNormalPlay);
        assertFalse(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void allTrackPausesResumesAndTellsThePageWhenItEnds() throws Exception {
        MainActivity activity = start();
        js(activity, "startRewardVideoAndroidFunction", "all.mp3", "1");
        assertPlaying(activity, "all...");

        // A second call while all.mp3 plays pauses it and sends App.setMessage() to the page; a
        // third call resumes it.
        js(activity, "startRewardVideoAndroidFunction", "all.mp3", "1");
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals("javascript:App.setMessage()", lastUrl(activity));

        js(activity, "startRewardVideoAndroidFunction", "all.mp3", "1");
        assertPlaying(activity, "all...");
        // Loading about:blank first means the next setMessage assertion can only pass if the
        // track's end loaded it.
        webView(activity).loadUrl("about:blank");
        finishTrack();
        assertFalse(activity.isAllPlay);
        assertEquals("javascript:App.setMessage()", lastUrl(activity));
    }

    @Test
    public void leavingThePageOrTheAppReleasesThePlayer() throws Exception {
        MainActivity activity = start();
        js(activity, "startRewardVideoAndroidFunction", "track1.mp3", "2");
        js(activity, "movePageAndroidFunction");
        // END is the shadow state after release(), so leaving the page must release the player,
        // not merely stop it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mediaPlayer).getState());
        assertFalse(activity.isNormalPlay);

        js(activity, "startRewardVideoAndroidFunction", "all.mp3", "1");
        // Pausing and stopping the activity must release the all.mp3 player and tell the page,
        // just as the track's end does.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mediaPlayer).getState());
        assertFalse(activity.isAllPlay);
        assertEquals("javascript:App.setMessage()", lastUrl(activity));
    }

    @Test
    public void pdfOpensInAViewerThroughTheFileProvider() throws Exception {
        MainActivity activity = start();
        js(activity, "startRewardVideoAndroidFunction", "book.pdf", "1");

        // The viewer must receive a content URI whose authority is the package name; reading it
        // through the content resolver proves the provider serves the unzipped pdf.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("content", viewer.getData().getScheme());
        assertEquals("com.norsaro.ebookhigh", viewer.getData().getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(viewer.getData())) {
            assertEquals("%PDF-book", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void exitAsksAndYesFinishesAndForgetsThePage() throws Exception {
        MainActivity activity = start();
        js(activity, "commandJS", "page.html");

        // The page's back call and onBackPressed both show this dialog. Its positive button is
        // labelled "아니요" and keeps the app open; its negative button, "예", finishes it.
        js(activity, "backPressedAndroidFunction");
        AlertDialog dialog = latestDialog("정말 종료 하시겠습니까?");
        assertEquals("아니요", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        dialog = latestDialog("정말 종료 하시겠습니까?");
        assertEquals("예", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The default is null, so this passes only if the saved page is stored as an empty string,
        // not removed.
        assertEquals("", activity.getSharedPreferences("info", Context.MODE_PRIVATE).getString("page", null));
    }

    @Test
    public void pageAlertShowsTheMessageAndConfirms() {
        MainActivity activity = start();
        boolean[] confirmed = {false};
        // The receiver records the page's answer; clicking the dialog's positive button must
        // confirm it, making getResult true.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());

        assertTrue(shadowOf(webView(activity)).getWebChromeClient().onJsAlert(webView(activity), "file:///x", "hello", result));
        AlertDialog dialog = latestDialog("hello");
        assertEquals("확인", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void fileLinksStayInTheWebViewAndWebLinksOpenOutside() {
        MainActivity activity = start();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();

        // Both kinds of link return true: a file URL is loaded in the same WebView and starts no
        // activity, while a web URL goes out as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), pageUrl("page.html")));
        assertEquals(pageUrl("page.html"), lastUrl(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "https://example.com/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/", browser.getDataString());
    }

    @Test
    public void emptyPatchlogCopiesNothingAndOtherFilesStartNothing() throws Exception {
        // An empty patchlog lists nothing to copy, so page.html keeps its "old" text.
        write(new File(obbDir, "patch.1.com.norsaro.ebookhigh.obb"), zip("patch.zip", zip("patch/patchlog1.txt", "")));
        MainActivity activity = start();
        assertEquals("old", read("www/page.html"));
        assertEquals(pageUrl("main.html"), lastUrl(activity));

        // A file that is neither an mp3 nor a pdf must start no viewer and create no player.
        js(activity, "startRewardVideoAndroidFunction", "notes.txt", "1");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.mediaPlayer);
    }

    /** Keeps the switch that ShadowWebView drops. */
    @Implements(WebView.class)
    public static class WebContentsDebugging extends ShadowWebView {
        /**
         * The last value passed to setWebContentsDebuggingEnabled. It is static, so a test that
         * checks it sets it before start.
         */
        static boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            WebContentsDebugging.enabled = enabled;
        }
    }

    MainActivity start() {
        // Granting both storage permissions first lets setup go straight to unzipping instead of
        // waiting for a permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup runs create, start and resume; idle then delivers whatever the unzip work posted,
        // including the first page load.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** What the page's JavaScript does: a call on the bridge "Android". */
    static void js(MainActivity activity, String method, String... args) throws Exception {
        // The object the activity registered on the WebView under the name "Android", the one the
        // page's script calls.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("Android");
        // Matches by name only and passes every argument as a String. A method the bridge does not
        // declare is skipped without error, so a mistyped name calls nothing.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, (Object[]) args);
            }
        }
        // Runs whatever the bridge posted to the main thread, so the assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertPlaying(MainActivity activity, String track) {
        assertTrue(activity.mediaPlayer.isPlaying());
        // Works with the descriptor transform: the expected source is the six-byte text that
        // begins the entry being played.
        assertEquals(DataSource.toDataSource(track), shadowOf(activity.mediaPlayer).getDataSource());
    }

    static void finishTrack() {
        // Moves the paused looper's clock by one track length and runs every task now due,
        // including the player's completion callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS));
    }

    static AlertDialog latestDialog(String message) {
        // Fails with a ClassCastException if the latest dialog is not a support-library
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** The file:// URL that MainActivity gives a page of the unzipped www/. */
    String pageUrl(String page) {
        // obbDir is the absolute path the app also uses, so this string matches the URL only while
        // the app unzips into obbDir.
        return "file:///" + obbDir + "/www/" + page;
    }

    static String lastUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    String read(String path) throws IOException {
        // Paths are relative to obbDir, where the app unzips the .obbs.
        return new String(Files.readAllBytes(new File(obbDir, path).toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** A zip of name, content pairs (content a String or byte[]), every entry stored as it is, as the .obb's mp3s must be. */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Entries come in name and content pairs; an odd count runs past the end of the array.
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry((String) entries[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                // A STORED entry needs its size and CRC set before putNextEntry, or
                // ZipOutputStream throws a ZipException; storing keeps every entry's bytes
                // readable as they are at their offset in the file.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
            }
        }
        return bytes.toByteArray();
    }
}
