package com.norsaro.ebookhigh;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Private preferences file whose key page holds the last page URL reported by the page script.
     * It is cleared when the user confirms exit, so the next start opens main.html.
     */
    SharedPreferences prefs;
    /**
     * Immersive system UI flags built in onCreate and reapplied on focus changes and to alert
     * dialogs, because the system can drop them.
     */
    int uiOptions;

    ProgressDialog progressMain, progressPatch;

    MediaPlayer mediaPlayer;
    /**
     * Entry names inside the main expansion archive. playListPos is the index of the next entry
     * mediaPlay will load, so after a start it equals the number of tracks started.
     */
    ArrayList<String> playList;
    int playListPos;

    UnzipMainAsyncTask mainUnzip;
    UnzipPatchAsyncTask patchUnzip;

    /**
     * isNormalPlay is true while a numbered track sequence runs, and isAllPlay while a single
     * "all" track runs. The bridge clears one flag before setting the other.
     */
    Boolean isNormalPlay = false;
    Boolean isAllPlay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //풀스크린
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences("info", MODE_PRIVATE);
        Log.d("test", "onCreate");

        // 하단 NavigationBar 숨기기
        uiOptions ^= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // uiOptions starts at 0 and the flags are distinct bits, so each XOR here simply turns its
        // flag on.
        uiOptions ^= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        webView = findViewById(R.id.webView);
        // Together with LOAD_NO_CACHE in setWebView, this makes pages load from the files on disk
        // rather than from a cache kept by an earlier session.
        webView.clearCache(true);
        webView.clearHistory();

        // Runtime permissions exist from API 23. Earlier versions grant them at install, so the
        // chain starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Request code 0 is matched in onRequestPermissionsResult. Until the user answers,
                // nothing is extracted or loaded.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            } else {
                setMainFile();
            }
        } else {
            setMainFile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode == 0) {
            // Results follow the requested order, read then write. Both must be granted or the
            // activity closes.
            if (results[0] == PackageManager.PERMISSION_GRANTED && results[1] == PackageManager.PERMISSION_GRANTED) {
                setMainFile();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can show the bars again after dialogs or focus loss, so the flags are set
        // again each time focus changes.
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * Loads the playList entry at playListPos from the main archive as an asset descriptor (offset
     * and length inside the obb) and prepares and starts it synchronously. It then advances
     * playListPos so onCompletion can tell which track just ended. mediaPlayer must be new or
     * reset, because setDataSource is rejected in other states. An IOException is only logged and
     * leaves playListPos unchanged.
     */
    public void mediaPlay() {
        try {
            AssetFileDescriptor afd = ApplicationClass.obbMainFile.getAssetFileDescriptor(playList.get(playListPos));

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // setDataSource has already taken its own reference to the descriptor, so it can be
            // closed before prepare.
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();

            playListPos++;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bridge methods run on a WebView background thread, while loadUrl must run on the UI thread,
     * hence the post. The page's App.setMessage is told that whole-track playback stopped.
     */
    public void mediaEnded() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl("javascript:App.setMessage()");
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the screen_type string resource to the page's App.isDeviceType. The value is placed
     * inside single quotes in the script, so it must not contain one.
     */
    public void isDeviceType() {
        final String type = getResources().getString(R.string.screen_type);
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d("test", type);
                try {
                    webView.loadUrl("javascript:App.isDeviceType('" + type + "')");
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The www folder is the marker for a finished extraction: the zip is unpacked into the
     * package's obb folder, so it must hold a top-level www folder or extraction repeats on every
     * launch. With no main archive, the chain still continues to the patch step.
     */
    public void setMainFile() {
        Log.d("test", "setMainFile");
        File check = new File(ApplicationClass.root.toString() + "/" + "Android/obb/" + ApplicationClass.packageName + "/" + "www");

        if (!check.exists() && ApplicationClass.obbMainFile != null) {
            mainUnzip = new UnzipMainAsyncTask(new UnzipCallback() {
                @Override
                public void onSuccess(Object result) {
                    Log.d("test", "setMainFile success");

                    // The callback runs from onPostExecute on the UI thread. It fires even when
                    // extraction failed, because the task only logs errors.
                    setPatchFile();
                }
            });

            mainUnzip.execute();
        } else {
            setPatchFile();
        }
    }

    public void setPatchFile() {
        // The log name carries the versionCode: with versionCode 7 the file is
        // patch/patchlog7.txt. Each new versionCode therefore applies its patch once, and the file
        // must come out of patch.zip for the patch to count as done.
        final File patchFile = new File(ApplicationClass.root.toString() + "/" + "Android/obb/" + ApplicationClass.packageName + "/" + "patch/patchlog" + ApplicationClass.packageVersion + ".txt");

        if (!patchFile.exists() && ApplicationClass.obbPatchFile != null) {
            patchUnzip = new UnzipPatchAsyncTask(new UnzipCallback() {
                @Override
                public void onSuccess(Object result) {

                    // The log is joined into one string without line breaks, which JSON parsing
                    // does not need. It must be a JSON array of objects with input and output
                    // paths.
                    String str_buf = "";

                    try {
                        BufferedReader reader = new BufferedReader(new FileReader(patchFile));

                        while (true) {
                            String temp = reader.readLine();

                            if (temp != null) {
                                str_buf += temp;
                            } else {
                                break;
                            }
                        }
                        reader.close();

                        if (!str_buf.equals("")) {
                            JSONArray json = new JSONArray(str_buf);

                            for (int i = 0; i < json.length(); i++) {
                                JSONObject data = json.getJSONObject(i);

                                String inPath = data.getString("input").trim();
                                String outPath = data.getString("output").trim();

                                // Paths are appended without a separator, so each must start with
                                // a slash. For example, input "/a.html" reads patch/a.html and
                                // output "/a.html" overwrites www/a.html. The target folder must
                                // already exist, because FileOutputStream does not create parent
                                // directories.
                                FileInputStream inputStream = new FileInputStream(ApplicationClass.root.toString() + "/" + "Android/obb/" + ApplicationClass.packageName + "/" + "patch" + inPath);
                                FileOutputStream outputStream = new FileOutputStream(ApplicationClass.root.toString() + "/" + "Android/obb/" + ApplicationClass.packageName + "/" + "www" + outPath);

                                FileChannel inChannel = inputStream.getChannel();
                                FileChannel outChannel = outputStream.getChannel();

                                inChannel.transferTo(0, inChannel.size(), outChannel);
                                inputStream.close();
                                outputStream.close();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setWebView();
                }
            });
            patchUnzip.execute();
        } else {
            setWebView();
        }
    }

    /**
     * Works depth first: files are deleted, subfolders are emptied by recursion, then the folder
     * itself is deleted, because File.delete removes only empty directories. path must name an
     * existing directory, since listFiles returns null otherwise.
     */
    public void removeDir(String path) {
        File file = new File(path);
        File[] childFileList = file.listFiles();

        for (File childFile : childFileList) {
            if (childFile.isDirectory()) {
                removeDir(childFile.getAbsolutePath());
            } else {
                childFile.delete();
            }
        }
        file.delete();
    }

    /**
     * Must run after extraction, because it loads from the www folder on external storage. The
     * saved page is a path relative to www, and an empty value means first start or a confirmed
     * exit.
     */
    public void setWebView() {
        String url;
        String page = prefs.getString("page", "");

        if (page.equals("")) {
            url = "main.html";
        } else {
            url = page;
        }

        //webView
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Registered before loadUrl so that scripts on the first page already see the Android
        // object.
        webView.addJavascriptInterface(new JavaBridge(), "Android");

        // Remote debugging of the page is enabled only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.loadUrl("file:///" + ApplicationClass.root.toString() + "/" + "Android/obb/" + ApplicationClass.packageName + "/" + "www" + "/" + url);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                b.setMessage(message);
                b.setCancelable(false);
                b.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });

                AlertDialog dialog = b.create();

                // Applies the immersive flags to the dialog too, so the system bars stay hidden
                // while it shows.
                dialog.getWindow().getDecorView().setSystemUiVisibility(uiOptions);

                if (!dialog.isShowing()) {
                    dialog.show();
                } else {
                    dialog.dismiss();
                }

                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    view.loadUrl(url);
                } else {
                    try {
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
    }

    public class UnzipMainAsyncTask extends AsyncTask<Void, Void, String> {
        private UnzipCallback<String> mCallBack;
        public String result;

        public UnzipMainAsyncTask(UnzipCallback mCallBack) {
            this.mCallBack = mCallBack;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                InputStream inputStream = ApplicationClass.obbMainFile.getInputStream("www.zip");

                //obb에 있는 www.zip을 외부저장소인 obb폴더로 복사
                File zipFile = new File(ApplicationClass.root.toString() + "/" + "Android/obb/" + ApplicationClass.packageName + "/" + "www" + ".zip");
                OutputStream outputStream = new FileOutputStream(zipFile);

                byte[] buffer = new byte[1024];

                int length;
                // read returns -1 at the end of the stream, which ends the loop. Copying goes in 1
                // KB chunks.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.close();
                inputStream.close();

                String destinationPathUri = ApplicationClass.root.toString() + "/" + "Android/obb/" + ApplicationClass.packageName;
                ZipFile zip = new ZipFile(zipFile);
                zip.extractAll(destinationPathUri);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ZipException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressMain = new ProgressDialog(MainActivity.this);
            progressMain.setMessage("압축해제 중입니다. 화면이 꺼지지 않게 해주세요.");
            progressMain.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressMain.setCancelable(false);
            progressMain.show();
        }

        @Override
        protected void onPostExecute(String result) {
            if (mCallBack != null) {
                mCallBack.onSuccess(result);
            }
            if (progressMain.isShowing()) {
                progressMain.dismiss();
            }
        }
    }

    /**
     * Clears any earlier patch.zip and patch folder, including older patchlog files, so extraction
     * starts clean. It then copies and extracts patch.zip the same way as the main task. The zip
     * must hold a top-level patch folder, because setPatchFile reads patch/patchlogN.txt and
     * patch/... inputs from there.
     */
    public class UnzipPatchAsyncTask extends AsyncTask<Void, Void, String> {
        private UnzipCallback<String> mCallBack;
        public String result;

        public UnzipPatchAsyncTask(UnzipCallback mCallBack) {
            this.mCallBack = mCallBack;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                File file = new File(ApplicationClass.root.toString() + "/" + "Android/obb/" + ApplicationClass.packageName + "/" + "patch.zip");

                if (file.exists()) {
                    file.delete();
                }

                File folder = new File(ApplicationClass.root.toString() + "/" + "Android/obb/" + ApplicationClass.packageName + "/" + "patch");

                if (folder.exists()) {
                    removeDir(ApplicationClass.root.toString() + "/" + "Android/obb/" + ApplicationClass.packageName + "/" + "patch");
                }

                InputStream inputStream = ApplicationClass.obbPatchFile.getInputStream("patch.zip");

                //obb에 있는 patch.zip을 외부저장소인 obb폴더로 복사
                File zipFile = new File(ApplicationClass.root.toString() + "/" + "Android/obb/" + ApplicationClass.packageName + "/" + "patch" + ".zip");
                OutputStream outputStream = new FileOutputStream(zipFile);

                byte[] buffer = new byte[1024];

                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.close();
                inputStream.close();

                String destinationPathUri = ApplicationClass.root.toString() + "/" + "Android/obb/" + ApplicationClass.packageName;
                ZipFile zip = new ZipFile(zipFile);
                zip.extractAll(destinationPathUri);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (ZipException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressPatch = new ProgressDialog(MainActivity.this);
            progressPatch.setMessage("업데이트 중입니다. 화면이 꺼지지 않게 해주세요.");
            progressPatch.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressPatch.setCancelable(false);
            progressPatch.show();
        }

        @Override
        protected void onPostExecute(String result) {
            if (mCallBack != null) {
                mCallBack.onSuccess(result);
            }
            if (progressPatch.isShowing()) {
                progressPatch.dismiss();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mediaPlayer != null) {
            mediaPlayer.release();

            if (isAllPlay) {
                isAllPlay = false;
                mediaEnded();
            }

            if (isNormalPlay) {
                isNormalPlay = false;
            }
        }

        Log.d("onStop", "onStop");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("onStart", "onStart");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("onPause", "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getResources().getString(R.string.screen_type);
        Log.d("test", "onDestroy");
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage("정말 종료 하시겠습니까?");
        b.setCancelable(false);
        b.setPositiveButton("아니요", null);
        b.setNegativeButton("예", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("page", "");
                editor.apply();
            }
        });

        AlertDialog dialog = b.create();

        if (!dialog.isShowing()) {
            dialog.show();
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Methods marked JavascriptInterface are callable from page scripts as window.Android and run
     * on a WebView background thread. The same object is the completion listener of each player it
     * creates, which chains numbered tracks.
     */
    private class JavaBridge implements MediaPlayer.OnCompletionListener {
        /**
         * Number of tracks requested by the last call. onCompletion compares it with playListPos.
         */
        int fileCount;

        @JavascriptInterface
        public void backPressedAndroidFunction() {
            onBackPressed();
        }

        @JavascriptInterface
        public void movePageAndroidFunction() {
            if (mediaPlayer != null) {
                mediaPlayer.release();

                if (isAllPlay) {
                    isAllPlay = false;
                }

                if (isNormalPlay) {
                    isNormalPlay = false;
                }
            }
        }

        @JavascriptInterface
        public void commandJS(final String url) {
            isDeviceType();

            Log.d("test", url);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("page", url);
            editor.apply();
        }

        @JavascriptInterface
        public void startRewardVideoAndroidFunction(final String file, final String num) {
            // num must be a decimal integer. This parse runs outside the try, so a bad value ends
            // the call before anything plays.
            fileCount = Integer.valueOf(num);

            Log.d("FileName FileCount", file + ":" + num);

            if (file.contains(".mp3")) {
                try {
                    if (file.contains("all")) {
                        if (!isAllPlay) {
                            playList = new ArrayList<String>();

                            playList.add("mp3/" + file);
                            playListPos = 0;

                            if (isNormalPlay) {
                                if (mediaPlayer.isPlaying() || mediaPlayer != null) {
                                    mediaPlayer.release();
                                }
                                isNormalPlay = false;
                            }

                            // Each request gets a new player with this object as listener. The
                            // mode flag is set before mediaPlay starts the first track.
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setOnCompletionListener(this);
                            isAllPlay = true;

                            mediaPlay();
                        } else {
                            // Pausing notifies the page through mediaEnded, while resuming does
                            // not.
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                                mediaEnded();
                            } else {
                                mediaPlayer.start();
                            }
                        }
                    } else {
                        if (!isNormalPlay) {
                            playList = new ArrayList<String>();

                            String temp = "mp3/" + file;
                            playList.add(temp);
                            playListPos = 0;

                            // Derives the names from the first one. For file "a1.mp3" with num
                            // "3": i=1 gives mp3/a2.mp3, and i=2 gives mp3/a3.mp3. The first name
                            // must end in "1.mp3", otherwise nothing is replaced and the same name
                            // repeats.
                            for (int i = 1; i < fileCount; i++) {
                                temp = temp.replace(String.valueOf(i) + ".mp3", String.valueOf(i + 1) + ".mp3");
                                playList.add(temp);
                            }

                            // Switching from whole-track to numbered mode releases the old player
                            // and tells the page the whole track ended.
                            if (isAllPlay) {
                                if (mediaPlayer.isPlaying() || mediaPlayer != null) {
                                    mediaPlayer.release();
                                    mediaEnded();
                                }
                                isAllPlay = false;
                            }

                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setOnCompletionListener(this);
                            isNormalPlay = true;

                            mediaPlay();
                        } else {
                            // A second numbered request resets the player and restarts through
                            // recursion. With isNormalPlay now false, the recursive call rebuilds
                            // the list and creates a fresh player.
                            mediaPlayer.reset();
                            playListPos = 0;
                            isNormalPlay = false;

                            startRewardVideoAndroidFunction(file, num);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (file.contains(".pdf")) {
                try {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    File pdfFile = new File(ApplicationClass.root.toString() + "/" + "Android/obb/" + ApplicationClass.packageName + "/" + "www" + "/" + "pds/" + file);

                    Uri path;

                    // From API 24, passing file URIs to other apps is rejected. A FileProvider
                    // content URI with a read grant is used instead, and its authority, the
                    // package name, must match a provider declared in the manifest.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        path = FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName(), pdfFile);
                        it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        path = Uri.fromFile(pdfFile);
                    }

                    it.setDataAndType(path, "application/pdf");
                    startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                if (fileCount == 1) {
                    if (isAllPlay) {
                        isAllPlay = false;
                        mediaEnded();
                    }

                    if (isNormalPlay) {
                        isNormalPlay = false;
                    }
                }

                if (fileCount == 2) {
                    if (playListPos == 1) {
                        mp.reset();
                        mediaPlay();
                    } else if (playListPos == 2) {
                        if (isNormalPlay) {
                            isNormalPlay = false;
                        }
                    }
                }

                if (fileCount == 3) {
                    if (playListPos == 1 || playListPos == 2) {
                        mp.reset();
                        mediaPlay();
                    } else if (playListPos == 3) {
                        if (isNormalPlay) {
                            isNormalPlay = false;
                        }
                    }
                }

                if (fileCount == 4) {
                    if (playListPos == 1 || playListPos == 2 || playListPos == 3) {
                        mp.reset();
                        mediaPlay();
                    } else if (playListPos == 4) {
                        if (isNormalPlay) {
                            isNormalPlay = false;
                        }
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mp.release();
            }
        }
    }
}
