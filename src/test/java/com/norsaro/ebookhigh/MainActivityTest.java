package com.norsaro.ebookhigh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest {
    File obbDir;

    /** Play's part: the main and the patch .obb in place before ApplicationClass.onCreate opens them. */
    @Before
    public void placeObbs() throws IOException {
        obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.norsaro.ebookhigh");
        obbDir.mkdirs();
        write(new File(obbDir, "main.1.com.norsaro.ebookhigh.obb"), zip(
                "www.zip", zip("www/main.html", "main", "www/page.html", "old", "www/pds/book.pdf", "%PDF-book"),
                "mp3/track1.mp3", "track1", "mp3/track2.mp3", "track2", "mp3/track3.mp3", "track3", "mp3/all.mp3", "all..."));
        write(new File(obbDir, "patch.1.com.norsaro.ebookhigh.obb"), zip(
                "patch.zip", zip("patch/patchlog1.txt", "[{\"input\": \"/page.html\", \"output\": \"/page.html\"}]", "patch/page.html", "new")));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void firstStartUnzipsBothObbsAppliesThePatchAndShowsMainPage() throws IOException {
        MainActivity activity = start();

        assertEquals("main", read("www/main.html"));
        assertEquals("new", read("www/page.html"));
        assertEquals("file:///" + obbDir + "/www/main.html", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    String read(String path) throws IOException {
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
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry((String) entries[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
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
