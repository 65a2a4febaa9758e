/*
 * Hosts one WebView that loads the entry URL and exposes native features to the page through a
 * JavaScript bridge named QzgApp: notifications, vibration, text-to-speech, session storage, media
 * permission flows, background keep-alive setup and APK self-update downloads. Navigation is
 * filtered by handleUri so only the site's allowed pages load in-app and other schemes or hosts go
 * to external apps. Permission and settings flows are asynchronous: a pending field is set before
 * a launcher or Settings screen is opened, then consumed in the launcher callback or in onResume
 * after the user returns. Outcomes of media permission flows are reported back to the page by
 * calling window.__qzgMediaPerm(true|false).
 */
package com.da169.xianyu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private WebView web;
    private ProgressBar bar;
    /**
     * The WebView's file chooser callback; a newer chooser request answers the old one with null,
     * and filePicker clears it before delivering the result.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Content URI of the photo the camera app should write to; when set, filePicker returns it as
     * the chosen file because a capture with EXTRA_OUTPUT returns no data URI.
     */
    private Uri pendingCameraUri;
    /**
     * Temp file behind pendingCameraUri, deleted when the chooser ends without a result or the
     * capture could not start.
     */
    private File pendingCameraFile;
    /**
     * At most one WebView media request waits for Android permissions; a new request denies the
     * older one before replacing it.
     */
    private PermissionRequest pendingWebPermission;
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    /**
     * Gallery intent kept while camera permission is asked, so cameraPicker can fall back to it on
     * denial.
     */
    private Intent pendingGalleryIntent;
    /**
     * Set when a finished APK could not be installed for lack of install permission; onResume
     * retries the install once permission exists.
     */
    private boolean pendingInstallReady;
    /**
     * Download URL held back until the install-unknown-apps permission is granted; onResume starts
     * the download then.
     */
    private String pendingInstallUrl;
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Id of the most recent enqueued APK download, or -1 before any; the receiver ignores
     * completions for every other id, so a second download makes the first one untracked.
     */
    private long apkDownloadId = -1L;

    /**
     * Preference file shared by background flags, notification state, session fields and the page
     * snapshot.
     */
    private static final String BG_PREFS = "qzg_bg";
    /**
     * Separate preference file holding one "asked_<kind>" flag per media kind.
     */
    private static final String MEDIA_PREFS = "qzg_media_perm";
    private static final String NOTIFY_ASKED = "notify_asked";
    private static final String BG_CALL_ONBOARDED = "call_onboarded";
    /**
     * Routes the next notifyPicker result into continueBackgroundSetup instead of the ask-only
     * handling.
     */
    private boolean bgAfterNotify;
    /**
     * Set while the battery optimization screen is open; onResume then finishes background setup
     * whatever the user chose there.
     */
    private boolean bgAwaitingBattery;

    /**
     * Media kind of the current flow: "voice", "video", "scan" or "bg"; "bg" means background
     * setup only, so no media result is sent to the page, and any other string is treated like
     * voice by mediaPermissions.
     */
    private String pendingMediaKind = "voice";
    /**
     * Set when the user was sent to the app's permission page; onResume reports the media result
     * on return.
     */
    private boolean mediaAwaitingSettings;
    /**
     * Blocks a second mediaPicker launch while one is still open; a call arriving meanwhile
     * returns without reporting anything.
     */
    private boolean mediaRequestPending;
    /**
     * Makes a successful media grant continue into the notification and battery steps instead of
     * reporting straight to the page.
     */
    private boolean bgSetupAfterMedia;
    /**
     * Only decides whether finishBackgroundSetup shows the success toast; reset there after each
     * run.
     */
    private boolean bgFromSettings;
    /**
     * Marks a notification request started from askNotify, whose denial leads to settings or a
     * toast.
     */
    private boolean notifyAskOnly;

    private static final String CHANNEL_MSG = "qzg_messages";
    private static final String CHANNEL_CALL = "qzg_calls";
    /**
     * Notification ids are fixed per kind and double as PendingIntent request codes, so each new
     * message replaces the previous one and the two kinds never overwrite each other.
     */
    private static final int NOTIFY_MSG_ID = 2001;
    private static final int NOTIFY_CALL_ID = 2002;

    /**
     * Reacts to DownloadManager completions of the tracked APK: success opens the installer, any
     * other status shows a failure toast, and an empty query result does nothing.
     */
    private final BroadcastReceiver apkDownloadReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) return;
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (id != apkDownloadId) return;
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm == null) return;
            // try-with-resources closes the cursor on every path, including the early exits
            // inside.
            try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
                if (c != null && c.moveToFirst()) {
                    int statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // A missing status column is counted as a failure rather than read at index
                    // -1.
                    int status = statusIdx >= 0 ? c.getInt(statusIdx) : DownloadManager.STATUS_FAILED;
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        installDownloadedApk();
                    } else {
                        Toast.makeText(MainActivity.this, "升级包下载失败，请重试", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * Ends every chooser session started in onShowFileChooser or launchCameraCapture; the result
     * is taken in order: camera photo URI, then a single data URI, then each ClipData item for
     * multi-select. Anything else, including cancellation, yields null.
     */
    private final ActivityResultLauncher<Intent> filePicker = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            // Taking and clearing the callback first means a chooser opened again from inside
            // onReceiveValue is not answered with null by onShowFileChooser.
            ValueCallback<Uri[]> cb = fileCallback;
            fileCallback = null;
            if (cb == null) return;
            Uri[] data = null;
            if (result.getResultCode() == RESULT_OK) {
                Intent intent = result.getData();
                if (pendingCameraUri != null) {
                    data = new Uri[]{pendingCameraUri};
                } else if (intent != null && intent.getData() != null) {
                    data = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), intent);
                } else if (intent != null && intent.getClipData() != null) {
                    data = new Uri[intent.getClipData().getItemCount()];
                    for (int i = 0; i < data.length; i++) data[i] = intent.getClipData().getItemAt(i).getUri();
                }
            }
            // A cancelled or empty capture leaves an unused temp file in the cache, which is
            // removed here.
            if (data == null && pendingCameraFile != null && pendingCameraFile.exists()) {
                pendingCameraFile.delete();
            }
            pendingCameraUri = null;
            pendingCameraFile = null;
            // A null array tells the WebView the selection was cancelled, which lets the page open
            // the chooser again.
            cb.onReceiveValue(data);
        }
    );

    /**
     * The grants map is not read; allGranted re-checks the live permissions, and the whole WebView
     * request is granted or denied as one.
     */
    private final ActivityResultLauncher<String[]> webPermissionPicker = registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(),
        grants -> {
            PermissionRequest req = pendingWebPermission;
            pendingWebPermission = null;
            if (req == null) return;
            String[] resources = req.getResources();
            if (allGranted(resources)) {
                req.grant(resources);
            } else {
                req.deny();
                Toast.makeText(this, R.string.permission_needed, Toast.LENGTH_LONG).show();
            }
        }
    );

    /**
     * Closes a mediaPicker round: full grant either continues the background chain or reports
     * true; on denial, a still-available rationale means the user can be asked again, so false is
     * reported, otherwise the permission is treated as permanently denied and the settings dialog
     * is shown.
     */
    private final ActivityResultLauncher<String[]> mediaPicker = registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(),
        grants -> {
            mediaRequestPending = false;
            if (pendingMediaKind == null) pendingMediaKind = "voice";
            if (allMediaGranted(pendingMediaKind)) {
                if (bgSetupAfterMedia) {
                    bgSetupAfterMedia = false;
                    requestNotificationThenBattery();
                } else {
                    mediaPermissionResult(true);
                }
            } else {
                bgSetupAfterMedia = false;
                if (mediaRationale(pendingMediaKind)) mediaPermissionResult(false);
                else showMediaSettingsDialog(pendingMediaKind);
            }
        }
    );

    /**
     * When background setup triggered the request, the chain continues whether or not
     * notifications were granted; for an askNotify request, a denial without rationale is taken as
     * permanent and opens notification settings, while a plain denial only shows a toast.
     */
    private final ActivityResultLauncher<String> notifyPicker = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        granted -> {
            if (bgAfterNotify) {
                bgAfterNotify = false;
                continueBackgroundSetup();
                return;
            }
            if (notifyAskOnly) {
                notifyAskOnly = false;
                if (!granted && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    openAppNotificationSettings();
                } else if (!granted) {
                    Toast.makeText(this, "通知权限还没打开，再点一次会重新申请", Toast.LENGTH_LONG).show();
                }
            }
        }
    );

    /**
     * Permission is re-read instead of trusting the callback flag; on denial the page still gets a
     * file flow through the saved gallery intent.
     */
    private final ActivityResultLauncher<String> cameraPicker = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        granted -> {
            Intent gallery = pendingGalleryIntent;
            pendingGalleryIntent = null;
            if (granted && hasPermission(Manifest.permission.CAMERA)) {
                launchCameraCapture(gallery);
            } else {
                Toast.makeText(this, R.string.camera_denied_gallery, Toast.LENGTH_LONG).show();
                if (gallery != null) filePicker.launch(gallery);
            }
        }
    );

    /**
     * The site origin gets location if either fine or coarse was granted; retain is false, so the
     * WebView asks again next time.
     */
    private final ActivityResultLauncher<String[]> locationPicker = registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(),
        grants -> {
            GeolocationPermissions.Callback cb = pendingGeoCallback;
            String origin = pendingGeoOrigin;
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            if (cb == null) return;
            cb.invoke(origin, hasLocation(), false);
        }
    );

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Started before the page loads so the engine can become ready before the page's first
        // aiSpeak.
        initAiTts();

        initNotificationChannels();
        // Restarts the keep-alive service on each launch when the user enabled it earlier.
        if (KeepAliveService.isEnabled(this)) KeepAliveService.start(this);

        web = findViewById(R.id.web);
        bar = findViewById(R.id.bar);

        // On API 33 and above a runtime receiver needs an explicit export flag, which goes through
        // ApiCompat to keep the newer call out of older code paths.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiCompat.registerReceiverCompat(this, apkDownloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(apkDownloadReceiver, filter);
        }

        // First-party cookies are kept for the site session; cookies from other sites inside the
        // WebView are refused.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccess(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends a marker to the default user agent that the page can read to know it runs inside
        // this shell.
        s.setUserAgentString(s.getUserAgentString() + " QzgXiaomiApp/1.0.4");
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);

        // The page calls these methods as window.QzgApp.*; they run on a WebView background
        // thread, which is why AppBridge posts UI and activity work with runOnUiThread.
        web.addJavascriptInterface(new AppBridge(), "QzgApp");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads feed handleUri; the deprecated one has no frame information and
                // assumes the main frame.
                return handleUri(request.getUrl(), request.isForMainFrame());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(Uri.parse(url), true);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                bar.setProgress(newProgress);
                // The bar stays visible while loading and hides at 100 percent.
                bar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Maps each requested WebView resource to the Android permission it needs,
                // skipping duplicates. Example: resources [AUDIO_CAPTURE, VIDEO_CAPTURE] with
                // microphone granted and camera not gives missing = [CAMERA]. Resources of other
                // types add nothing and are granted as-is.
                runOnUiThread(() -> {
                    List<String> missing = new ArrayList<>();
                    for (String resource : request.getResources()) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                            if (!hasPermission(Manifest.permission.RECORD_AUDIO) &&
                                !missing.contains(Manifest.permission.RECORD_AUDIO)) {
                                missing.add(Manifest.permission.RECORD_AUDIO);
                            }
                        } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                            if (!hasPermission(Manifest.permission.CAMERA) &&
                                !missing.contains(Manifest.permission.CAMERA)) {
                                missing.add(Manifest.permission.CAMERA);
                            }
                        }
                    }
                    if (missing.isEmpty() && allGranted(request.getResources())) {
                        request.grant(request.getResources());
                        return;
                    }
                    // Only one request can wait for the launcher, so the previous one is answered
                    // with deny rather than left hanging.
                    if (pendingWebPermission != null) {
                        pendingWebPermission.deny();
                    }
                    pendingWebPermission = request;
                    webPermissionPicker.launch(missing.toArray(new String[0]));
                });
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                if (pendingWebPermission == request) pendingWebPermission = null;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                              FileChooserParams params) {
                // The WebView expects every chooser callback to be answered, so an unfinished
                // earlier one is closed with null first.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = cb;
                try {
                    // Capture requests go to the camera, asking for camera permission first when
                    // needed, with a gallery picker matching the accept type as fallback.
                    if (params.isCaptureEnabled()) {
                        Intent gallery = galleryIntent(params);
                        if (!hasPermission(Manifest.permission.CAMERA)) {
                            pendingGalleryIntent = gallery;
                            cameraPicker.launch(Manifest.permission.CAMERA);
                            return true;
                        }
                        return launchCameraCapture(gallery);
                    }

                    // Leftover camera state from an earlier capture is dropped so filePicker
                    // cannot return a stale photo for this ordinary pick.
                    pendingCameraUri = null;
                    if (pendingCameraFile != null && pendingCameraFile.exists()) {
                        pendingCameraFile.delete();
                        pendingCameraFile = null;
                    }
                    Intent intent = params.createIntent();
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    filePicker.launch(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    fileCallback = null;
                    Toast.makeText(MainActivity.this, R.string.external_open_failed, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // With location already granted the origin is allowed at once without remembering
                // the choice.
                if (hasLocation()) {
                    cb.invoke(origin, true, false);
                    return;
                }
                pendingGeoCallback = cb;
                pendingGeoOrigin = origin;
                locationPicker.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                });
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back walks the WebView history first and closes the activity only when there is
                // no page to return to.
                if (web.canGoBack()) {
                    web.goBack();
                } else {
                    finish();
                }
            }
        });

        web.loadUrl(getString(R.string.entry_url));
    }

    /**
     * Creates a temp JPEG under cache/camera, exposes it through the FileProvider authority
     * "<package>.fileprovider" and lets the camera app write to it. The pending file and URI are
     * stored before launching so filePicker can return them. Returns true when the chooser
     * callback will still be answered, false when it was dropped.
     */
    private boolean launchCameraCapture(Intent galleryFallback) {
        try {
            File dir = new File(getCacheDir(), "camera");
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("camera dir");
            }
            File photo = File.createTempFile("qzg_", ".jpg", dir);
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            pendingCameraFile = photo;
            pendingCameraUri = uri;
            filePicker.launch(capture);
            return true;
        } catch (Exception e) {
            // Any failure, such as no camera app or no cache directory, deletes a file already
            // created and falls back to the gallery when one is given.
            if (pendingCameraFile != null) pendingCameraFile.delete();
            pendingCameraUri = null;
            pendingCameraFile = null;
            Toast.makeText(this, R.string.camera_open_failed, Toast.LENGTH_LONG).show();
            if (galleryFallback != null) {
                filePicker.launch(galleryFallback);
                return true;
            }
            fileCallback = null;
            return false;
        }
    }

    private Intent galleryIntent(WebChromeClient.FileChooserParams params) {
        String accept = "*/*";
        String[] types = params.getAcceptTypes();
        if (types != null && types.length == 1 && types[0] != null) accept = types[0];
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(accept);
        return intent;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasLocation() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
            hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Only audio and video capture map to Android permissions; any other resource, and an empty
     * array, count as granted.
     */
    private boolean allGranted(String[] resources) {
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) &&
                !hasPermission(Manifest.permission.RECORD_AUDIO)) {
                return false;
            }
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) &&
                !hasPermission(Manifest.permission.CAMERA)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Below API 33 there is no runtime notification permission, so it is always treated as granted
     * there.
     */
    private boolean notificationGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            hasPermission(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Persisted so a never-asked state can be told apart from a permanent denial, since the
     * rationale check returns false in both.
     */
    private boolean notificationAsked() {
        return getSharedPreferences(BG_PREFS, MODE_PRIVATE).getBoolean(NOTIFY_ASKED, false);
    }

    private void markNotificationAsked() {
        getSharedPreferences(BG_PREFS, MODE_PRIVATE).edit().putBoolean(NOTIFY_ASKED, true).apply();
    }

    /**
     * Any error from the power service counts as "not ignoring", which sends flows to the battery
     * step.
     */
    private boolean batteryIgnoring() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    private boolean callOnboarded() {
        return getSharedPreferences(BG_PREFS, MODE_PRIVATE).getBoolean(BG_CALL_ONBOARDED, false);
    }

    private void markCallOnboarded() {
        getSharedPreferences(BG_PREFS, MODE_PRIVATE).edit().putBoolean(BG_CALL_ONBOARDED, true).apply();
    }

    /**
     * Shows the one-time call dialog only for voice and video, and only until it was seen once. If
     * everything is already in place it is marked seen and skipped. Otherwise it appears when
     * media is granted, never prompted, or can still be asked with rationale; a permanently denied
     * kind skips it and goes on to the settings path.
     */
    private boolean shouldShowCallOnboarding(String kind) {
        if (!"voice".equals(kind) && !"video".equals(kind)) return false;
        if (callOnboarded()) return false;
        if (allMediaGranted(kind) && notificationGranted() && batteryIgnoring()
                && KeepAliveService.isEnabled(this)) {
            markCallOnboarded();
            return false;
        }
        return allMediaGranted(kind) || !mediaPrompted(kind) || mediaRationale(kind);
    }

    /**
     * Both buttons mark the dialog as seen, and it cannot be dismissed without choosing. The
     * positive button chains media, notification and battery steps; the negative one only runs the
     * media step and reports its result to the page.
     */
    private void showCallOnboarding(String kind) {
        String permName = "video".equals(kind) ? "相机和麦克风" : "麦克风";
        new AlertDialog.Builder(this)
            .setTitle("通话授权与后台常驻")
            .setMessage("为了在锁屏或切到后台时，也能接到好友的信息、语音和视频来电，请一次性开启：\n\n"
                + "1. " + permName + "（通话使用）\n"
                + "2. 通知（来电和消息提醒）\n"
                + "3. 后台常驻（电池不优化，避免系统把 App 关掉）\n\n"
                + "点“一键开启”后，按系统提示全部允许；已开启的权限不会重复申请。")
            .setCancelable(false)
            .setPositiveButton("一键开启", (d, w) -> {
                markCallOnboarded();
                pendingMediaKind = kind;
                if (allMediaGranted(kind)) {
                    bgSetupAfterMedia = false;
                    requestNotificationThenBattery();
                } else {
                    bgSetupAfterMedia = true;
                    beginMediaRequest(kind);
                }
            })
            .setNegativeButton("暂不开启", (d, w) -> {
                markCallOnboarded();
                pendingMediaKind = kind;
                if (allMediaGranted(kind)) mediaPermissionResult(true);
                else beginMediaRequest(kind);
            })
            .show();
    }

    /**
     * Shared entry for a media permission round. Already granted kinds finish at once; a kind that
     * was prompted before and shows no rationale is treated as permanently denied and sent to the
     * settings dialog; otherwise the prompted flag is stored before launching so the next round
     * can make that distinction.
     */
    private void beginMediaRequest(String kind) {
        pendingMediaKind = kind;
        if (allMediaGranted(kind)) {
            if (bgSetupAfterMedia) {
                bgSetupAfterMedia = false;
                requestNotificationThenBattery();
            } else {
                mediaPermissionResult(true);
            }
            return;
        }
        if (mediaRequestPending) return;
        if (mediaPrompted(kind) && !mediaRationale(kind)) {
            showMediaSettingsDialog(kind);
        } else {
            markMediaPrompted(kind);
            mediaRequestPending = true;
            mediaPicker.launch(mediaPermissions(kind));
        }
    }

    // ===================== 后台常驻 / 消息 / 来电通知 =====================

    private void requestNotificationThenBattery() {
        // First step of background setup; marking the permission as asked lets notifyState report
        // "denied" instead of "default" if the user refuses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationGranted()) {
            bgAfterNotify = true;
            markNotificationAsked();
            notifyPicker.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            continueBackgroundSetup();
        }
    }

    private void continueBackgroundSetup() {
        // Second step; the awaiting flag lets onResume finish setup after the user returns from
        // the battery screen.
        if (!batteryIgnoring()) {
            bgAwaitingBattery = true;
            requestBatteryOptimization();
        } else {
            finishBackgroundSetup();
        }
    }

    /**
     * Tries the per-app exemption request, then the general battery optimization list; if neither
     * screen opens, there is no trip to Settings for onResume to catch, so setup finishes here
     * directly.
     */
    private void requestBatteryOptimization() {
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception e2) {
                bgAwaitingBattery = false;
                Toast.makeText(this,
                    "请到手机设置 → 应用 → 乐享商城 → 电池，选择“不限制”", Toast.LENGTH_LONG).show();
                finishBackgroundSetup();
            }
        }
    }

    /**
     * Enables and starts keep-alive even when the battery exemption was refused, with a toast
     * explaining the remaining manual step. Unless the flow was the "bg" one, the page then gets
     * the live media state, for example allMediaGranted("voice") after a call setup.
     */
    private void finishBackgroundSetup() {
        KeepAliveService.setEnabled(this, true);
        KeepAliveService.start(this);
        if (!batteryIgnoring()) {
            Toast.makeText(this,
                "后台常驻已开启；小米手机再到“自启动”里允许乐享商城，锁屏后更稳", Toast.LENGTH_LONG).show();
        } else if (bgFromSettings) {
            Toast.makeText(this,
                "后台常驻已开启，切到后台也能收消息和来电提醒", Toast.LENGTH_LONG).show();
        }
        bgFromSettings = false;
        if (!"bg".equals(pendingMediaKind)) {
            mediaPermissionResult(allMediaGranted(pendingMediaKind));
        }
    }

    private void showBackgroundOnboarding() {
        // When notifications and the battery exemption are both in place, keep-alive is enabled
        // without showing the dialog.
        if (notificationGranted() && batteryIgnoring()) {
            KeepAliveService.setEnabled(this, true);
            KeepAliveService.start(this);
            Toast.makeText(this, "后台常驻已开启", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("开启后台常驻")
            .setMessage("开启后，切到后台或锁屏也能收到好友消息、语音和视频来电提醒。\n\n"
                + "需要允许通知，并允许“电池不优化”；小米手机再到“自启动”里允许乐享商城。")
            .setCancelable(true)
            .setPositiveButton("一键开启", (d, w) -> {
                bgFromSettings = true;
                // The "bg" kind keeps finishBackgroundSetup from sending a media result to the
                // page.
                pendingMediaKind = "bg";
                requestNotificationThenBattery();
            })
            .setNegativeButton("暂不", null)
            .show();
    }

    /**
     * Channels exist only on API 26 and above; both are high importance with sound and vibration
     * turned off. Once a channel exists, the system keeps its sound and vibration settings even
     * when this runs again on later launches.
     */
    private void initNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel msg = ApiCompat.createNotificationChannel(
            CHANNEL_MSG, "好友消息", NotificationManager.IMPORTANCE_HIGH);
        msg.setDescription("好友消息与业务提醒");
        msg.setSound(null, null);
        msg.enableVibration(false);
        nm.createNotificationChannel(msg);

        NotificationChannel call = ApiCompat.createNotificationChannel(
            CHANNEL_CALL, "语音视频来电", NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("语音、视频来电提醒");
        call.setSound(null, null);
        call.enableVibration(false);
        nm.createNotificationChannel(call);
    }

    /**
     * SINGLE_TOP reuses this activity when it is on top instead of stacking a new one;
     * FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
     */
    private PendingIntent mainPendingIntent(int reqCode) {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, reqCode, i, flags);
    }

    /**
     * Null parts become empty and are trimmed; nothing is posted when both are empty. An empty
     * title falls back to the app name, so title " " with body "hi" still shows. A call
     * notification is ongoing and stays until cancelCallNotification removes it, while a message
     * one clears when tapped.
     */
    private void showNotification(String title, String body, boolean call) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        String t = (title == null ? "" : title).trim();
        String b = (body == null ? "" : body).trim();
        if (t.isEmpty() && b.isEmpty()) return;

        int notifyId = call ? NOTIFY_CALL_ID : NOTIFY_MSG_ID;
        String channel = call ? CHANNEL_CALL : CHANNEL_MSG;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_qzg_notify)
            .setContentTitle(t.isEmpty() ? "乐享商城" : t)
            .setContentText(b)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(b))
            .setAutoCancel(!call)
            .setOngoing(call)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(call ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(mainPendingIntent(notifyId));
        // Below API 26 there are no channels, so priority on the builder is what sets how
        // prominently the notification appears.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        try {
            nm.notify(notifyId, builder.build());
        } catch (Exception ignored) {
            // 权限被拒等情况下静默失败
        }
    }

    private void cancelCallNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFY_CALL_ID);
        } catch (Exception ignored) {
            // ignore
        }
    }

    private void vibratePhone() {
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // An 80 ms one-shot pulse, using the long-based call on devices older than API 26.
                v.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(80);
            }
        } catch (Exception ignored) {
            // ignore
        }
    }

    /**
     * Opens this app's notification page, falling back to the general app details page if that
     * screen is unavailable.
     */
    private void openAppNotificationSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(i);
        } catch (Exception e) {
            openAppPermissionSettings();
        }
    }

    private TextToSpeech aiTts;
    private boolean aiTtsReady;
    /**
     * Only the latest text requested before the engine is ready is kept; it is spoken once
     * initialization succeeds and stays unspoken if initialization fails.
     */
    private String aiPendingText;

    private void initAiTts() {
        try {
            // The engine is bound to the application context; the listener picks a Chinese locale,
            // falling back when data is missing, sets media speech audio attributes, then marks
            // the engine ready and flushes any pending text.
            aiTts = new TextToSpeech(getApplicationContext(), status -> {
                if (status != TextToSpeech.SUCCESS || aiTts == null) return;
                int r = aiTts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                if (r == TextToSpeech.LANG_MISSING_DATA ||
                    r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    aiTts.setLanguage(Locale.CHINA);
                }
                try {
                    aiTts.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                } catch (Exception ignored) {
                    // ignore
                }
                aiTtsReady = true;
                if (aiPendingText != null) {
                    String t = aiPendingText;
                    aiPendingText = null;
                    speakNow(t);
                }
            });
        } catch (Exception e) {
            aiTtsReady = false;
        }
    }

    /**
     * QUEUE_FLUSH cuts off whatever is being spoken; the timestamp gives each utterance its own
     * id.
     */
    private void speakNow(String text) {
        try {
            aiTts.speak(text, TextToSpeech.QUEUE_FLUSH, null,
                "qzg_ai_" + System.currentTimeMillis());
        } catch (Exception ignored) {
            // ignore
        }
    }

    /**
     * Maps a kind to the runtime permissions it needs; "bg" needs none, so allMediaGranted("bg")
     * is always true, and unknown kinds fall back to the microphone.
     */
    private String[] mediaPermissions(String kind) {
        if ("bg".equals(kind)) return new String[0];
        if ("scan".equals(kind)) return new String[]{Manifest.permission.CAMERA};
        if ("video".equals(kind)) {
            return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        }
        return new String[]{Manifest.permission.RECORD_AUDIO};
    }

    private boolean allMediaGranted(String kind) {
        for (String p : mediaPermissions(kind)) {
            if (!hasPermission(p)) return false;
        }
        return true;
    }

    /**
     * Flags are stored per kind, so voice and video are tracked separately although both need the
     * microphone.
     */
    private boolean mediaPrompted(String kind) {
        return getSharedPreferences(MEDIA_PREFS, MODE_PRIVATE).getBoolean("asked_" + kind, false);
    }

    private void markMediaPrompted(String kind) {
        getSharedPreferences(MEDIA_PREFS, MODE_PRIVATE).edit().putBoolean("asked_" + kind, true).apply();
    }

    /**
     * True if any permission in the kind's set can still be asked with a rationale.
     */
    private boolean mediaRationale(String kind) {
        for (String p : mediaPermissions(kind)) {
            if (shouldShowRequestPermissionRationale(p)) return true;
        }
        return false;
    }

    /**
     * Page-triggered entry, in order: the one-time call dialog, then an immediate true when
     * already granted, then a permission round.
     */
    private void requestMediaPermissions(String kind) {
        pendingMediaKind = kind;
        if (shouldShowCallOnboarding(kind)) {
            showCallOnboarding(kind);
            return;
        }
        if (allMediaGranted(kind)) {
            mediaPermissionResult(true);
            return;
        }
        beginMediaRequest(kind);
    }

    /**
     * Offered when the system no longer shows the permission prompt; going to settings sets a flag
     * so onResume reports the outcome, and cancel reports false immediately.
     */
    private void showMediaSettingsDialog(String kind) {
        String name = "video".equals(kind) ? "相机和麦克风" : "scan".equals(kind) ? "相机" : "麦克风";
        new AlertDialog.Builder(this)
            .setTitle("需要" + name + "权限")
            .setMessage("系统已经关闭了再次询问的窗口。点“去开启”，在权限页把" + name
                + "设为允许，返回后会自动继续，不用退出 App。")
            .setCancelable(false)
            .setPositiveButton("去开启", (d, w) -> {
                mediaAwaitingSettings = true;
                pendingMediaKind = kind;
                openAppPermissionSettings();
            })
            .setNegativeButton("取消", (d, w) -> mediaPermissionResult(false))
            .show();
    }

    /**
     * If the details page cannot open, the media flow ends with false; this also happens when it
     * is reached as the fallback for notification settings.
     */
    private void openAppPermissionSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            mediaAwaitingSettings = false;
            Toast.makeText(this, "请到手机设置 → 应用 → 乐享商城 → 权限里手动打开", Toast.LENGTH_LONG).show();
            mediaPermissionResult(false);
        }
    }

    /**
     * The page function is looked up each time and only called when defined, so a page without it
     * ignores the result; nothing is sent before onCreate has set the WebView.
     */
    private void mediaPermissionResult(boolean granted) {
        if (web == null) return;
        String js = "window.__qzgMediaPerm&&window.__qzgMediaPerm(" + (granted ? "true" : "false") + ")";
        web.evaluateJavascript(js, null);
    }

    private boolean isHttpUrl(String url) {
        // String.valueOf turns null into the text "null", which has no scheme, so null URLs are
        // rejected.
        String scheme = Uri.parse(String.valueOf(url)).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private boolean isSiteHttpsUrl(String url) {
        Uri uri = Uri.parse(String.valueOf(url));
        return "https".equalsIgnoreCase(uri.getScheme()) && isSiteHost(uri.getHost());
    }

    /**
     * Exact, case-sensitive match on two host names; any other subdomain is treated as a foreign
     * site.
     */
    private boolean isSiteHost(String host) {
        return "shop.example".equals(host) || "www.shop.example".equals(host);
    }

    /**
     * Below API 26 installs from this app need no per-app permission.
     */
    private boolean canInstallApk() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            getPackageManager().canRequestPackageInstalls();
    }

    private void openInstallPermission() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "请到手机设置里允许本应用安装应用", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Without install permission the URL is parked and the settings page opened; onResume starts
     * the download when the user comes back with permission granted.
     */
    private void startApkInstall(String url) {
        if (!canInstallApk()) {
            pendingInstallUrl = url;
            Toast.makeText(this,
                "请先允许“乐享商城”安装应用，返回后会自动开始下载", Toast.LENGTH_LONG).show();
            openInstallPermission();
            return;
        }
        pendingInstallUrl = null;
        downloadApk(url);
    }

    /**
     * The timestamped name keeps each download unique inside the app's external Downloads folder;
     * roaming is not allowed, and the enqueued id replaces any earlier tracked download.
     */
    private void downloadApk(String url) {
        try {
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm == null) throw new IllegalStateException("no DownloadManager");
            String name = "qzg-xiaomi-" + System.currentTimeMillis() + ".apk";
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle("乐享商城-小米版升级包");
            req.setDescription("下载完成后自动打开安装界面");
            req.setMimeType(APK_MIME);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name);
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(false);
            apkDownloadId = dm.enqueue(req);
            Toast.makeText(this, "已开始下载，下载完成会自动打开安装界面", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "下载启动失败，请用浏览器打开下载页", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Install can also be blocked at this later stage, in which case pendingInstallReady lets
     * onResume retry. The installer gets a content URI from DownloadManager with read access
     * granted.
     */
    private void installDownloadedApk() {
        if (apkDownloadId < 0) return;
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (dm == null) return;
        Uri uri = dm.getUriForDownloadedFile(apkDownloadId);
        if (uri == null) {
            Toast.makeText(this, "安装包还没准备好，请稍后重试", Toast.LENGTH_LONG).show();
            return;
        }
        if (!canInstallApk()) {
            pendingInstallReady = true;
            Toast.makeText(this, "请允许“乐享商城”安装应用，返回后会继续安装", Toast.LENGTH_LONG).show();
            openInstallPermission();
            return;
        }
        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, APK_MIME);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        } catch (Exception e) {
            Toast.makeText(this, "打开安装界面失败，请到文件管理器点安装包", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true to keep the WebView from loading the URL. No scheme loads as-is; non-http
     * schemes open externally; http without a host is blocked silently. Foreign hosts open
     * externally only from subframes or download-looking paths, otherwise they are blocked with a
     * toast. Site subframes always load, while site main-frame pages load only on the allowed
     * paths.
     */
    private boolean handleUri(Uri uri, boolean mainFrame) {
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return openOutside(uri);
        }
        String host = uri.getHost();
        if (host == null) return true;
        if (!isSiteHost(host)) {
            if (mainFrame && !isDownloadUri(uri)) {
                Toast.makeText(this, "这个页面没有 App 内版本，已禁止跳出 App", Toast.LENGTH_LONG).show();
                return true;
            }
            return openOutside(uri);
        }
        if (!mainFrame) return false;
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (isAllowedMainPage(path)) {
            return false;
        }
        Toast.makeText(this, "这个页面没有 App 内版本，已禁止跳出 App", Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Paths are lowercased before matching. Example: "/MOS/yd/pages/download.html" becomes
     * "/mos/yd/pages/download.html" and passes the download prefix.
     */
    private boolean isAllowedMainPage(String path) {
        if (path == null) return false;
        String p = path.toLowerCase(Locale.ROOT);
        return p.startsWith("/mos/xiaomi/yd/app/")
            || p.equals("/mos/xiaomi/yd/web_login.php")
            || p.startsWith("/mos/yd/pages/download")
            || p.startsWith("/mos/xiaomi/yd/pages/download")
            || p.startsWith("/mos/xiaomi/yd/apk/");
    }

    /**
     * A loose check: ".apk" endings, any "/apk/" segment, or "download" anywhere in the lowercased
     * path all count.
     */
    private boolean isDownloadUri(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        return path.endsWith(".apk") || path.contains("/apk/") || path.contains("download");
    }

    /**
     * Always returns true, so the WebView never loads the URL itself even when no external app can
     * handle it.
     */
    private boolean openOutside(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.external_open_failed, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Each public method here is reachable from page script; work that touches the UI or activity
     * state is posted to the main thread.
     */
    private class AppBridge {
        @JavascriptInterface
        public String getVersion() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public int getVersionCode() {
            // Returns 0 when the package info cannot be read.
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) {
                return 0;
            }
        }

        @JavascriptInterface
        public void aiSpeak(String text) {
            // Blank text is ignored; text sent before the engine is ready replaces any earlier
            // pending text.
            final String t = text == null ? "" : text.trim();
            if (t.isEmpty()) return;
            runOnUiThread(() -> {
                if (aiTtsReady && aiTts != null) speakNow(t);
                else aiPendingText = t;
            });
        }

        @JavascriptInterface
        public void aiStopSpeak() {
            runOnUiThread(() -> {
                // Clearing the pending text also prevents a speech queued before initialization
                // from starting later.
                aiPendingText = null;
                if (aiTts != null) {
                    try {
                        aiTts.stop();
                    } catch (Exception ignored) {
                        // ignore
                    }
                }
            });
        }

        @JavascriptInterface
        public int getRingerMode() {
            try {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Returns an AudioManager ringer mode constant, or -1 when the service is
                // unavailable.
                return am == null ? -1 : am.getRingerMode();
            } catch (Exception e) {
                return -1;
            }
        }

        @JavascriptInterface
        public void openUrl(String url) {
            // Any http or https URL is handed to an external app, unlike installApk, which only
            // accepts the site's https URLs.
            if (!isHttpUrl(url)) return;
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, R.string.external_open_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void installApk(String url) {
            if (!isSiteHttpsUrl(url)) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "升级地址不正确", Toast.LENGTH_SHORT).show());
                return;
            }
            runOnUiThread(() -> startApkInstall(url));
        }

        @JavascriptInterface
        public void notify(String title, String body) {
            runOnUiThread(() -> showNotification(title, body, false));
        }

        @JavascriptInterface
        public void notifyCall(String title, String body) {
            runOnUiThread(() -> showNotification(title, body, true));
        }

        @JavascriptInterface
        public void vibrate() {
            runOnUiThread(() -> vibratePhone());
        }

        /**
         * Returns "granted", "denied" or "default", the same values as the web
         * Notification.permission property.
         */
        @JavascriptInterface
        public String notifyState() {
            if (notificationGranted()) {
                return "granted";
            }
            return notificationAsked() ? "denied" : "default";
        }

        @JavascriptInterface
        public void askNotify() {
            runOnUiThread(() -> {
                if (notificationGranted()) {
                    Toast.makeText(MainActivity.this, "通知权限已经开启", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A denial after an earlier ask with no rationale means the prompt will not appear
                // again, so the settings page is opened instead.
                if (notificationAsked() && !shouldShowRequestPermissionRationale(
                        Manifest.permission.POST_NOTIFICATIONS)) {
                    openAppNotificationSettings();
                    return;
                }
                notifyAskOnly = true;
                markNotificationAsked();
                notifyPicker.launch(Manifest.permission.POST_NOTIFICATIONS);
            });
        }

        @JavascriptInterface
        public void askBackground() {
            runOnUiThread(() -> showBackgroundOnboarding());
        }

        @JavascriptInterface
        public void setSession(String token, String uid, String name) {
            // Null arguments are stored as empty strings; the keep-alive service is restarted only
            // when already enabled.
            getSharedPreferences(BG_PREFS, MODE_PRIVATE).edit()
                .putString("token", token == null ? "" : token)
                .putString("uid", uid == null ? "" : uid)
                .putString("name", name == null ? "" : name)
                .apply();
            if (KeepAliveService.isEnabled(MainActivity.this)) {
                KeepAliveService.start(MainActivity.this);
            }
        }

        @JavascriptInterface
        public void clearSession() {
            // The service is stopped whether or not keep-alive is enabled.
            getSharedPreferences(BG_PREFS, MODE_PRIVATE).edit()
                .remove("token").remove("uid").remove("name").apply();
            KeepAliveService.stop(MainActivity.this);
        }

        @JavascriptInterface
        public void stopRing() {
            // Cancels the call notification and silences speech, including text still waiting for
            // the engine.
            runOnUiThread(() -> {
                cancelCallNotification();
                aiPendingText = null;
                if (aiTts != null) {
                    try {
                        aiTts.stop();
                    } catch (Exception ignored) {
                        // ignore
                    }
                }
            });
        }

        @JavascriptInterface
        public void saveSnapshot(String json) {
            getSharedPreferences(BG_PREFS, MODE_PRIVATE).edit()
                .putString("snapshot", json == null ? "" : json).apply();
        }

        @JavascriptInterface
        public void ensureMedia(String kind) {
            // The outcome arrives later through window.__qzgMediaPerm, not as a return value.
            runOnUiThread(() -> requestMediaPermissions(kind));
        }

        @JavascriptInterface
        public void exitApp() {
            runOnUiThread(() -> finish());
        }
    }

    /**
     * Returning from a Settings screen lands here, so each parked step resumes in turn: download,
     * install, battery setup completion, then the media result. Each flag is cleared before its
     * step runs so a later resume does not repeat it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (pendingInstallUrl != null && canInstallApk()) {
            String url = pendingInstallUrl;
            pendingInstallUrl = null;
            downloadApk(url);
        }
        if (pendingInstallReady && canInstallApk()) {
            pendingInstallReady = false;
            installDownloadedApk();
        }
        if (bgAwaitingBattery) {
            bgAwaitingBattery = false;
            finishBackgroundSetup();
        }
        if (mediaAwaitingSettings) {
            mediaAwaitingSettings = false;
            boolean ok = allMediaGranted(pendingMediaKind);
            mediaPermissionResult(ok);
            if (!ok) {
                Toast.makeText(this, "权限还没打开，再点一次通话会重新提示", Toast.LENGTH_LONG).show();
            }
        }
        web.onResume();
    }

    @Override
    protected void onPause() {
        // While keep-alive is enabled the WebView is not paused when the activity leaves the
        // foreground.
        if (web != null && !KeepAliveService.isEnabled(this)) web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Throws if the receiver is not registered, which is ignored.
            unregisterReceiver(apkDownloadReceiver);
        } catch (Exception ignored) {
            // ignore
        }
        // Shutting down the engine releases it; clearing the fields makes the bridge queue text
        // instead of calling a dead engine.
        if (aiTts != null) {
            try {
                aiTts.stop();
                aiTts.shutdown();
            } catch (Exception ignored) {
                // ignore
            }
            aiTts = null;
        }
        aiTtsReady = false;
        web.destroy();
        super.onDestroy();
    }
}
