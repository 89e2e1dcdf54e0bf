package com.norsaro.ebookhigh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Starts the app with Robolectric as the phone: mvn -q test -Dtest=AppLauncher [-Dobb=DIR].
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // Sends the app's android.util.Log output to the console, where this run is watched.
        ShadowLog.stream = System.out;

        // Play's part: every .obb of the book in place before the application starts
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.norsaro.ebookhigh");
        obbDir.mkdirs();
        // The -Dobb folder, stubs/obb by default and relative to the working directory, must
        // exist: listFiles gives null otherwise and the loop throws.
        for (File obb : new File(System.getProperty("obb", "stubs/obb")).listFiles((dir, name) -> name.endsWith(".obb"))) {
            Files.copy(obb.toPath(), new File(obbDir, obb.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("OBB: " + obb);
        }

        // the launcher's part: the application, then the activity of its launcher intent
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // A null launcher, when the manifest declares no launcher activity, fails here.
        Class<? extends Activity> activityClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        // the user's part: allow the storage that the app asks for
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Null when the app asked for nothing, so the activity goes on without a grant.
        if (request != null) {
            shadowOf(application).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        // let the unzip tasks finish in the background and hand their results to the main thread
        WebView webView = activity.findViewById(R.id.webView);
        // Up to 600 rounds of 100 ms, about 60 s, stopping at the first loaded URL; idle runs what
        // the tasks posted to the main thread.
        for (int i = 0; i < 600 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());
    }
}
