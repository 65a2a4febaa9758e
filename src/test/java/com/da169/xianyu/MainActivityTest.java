/*
 * Robolectric tests that drive MainActivity through its WebView. Each test gets a freshly set-up
 * activity and calls the WebView client and chrome client callbacks directly. The page-facing
 * "QzgApp" object is invoked by reflection. The tests then check the intents, toasts, dialogs,
 * notifications, preferences and services that result. Helpers act out what the platform would
 * otherwise do: answering runtime permission prompts through the activity-result path, finishing
 * downloads, and building file-chooser, permission and sub-frame requests. Most helpers flush the
 * main looper after acting, so work the activity posts has run before anything is asserted.
 */
package com.da169.xianyu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The registered shadow supplies FileChooserParams.parseResult, which yields only the single data
 * Uri of an OK result, or null. The two-item ClipData expectation in Job 4 therefore does not come
 * from it.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public class MainActivityTest {

    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Toast text expected when a navigation is blocked. It is compared with equals, so it must
     * match the activity's message character for character.
     */
    private static final String REFUSED = "这个页面没有 App 内版本，已禁止跳出 App";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    /**
     * setup() takes the activity through create, start and resume, so the WebView, bridge, clients
     * and channels already exist when each test begins.
     */
    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.web);
    }

    // The page calls window.QzgApp.<method>(...) on the object MainActivity added.
    private Object bridge(String name, Object... args) throws Exception {
        // Job 1 asserts that this interface is registered. Without it, the reflection below has no
        // object to search.
        Object qzgApp = shadowOf(web).getJavascriptInterface("QzgApp");
        for (Method m : qzgApp.getClass().getDeclaredMethods()) {
            // Matches by name and argument count only, not by parameter types. Arguments are
            // passed boxed, and invoke unboxes them for primitive parameters.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // Lets the bridge's methods be called even when the bridge class or the method is
                // not public.
                m.setAccessible(true);
                Object result = m.invoke(qzgApp, args);
                // Runs whatever the bridge method posted to the main thread, so its effects are
                // visible when the result is returned.
                idle();
                return result;
            }
        }
        // No declared method has this name and argument count; the calling test fails here.
        throw new NoSuchMethodException(name);
    }

    private void idle() {
        // Runs the tasks queued on the activity's main looper that are due now.
        shadowOf(activity.getMainLooper()).idle();
    }

    // Answers the last permission request as Android does, through the activity's result.
    private String[] answerPermissions(boolean grant) {
        // The most recent requestPermissions call made by the activity. Callers use this helper
        // only right after an action that should have asked, because otherwise there is no request
        // to read.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] names = request.requestedPermissions;
        int[] results = new int[names.length];
        // Every permission in the request gets the same answer; for example, a fine-plus-coarse
        // location request is granted or denied as a pair.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Also updates the application's permission state, so later checks by the activity agree
        // with the answer just given.
        if (grant) shadowOf(app).grantPermissions(names);
        else shadowOf(app).denyPermissions(names);
        Intent data = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // A result whose who-string carries the requestPermissions prefix is routed by Activity to
        // its permission-result handling, which reads the names and results from the two extras
        // above. The activity therefore sees the same path as a real dialog answer.
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        idle();
        // Returned so callers can assert exactly which permissions were asked for.
        return names;
    }

    private AlertDialog latestDialog(String title) {
        // The cast and the title lookup both require an androidx AlertDialog to be the most
        // recently shown dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView titleView = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(title, titleView.getText().toString());
        return dialog;
    }

    private void click(AlertDialog dialog, int which) {
        // which is one of the DialogInterface.BUTTON_* constants. The idle lets any work posted by
        // the click handler run.
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * capture chooses which path the activity takes: true leads to the camera flow of Job 5, false
     * to the document picker of Job 4.
     */
    private WebChromeClient.FileChooserParams chooser(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
    }

    /**
     * granted stays null until the activity answers, so a test can tell a request still waiting on
     * the system prompt from one already granted or denied.
     */
    private static class PageRequest extends PermissionRequest {
        Boolean granted;
        @Override public Uri getOrigin() { return Uri.parse("https://shop.example/"); }
        @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = true; }
        @Override public void deny() { granted = false; }
    }

    /**
     * A navigation request that reports isForMainFrame false, used to check how links inside
     * frames are treated.
     */
    private static WebResourceRequest subFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Each call removes and returns the oldest activity start not yet taken, and returns null when
     * none is left. Every assertion below therefore consumes one start.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    // DownloadManager finishing a download: its status, then the completion broadcast.
    private void finishDownload(ShadowDownloadManager downloads, long id, int status) {
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads.getRequest(id))).setStatus(status);
        // The status is set before the completion broadcast, so the outcome for this id is already
        // in place when the activity's receiver handles it.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    /**
     * The same preference file that holds KeepAliveService's flag; Job 16 shows the session values
     * are stored here too.
     */
    private SharedPreferences bgPrefs() {
        return app.getSharedPreferences("qzg_bg", Activity.MODE_PRIVATE);
    }

    // Job 1
    @Test
    public void startLoadsEntryPageWithBridgeAndChannels() {
        // Setup alone loads the entry page, registers the bridge and creates both notification
        // channels.
        assertEquals(activity.getString(R.string.entry_url), shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("QzgApp"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("qzg_messages"));
        assertNotNull(nm.getNotificationChannel("qzg_calls"));

        View bar = activity.findViewById(R.id.bar);
        // Any progress below 100 shows the bar; reaching 100 hides it.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    // Job 2
    @Test
    public void linkRulesKeepShopPagesAndSendTheRestOut() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the WebView loads the URL itself. The entry page, a login page under a www
        // host, and a same-host sub-frame all stay inside the app.
        assertFalse(client.shouldOverrideUrlLoading(web, activity.getString(R.string.entry_url)));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.shop.example/mos/xiaomi/yd/web_login.php"));
        assertFalse(client.shouldOverrideUrlLoading(web, subFrame("https://shop.example/other.html")));
        assertNull(nextStarted());

        // A main-frame page on the same host that is not one of the allowed pages is neither
        // loaded nor opened outside; it is refused with a toast.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.example/other.html"));
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        // Cleared so that the next assertion cannot pass on the previous toast.
        ShadowToast.reset();
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/page"));
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // Unlike the refused foreign page above, a link ending in .apk and a non-http scheme are
        // handed to the system unchanged through ACTION_VIEW.
        for (String url : new String[]{"https://cdn.other.example/shop.apk", "tel:10086"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            Intent out = nextStarted();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(Uri.parse(url), out.getData());
        }
        // A sub-frame on a foreign host is sent out of the app, whereas a same-host sub-frame
        // stayed inside.
        assertTrue(client.shouldOverrideUrlLoading(web, subFrame("https://ads.other.example/frame")));
        assertEquals(Uri.parse("https://ads.other.example/frame"), nextStarted().getData());

        // With activity checking on, starting an intent that nothing resolves throws. This drives
        // the activity into its open-failed toast.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/business"));
        assertEquals(activity.getString(R.string.external_open_failed), ShadowToast.getTextOfLatestToast());
    }

    // Job 3
    @Test
    public void backKeyGoesBackThenCloses() {
        // While history exists, back steps the WebView back once and keeps the activity. With no
        // history, back finishes the activity.
        shadowOf(web).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Job 4
    @Test
    public void uploadHandsChosenFileOrNullToPage() {
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        // Returning true means the activity now owns the callback and must answer it. The picker
        // it starts must be openable.
        assertTrue(chrome.onShowFileChooser(web, callback, chooser(false)));
        Intent picker = nextStarted();
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri chosen = Uri.parse("content://media/external/images/1");
        // Delivers the picker's result to the activity as if the picker had returned.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        assertArrayEquals(new Uri[]{chosen}, answers.get(0));

        chrome.onShowFileChooser(web, callback, chooser(false));
        // A cancelled pick must still answer the page, with null. If it did not, the WebView would
        // keep waiting on the earlier chooser.
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        chrome.onShowFileChooser(web, callback, chooser(false));
        Uri second = Uri.parse("content://media/external/images/2");
        // A multi-select result carries its two Uris in ClipData and has no data Uri. Both must
        // reach the page in their original order.
        ClipData several = ClipData.newRawUri(null, chosen);
        several.addItem(new ClipData.Item(second));
        Intent multiple = new Intent();
        multiple.setClipData(several);
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, multiple);
        assertArrayEquals(new Uri[]{chosen, second}, answers.get(2));
    }

    // Job 5
    @Test
    public void photoAsksForCameraAndFallsBackToGallery() {
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        // With capture on, the camera permission is asked first. Once it is granted, the activity
        // starts the camera with an output Uri from the app's FileProvider.
        chrome.onShowFileChooser(web, answers::add, chooser(true));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, answerPermissions(true));
        Intent capture = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.da169.xianyu.fileprovider", photo.getAuthority());
        File[] files = new File(activity.getCacheDir(), "camera").listFiles();
        // Exactly one file under cache/camera: the photo file is created before the camera starts.
        assertEquals(1, files.length);
        // The camera returns no data when it writes to the output Uri, so the page expects the Uri
        // that was prepared in advance.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answers.get(0));

        // Revoked first so the activity has to ask again. The denial gives a toast and falls back
        // to an image picker instead of failing the upload.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        chrome.onShowFileChooser(web, answers::add, chooser(true));
        answerPermissions(false);
        assertEquals(activity.getString(R.string.camera_denied_gallery), ShadowToast.getTextOfLatestToast());
        Intent gallery = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
    }

    // Job 6
    @Test
    public void pageMicrophoneIsAskedGrantedOrDenied() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        PageRequest asked = new PageRequest();
        // The page's request is held unanswered until the system prompt for the microphone is
        // answered.
        chrome.onPermissionRequest(asked);
        assertNull(asked.granted);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, answerPermissions(true));
        assertTrue(asked.granted);

        PageRequest held = new PageRequest();
        // Once RECORD_AUDIO is held, the page is granted at once, without a new system prompt.
        chrome.onPermissionRequest(held);
        assertTrue(held.granted);

        // Revoked so the next request prompts again; the denial is passed on to the page along
        // with a toast.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        PageRequest refused = new PageRequest();
        chrome.onPermissionRequest(refused);
        answerPermissions(false);
        assertFalse(refused.granted);
        assertEquals(activity.getString(R.string.permission_needed), ShadowToast.getTextOfLatestToast());
    }

    // Job 7
    @Test
    public void pageLocationIsAskedThenAllowed() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        String origin = "https://shop.example/";

        // The callback is held until the system answers a request for both fine and coarse
        // location; a denial gives the origin false.
        chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(allow));
        assertTrue(answers.isEmpty());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION}, answerPermissions(false));
        assertEquals(Arrays.asList(false), answers);

        chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(allow));
        answerPermissions(true);
        // With location already granted, this prompt is answered true at once; no new permission
        // answer is given before it.
        chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(allow));
        assertEquals(Arrays.asList(false, true, true), answers);
    }

    // Job 8
    @Test
    public void versionComesFromManifest() throws Exception {
        // Version name and code as the bridge reports them. These expectations must change
        // whenever the app's version changes.
        assertEquals("1.0.4", bridge("getVersion"));
        assertEquals(104, bridge("getVersionCode"));
    }

    // Job 9
    @Test
    public void aiSpeakWaitsForEngineThenSpeaks() throws Exception {
        // The speech engine is created during setup. Text sent before onInit reports SUCCESS is
        // kept and spoken once the engine is ready.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        bridge("aiSpeak", "你好");
        assertNull(tts.getLastSpokenText());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("你好", tts.getLastSpokenText());

        bridge("aiSpeak", "再见");
        assertEquals("再见", tts.getLastSpokenText());
        // After stopping, whitespace-only text is ignored, so only the two earlier phrases were
        // spoken.
        bridge("aiStopSpeak");
        assertTrue(tts.isStopped());
        bridge("aiSpeak", "  ");
        assertEquals(2, tts.getSpokenTextList().size());
    }

    // Job 10
    @Test
    public void ringerModeFollowsAudioManager() throws Exception {
        AudioManager am = app.getSystemService(AudioManager.class);
        // The bridge reads the ringer mode from AudioManager on each call, so a change shows up at
        // once.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, bridge("getRingerMode"));
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(AudioManager.RINGER_MODE_SILENT, bridge("getRingerMode"));
    }

    // Job 11
    @Test
    public void openUrlOpensHttpOnly() throws Exception {
        // Only web links are opened; a javascript: URL starts nothing.
        bridge("openUrl", "javascript:alert(1)");
        assertNull(nextStarted());
        bridge("openUrl", "https://shop.example/help");
        Intent out = nextStarted();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("https://shop.example/help"), out.getData());
    }

    // Job 12
    @Test
    public void installApkDownloadsThenOpensInstaller() throws Exception {
        // A non-http scheme, plain http on the right path, and https on another host are each
        // rejected with the same toast.
        for (String bad : new String[]{"ftp://x", "http://shop.example/mos/xiaomi/yd/apk/new.apk",
                "https://other.example/new.apk"}) {
            bridge("installApk", bad);
            assertEquals(bad, "升级地址不正确", ShadowToast.getTextOfLatestToast());
        }

        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // Without install permission, the user is sent to the unknown-sources settings, and
        // nothing is downloaded yet.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        bridge("installApk", "https://shop.example/mos/xiaomi/yd/apk/new.apk");
        Intent ask = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals(0, downloads.getRequestCount());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming acts out the return from settings. On resume, with permission now
        // granted, the held download is enqueued.
        controller.pause().resume();
        assertEquals(1, downloads.getRequestCount());
        // The shadow numbers requests from 0 in enqueue order, so this first download is id 0 and
        // the retry below is id 1.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(0));
        assertEquals(Uri.parse("https://shop.example/mos/xiaomi/yd/apk/new.apk"), request.getUri());
        assertEquals(APK_MIME, request.getMimeType());
        // A successful download opens the installer as an APK view intent.
        finishDownload(downloads, 0, DownloadManager.STATUS_SUCCESSFUL);
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_MIME, install.getType());

        // Install permission is already held, so this request is enqueued at once, and its failure
        // shows a retry toast.
        bridge("installApk", "https://shop.example/mos/xiaomi/yd/apk/new.apk");
        finishDownload(downloads, 1, DownloadManager.STATUS_FAILED);
        assertEquals("升级包下载失败，请重试", ShadowToast.getTextOfLatestToast());
    }

    // Job 13
    @Test
    public void notificationsForMessagesAndCalls() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // An empty title and body post no notification.
        bridge("notify", "", "");
        assertEquals(0, shadowOf(nm).size());

        bridge("notify", "订单", "已发货");
        // Messages use id 2001 on the messages channel and cancel themselves when tapped. Calls
        // use id 2002 on the calls channel and stay ongoing.
        Notification message = shadowOf(nm).getNotification(2001);
        assertEquals("qzg_messages", message.getChannelId());
        assertTrue((message.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        bridge("notifyCall", "来电", "Ann");
        Notification call = shadowOf(nm).getNotification(2002);
        assertEquals("qzg_calls", call.getChannelId());
        assertTrue((call.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // stopRing removes only the call notification; the message notification stays.
        bridge("stopRing");
        assertNull(shadowOf(nm).getNotification(2002));
        assertNotNull(shadowOf(nm).getNotification(2001));

        bridge("vibrate");
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    // Job 14
    @Test
    public void notifyStateFollowsTheAnswer() throws Exception {
        // The same three states a web page's notification permission reports: default before any
        // answer, denied after a refusal, granted once held.
        assertEquals("default", bridge("notifyState"));
        bridge("askNotify");
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, answerPermissions(false));
        assertEquals("denied", bridge("notifyState"));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", bridge("notifyState"));
        // When permission is already held, askNotify shows a toast instead of prompting.
        bridge("askNotify");
        assertEquals("通知权限已经开启", ShadowToast.getTextOfLatestToast());
    }

    // Job 15
    @Test
    public void askBackgroundTurnsOnKeepAlive() throws Exception {
        bridge("askBackground");
        // The flow is: an explanation dialog, then the notification permission, then the
        // battery-optimisation screen for this package. The flag stays off until the user comes
        // back.
        click(latestDialog("开启后台常驻"), DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, answerPermissions(true));
        Intent battery = nextStarted();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals(Uri.parse("package:com.da169.xianyu"), battery.getData());
        assertFalse(KeepAliveService.isEnabled(app));

        // On return to the activity, the flag is switched on and KeepAliveService is started.
        controller.pause().resume();
        assertTrue(KeepAliveService.isEnabled(app));
        assertEquals(KeepAliveService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A new activity created while the flag is on starts the service during setup.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(shadowOf(app).getNextStartedService());
        next.pause();
        // Pausing that activity does not pause its WebView, so the page keeps running in the
        // background.
        assertFalse(shadowOf((WebView) next.get().findViewById(R.id.web)).wasOnPauseCalled());

        Service service = Robolectric.buildService(KeepAliveService.class).create().get();
        // Driven directly, the service asks to be restarted and shows an app-titled foreground
        // notification on a channel that exists.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.app_name),
            ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(app.getSystemService(NotificationManager.class)
            .getNotificationChannel(ongoing.getChannelId()));
    }

    // Job 15, when notifications and battery are already allowed
    @Test
    public void askBackgroundWithEverythingAllowedSwitchesOnAtOnce() throws Exception {
        // With notifications and the battery exemption already allowed, no dialog is shown. The
        // flag turns on at once, with a toast and a service start.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        bridge("askBackground");
        assertTrue(KeepAliveService.isEnabled(app));
        assertEquals("后台常驻已开启", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    // Job 16
    @Test
    public void sessionIsKeptAndDrivesKeepAlive() throws Exception {
        bridge("setSession", "t1", "u1", "Ann");
        // With the flag off, setting a session does not start the service.
        assertNull(shadowOf(app).getNextStartedService());
        KeepAliveService.setEnabled(app, true);
        // With the flag on, token, uid and name are stored in the shared file and the service is
        // started.
        bridge("setSession", "t1", "u1", "Ann");
        assertEquals("t1", bgPrefs().getString("token", null));
        assertEquals("u1", bgPrefs().getString("uid", null));
        assertEquals("Ann", bgPrefs().getString("name", null));
        assertNotNull(shadowOf(app).getNextStartedService());

        bridge("saveSnapshot", "{\"cart\":2}");
        // The snapshot is stored exactly as the page passed it.
        assertEquals("{\"cart\":2}", bgPrefs().getString("snapshot", null));

        bridge("clearSession");
        // clearSession removes all three session keys and stops the service. The snapshot is not
        // part of this check.
        assertFalse(bgPrefs().contains("token") || bgPrefs().contains("uid") || bgPrefs().contains("name"));
        assertEquals(KeepAliveService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // Job 17
    @Test
    public void ensureMediaAsksAndAnswersThePage() throws Exception {
        bridge("ensureMedia", "voice");
        // The negative button on this dialog still leads to the microphone request. The grant
        // reaches the page through a guarded call, so no error occurs if the page has no such
        // function.
        click(latestDialog("通话授权与后台常驻"), DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, answerPermissions(true));
        assertEquals("window.__qzgMediaPerm&&window.__qzgMediaPerm(true)", shadowOf(web).getLastEvaluatedJavascript());

        bridge("ensureMedia", "scan");
        // For scanning, the camera is asked for directly. After a denial, a dialog explains the
        // need, and its negative button reports false to the page.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, answerPermissions(false));
        click(latestDialog("需要相机权限"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("window.__qzgMediaPerm&&window.__qzgMediaPerm(false)", shadowOf(web).getLastEvaluatedJavascript());
    }

    // Job 18
    @Test
    public void exitAppClosesTheActivity() throws Exception {
        // exitApp finishes the activity.
        bridge("exitApp");
        assertTrue(activity.isFinishing());
    }
}
