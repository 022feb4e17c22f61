/*
 * Drives CastSourceApi from the client side against a CastSourceService installed in Robolectric,
 * so every call goes through that service's Binder. Each test clears the API's static singleton
 * and then connects; the bind is answered on the main looper, which the tests idle by hand. Many
 * tests also start the cast server, and those calls run on AppExecutor's single worker thread, so
 * awaitWorkThread queues a latch behind them and waits for it. A shared listener logs every
 * callback as a string in calls, and the assertions compare those strings and the service's public
 * fields. The tests that make the action unbindable check what each call returns when no service
 * answers.
 */
package com.transsion.connectx.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.transsion.connectx.mirror.source.CastSourceService;
import com.transsion.executor.AppExecutor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * CastSourceApi as a third-party app calls it, against the stand-in for the casting service app.
 */
@RunWith(RobolectricTestRunner.class)
public class CastSourceApiTest {

    /**
     * Gives each test its own files to send and an inbox to receive them; JUnit deletes them after
     * the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final VideoConfig video = new VideoConfig(1920, 1080);
    /**
     * Copy-on-write because callbacks such as onEnd and onConfirmRequestFile are added on
     * AppExecutor's worker thread while the test thread reads the list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Turns each callback into one string; for example, onError with code 1 becomes "onError 1".
     * This lets tests assert the exact sequence of events with a single list comparison.
     */
    private final CastStatusListener listener = new CastStatusListener() {
        @Override
        public void onStart() {
            calls.add("onStart");
        }

        @Override
        public void onEnd() {
            calls.add("onEnd");
        }

        @Override
        public void onError(int code) {
            calls.add("onError " + code);
        }

        @Override
        public void onConfirmReceiveFile(List<String> files) {
            calls.add("onConfirmReceiveFile " + files);
        }

        @Override
        public void onConfirmRequestFile(List<String> fileName, String callerName) {
            calls.add("onConfirmRequestFile " + fileName + " " + callerName);
        }
    };
    private CastSourceService service;

    @Before
    public void resetInstance() throws Exception {
        // Clears CastSourceApi's static instance by reflection so that getInstance builds a fresh
        // API for this test's service. Without this, a test would reuse the previous test's
        // binding and listeners.
        Field instance = CastSourceApi.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private CastSourceApi connect() {
        // install has to run before getInstance, so that the bind the API starts is answered with
        // this service's binder.
        service = CastSourceService.install();
        CastSourceApi api = CastSourceApi.getInstance(app);
        // Delivers the onServiceConnected that Robolectric queued on the main looper; until then
        // isServiceAvailable stays false.
        shadowOf(Looper.getMainLooper()).idle();
        return api;
    }

    private CastSourceApi connectAndStart() throws InterruptedException {
        CastSourceApi api = connect();
        api.startCastServer(CastSourceApi.CONNECT_TYPE_WIFI);
        awaitWorkThread();
        return api;
    }

    /** Waits until the calls that CastSourceApi posted to its worker thread have run. */
    private static void awaitWorkThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The worker runs tasks one at a time in posting order, so this countdown runs only after
        // every task CastSourceApi posted before it.
        AppExecutor.getInstance().doOnWorkThread(done::countDown);
        // Fails the test if the worker is still busy after 5 seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Idles the main looper, where bindService answers, until the listener is called. */
    private List<Boolean> awaitConnectResult(CastSourceApi api) throws InterruptedException {
        List<Boolean> results = new CopyOnWriteArrayList<>();
        api.connectService(app, results::add);
        // The 15-second limit leaves room for the unanswered case, which reports false only after
        // the checks run out, about 10 seconds in.
        long end = System.currentTimeMillis() + 15000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping between idles lets the scheduler thread run its checks and call the
            // listener.
            Thread.sleep(50);
        }
        return results;
    }

    @Test
    public void connectServiceReportsTrueOnceBound() throws Exception {
        service = CastSourceService.install();
        CastSourceApi api = CastSourceApi.getInstance(app);
        // The main looper has not been idled yet, so the bind is still unanswered and the API
        // reports no service.
        assertFalse(api.isServiceAvailable());

        List<Boolean> results = awaitConnectResult(api);
        assertEquals(Collections.singletonList(true), results);
        assertTrue(api.isServiceAvailable());
        // The check cancelled itself: no second result comes a second later.
        Thread.sleep(1500);
        assertEquals(Collections.singletonList(true), results);
        // The overload without a callback answers at once and returns true now that the binder is
        // held.
        assertTrue(api.connectService(app));
    }

    @Test
    public void connectServiceReportsFalseOnceAfterTenChecksWhenNothingAnswers() throws Exception {
        // Robolectric's bindService then fails for this action, so no connection ever arrives.
        shadowOf(app).declareActionUnbindable(CastSourceApi.ACTION_SERVICE);
        CastSourceApi api = CastSourceApi.getInstance(app);
        long start = System.currentTimeMillis();

        assertEquals(Collections.singletonList(false), awaitConnectResult(api));
        // The single false result is held back until the last check, so at least 9.5 seconds have
        // passed.
        assertTrue(System.currentTimeMillis() - start >= 9500);
        assertFalse(api.isServiceAvailable());
    }

    @Test
    public void disconnectClearsStateAndBindsAgainAndBinderDeathClearsIt() {
        CastSourceApi api = connect();
        assertTrue(api.isServiceAvailable());

        // Calls onServiceDisconnected on the API's recorded connection directly, as the system
        // would when the service process goes away.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(
                new ComponentName("com.transsion.connectx.mirror.source", CastSourceService.class.getName()));
        // The API forgets the binder at once and rebinds; idling the looper delivers the new
        // connection.
        assertFalse(api.isServiceAvailable());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(api.isServiceAvailable());

        // die fires the death recipients the API linked to the binder. The API then reports no
        // service and falls back to STATE_STOP.
        service.die();
        assertFalse(api.isServiceAvailable());
        assertEquals(CastSourceApi.STATE_STOP, api.getCastStatus());
    }

    @Test
    public void castServerStartsAndStops() throws Exception {
        CastSourceApi api = connectAndStart();
        // startCastServer only moves the service to STATE_WAITING, and getCastStatus reads that
        // status back through the binder.
        assertEquals(CastSourceApi.STATE_WAITING, api.getCastStatus());

        api.stopCastServer();
        awaitWorkThread();
        assertEquals(CastSourceApi.STATE_STOP, api.getCastStatus());
    }

    @Test
    public void castMainScreen() throws Exception {
        CastSourceApi api = connectAndStart();
        // The cast is accepted only because the server was started first, and the service's status
        // becomes STATE_CASTING.
        assertTrue(api.castMainScreen(video));
        assertEquals(CastSourceApi.STATE_CASTING, api.getCastStatus());
    }

    @Test
    public void castAudio() throws Exception {
        CastSourceApi api = connectAndStart();
        assertTrue(api.castAudio(new AudioConfig(48000, 2)));
        assertEquals(CastSourceApi.STATE_CASTING, api.getCastStatus());
    }

    @Test
    public void castActivities() throws Exception {
        CastSourceApi api = connectAndStart();
        // No display limit is set, so this new-display cast and the implicit start below are both
        // accepted.
        assertTrue(api.castActivityInNewDisplay("com.example/.PlayerActivity", video));
        assertTrue(api.castActivity("com.example/.PlayerActivity", 1));
        assertTrue(api.castActivityByImplicitStart(new Intent(Intent.ACTION_VIEW), video));
    }

    @Test
    public void sourceListenerGetsCallsUntilUnregistered() throws Exception {
        CastSourceApi api = connect();
        api.registerSourceListener(app.getPackageName(), listener);
        // Before startCastServer the service refuses the cast: the call returns false and sends
        // onError with ERROR_CAST_REFUSED, which is the first entry logged.
        assertFalse(api.castMainScreen(video));
        api.startCastServer(CastSourceApi.CONNECT_TYPE_WIFI);
        awaitWorkThread();
        api.castMainScreen(video);
        api.stopCastServer();
        awaitWorkThread();
        // The order is the refusal, then onStart from the accepted cast, then onEnd from
        // stopCastServer.
        assertEquals(Arrays.asList("onError " + CastSourceService.ERROR_CAST_REFUSED, "onStart", "onEnd"), calls);

        api.unregisterSourceListener(listener);
        // The server is stopped, so this cast is refused. An onError would be logged here if the
        // listener were still registered, so the count staying at 3 shows the unregistration
        // worked.
        api.castMainScreen(video);
        assertEquals(3, calls.size());
    }

    @Test
    public void inputSettingsReachTheService() {
        CastSourceApi api = connect();
        // Answers with the service's UIBC flag, which stays false until enableUIBC(true).
        assertFalse(api.isMotionControlByPc(100));
        api.enableUIBC(true);
        assertTrue(api.isMotionControlByPc(100));
        api.enableInputMethodInterceptor(true);
        assertTrue(service.inputMethodInterceptorEnabled);
    }

    @Test
    public void castSettingsReachTheService() throws Exception {
        CastSourceApi api = connectAndStart();
        List<String> secure = Collections.singletonList("com.example:com.example.PayActivity");
        api.setSecureModeActivityList(secure);
        // Compared with equals, since the list reaches the service through the binder.
        assertEquals(secure, service.secureModeActivityList);

        // With one display allowed, the first new-display cast takes it and the second is refused.
        api.setMaxDisplay(1);
        assertTrue(api.castActivityInNewDisplay("com.example/.A", video));
        assertFalse(api.castActivityInNewDisplay("com.example/.B", video));
    }

    @Test
    public void checkServicePermissionListsThoseNotGranted() {
        // Only RECORD_AUDIO is granted, so SYSTEM_ALERT_WINDOW is the only permission the service
        // lists as missing.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(Collections.singletonList(Manifest.permission.SYSTEM_ALERT_WINDOW),
                connect().checkServicePermission());
    }

    @Test
    public void sentFilesAreSavedOnlyWhenAccepted() throws Exception {
        CastSourceApi api = connect();
        api.registerSourceListener(app.getPackageName(), listener);
        // An empty FileStatusListener; the test checks only that the service ends up holding
        // exactly one file listener.
        api.registerFileListener(app.getPackageName(), new FileStatusListener() {
        });
        assertEquals(1, service.fileListeners.size());
        List<String> names = Arrays.asList("a.txt", "b.txt");
        List<String> paths = new ArrayList<>();
        for (String name : names) {
            File file = folder.newFile(name);
            Files.write(file.toPath(), ("data of " + name).getBytes());
            paths.add(file.getPath());
        }
        File inbox = folder.newFolder("inbox");
        // The first round refuses, which writes nothing and drops the offer. That is why each
        // round calls sendFile again before confirming.
        for (boolean agree : new boolean[]{false, true}) {
            api.sendFile(paths, CastSourceApi.SEND_FILE_MODE_SPEED, app.getPackageName(), "caller");
            awaitWorkThread();
            // Removing index 0 consumes this round's offer callback, so the next round's offer is
            // again at index 0.
            assertEquals("onConfirmRequestFile " + names + " caller", calls.remove(0));
            api.confirmReceiveFile(names, inbox.getPath(), agree, "caller");
            // Accepting copies both named files into the inbox; refusing leaves it empty.
            assertEquals(agree ? 2 : 0, inbox.list().length);
        }
        File a = new File(inbox, "a.txt");
        assertArrayEquals("data of a.txt".getBytes(), Files.readAllBytes(a.toPath()));
        // After the refused offers were removed, calls starts with the accepted round's
        // onConfirmReceiveFile, which lists the target paths inside the inbox.
        assertEquals("onConfirmReceiveFile " + Arrays.asList(a.getPath(), new File(inbox, "b.txt").getPath()),
                calls.get(0));
    }

    @Test
    public void dragEventReachesTheServiceWithItsContents() throws Exception {
        CastSourceApi api = connect();
        api.registerSourceListener(app.getPackageName(), listener);
        ArrayList<DragEventContents> contents = new ArrayList<>();
        contents.add(new DragEventContents("/sdcard/a.txt"));
        contents.add(new DragEventContents("/sdcard/b.txt"));

        // The service turns a TYPE_SEND_FILE drag into a file offer. The sender package becomes
        // the caller name, and only the file names reach the listener.
        api.notifyDragEvents(new DragEvent(DragEvent.TYPE_SEND_FILE, contents, "com.example.sender"));
        awaitWorkThread();
        assertEquals(Collections.singletonList("onConfirmRequestFile [a.txt, b.txt] com.example.sender"), calls);
    }

    @Test
    public void everyCallFallsBackWhileTheServiceIsUnavailable() throws Exception {
        shadowOf(app).declareActionUnbindable(CastSourceApi.ACTION_SERVICE);
        CastSourceApi api = CastSourceApi.getInstance(app);
        // Idles the looper so the failed bind has been handled before the checks run.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(api.isServiceAvailable());
        // Without a binder, the overload without a callback returns false at once.
        assertFalse(api.connectService(app));
        assertEquals(CastSourceApi.STATE_STOP, api.getCastStatus());
        assertFalse(api.castMainScreen(video));
        assertFalse(api.castAudio(new AudioConfig(48000, 2)));
        assertFalse(api.castActivityInNewDisplay("com.example/.A", video));
        assertFalse(api.castActivity("com.example/.A", 1));
        assertFalse(api.castActivityByImplicitStart(new Intent(Intent.ACTION_VIEW), video));
        assertFalse(api.isMotionControlByPc(100));
        // Falls back to an empty list, not to the full list of permissions.
        assertEquals(Collections.emptyList(), api.checkServicePermission());
        assertFalse(api.notifyDragEvents(new DragEvent(DragEvent.TYPE_SEND_FILE, new ArrayList<>(), "p")));
        // The rest only log.
        api.confirmReceiveFile(Collections.singletonList("a.txt"), "/tmp", true, "caller");
        api.enableUIBC(true);
        api.registerSourceListener("p", listener);
    }

    @Test
    public void configsComeBackFromAParcel() {
        // Both configs are written back to back into one Parcel and read in the same order. Each
        // CREATOR reads exactly its own two ints, so the audio read starts where the video read
        // ended.
        Parcel parcel = Parcel.obtain();
        new VideoConfig(1920, 1080).writeToParcel(parcel, 0);
        new AudioConfig(48000, 2).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        VideoConfig video = VideoConfig.CREATOR.createFromParcel(parcel);
        AudioConfig audio = AudioConfig.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(1920, video.getWidth());
        assertEquals(1080, video.getHeight());
        assertEquals(48000, audio.getSampleRate());
        assertEquals(2, audio.getChannelCount());
    }
}
