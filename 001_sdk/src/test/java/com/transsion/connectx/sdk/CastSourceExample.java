/*
 * Walks through CastSourceApi as a client app would. It connects, registers a cast listener and
 * starts the cast server, then tries each kind of cast. Next it offers two temporary files and
 * accepts them into a second folder, sends a drag, and finally stops the server. It prints each
 * result instead of asserting it, so it fails only if a call throws.
 */
package com.transsion.connectx.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.transsion.connectx.mirror.source.CastSourceService;
import com.transsion.executor.AppExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Uses CastSourceApi as a third-party app would, against the stand-in for the casting service app.
 * Run it with: mvn -q -pl 001_sdk test -Dtest=CastSourceExample
 */
@RunWith(RobolectricTestRunner.class)
public class CastSourceExample {

    /**
     * Filled by onConfirmRequestFile with the offered names, then passed back to
     * confirmReceiveFile so that every offered file is accepted.
     */
    private final List<String> offered = new ArrayList<>();

    @Test
    public void castAndSendFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CastSourceService.install();

        CastSourceApi api = CastSourceApi.getInstance(app);
        CountDownLatch connected = new CountDownLatch(1);
        // The latch lets this thread wait for the callback, whichever result it brings.
        api.connectService(app, isConnected -> {
            System.out.println("connectService: " + isConnected);
            connected.countDown();
        });
        // There is no overall timeout; the loop ends only once the callback runs. Each pass idles
        // the main looper, where Robolectric delivers the bind answer, since the connected result
        // cannot arrive otherwise.
        while (!connected.await(100, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        api.registerSourceListener(app.getPackageName(), new CastStatusListener() {
            @Override
            public void onStart() {
                System.out.println("  onStart");
            }

            @Override
            public void onEnd() {
                System.out.println("  onEnd");
            }

            @Override
            public void onError(int code) {
                System.out.println("  onError: " + code);
            }

            @Override
            public void onConfirmReceiveFile(List<String> files) {
                System.out.println("  onConfirmReceiveFile: " + files);
            }

            @Override
            public void onConfirmRequestFile(List<String> fileName, String callerName) {
                System.out.println("  onConfirmRequestFile: " + fileName + " from " + callerName);
                offered.addAll(fileName);
            }
        });

        api.startCastServer(CastSourceApi.CONNECT_TYPE_WIFI);
        // startCastServer's work is posted to the worker thread, so this wait lets getCastStatus
        // see the started server.
        awaitWorkThread();
        System.out.println("getCastStatus after startCastServer: " + api.getCastStatus());
        System.out.println("castMainScreen: " + api.castMainScreen(new VideoConfig(1920, 1080)));
        System.out.println("castAudio: " + api.castAudio(new AudioConfig(48000, 2)));
        System.out.println("castActivityInNewDisplay: "
                + api.castActivityInNewDisplay("com.example/.PlayerActivity", new VideoConfig(1280, 720)));
        System.out.println("castActivityByImplicitStart: " + api.castActivityByImplicitStart(
                new Intent(Intent.ACTION_VIEW), new VideoConfig(1280, 720)));

        File outbox = Files.createTempDirectory("outbox").toFile();
        File inbox = Files.createTempDirectory("inbox").toFile();
        List<String> paths = new ArrayList<>();
        for (String name : Arrays.asList("notes.txt", "photo.jpg")) {
            File file = new File(outbox, name);
            Files.write(file.toPath(), ("contents of " + name).getBytes());
            paths.add(file.getPath());
        }
        // Both files are offered under the caller name "example"; confirmReceiveFile must use the
        // same name to find them.
        api.sendFile(paths, CastSourceApi.SEND_FILE_MODE_SPEED, app.getPackageName(), "example");
        // After this wait the listener has stored both names in offered, which the next call
        // needs.
        awaitWorkThread();
        // Consent is true and the caller name matches, so both files are copied into inbox and
        // listed below.
        api.confirmReceiveFile(offered, inbox.getPath(), true, "example");
        for (File file : inbox.listFiles()) {
            System.out.println("received " + file.getName() + ": " + new String(Files.readAllBytes(file.toPath())));
        }

        ArrayList<DragEventContents> contents = new ArrayList<>();
        contents.add(new DragEventContents(paths.get(0)));
        // A TYPE_SEND_FILE drag becomes a second file offer, printed by the listener and also
        // added to offered.
        api.notifyDragEvents(new DragEvent(DragEvent.TYPE_SEND_FILE, contents, app.getPackageName()));
        awaitWorkThread();

        System.out.println("getCastStatus: " + api.getCastStatus());
        System.out.println("checkServicePermission: " + api.checkServicePermission());
        api.stopCastServer();
        awaitWorkThread();
        System.out.println("getCastStatus after stopCastServer: " + api.getCastStatus());
    }

    /** Waits until the calls that CastSourceApi posted to its worker thread have run. */
    private static void awaitWorkThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AppExecutor.getInstance().doOnWorkThread(done::countDown);
        // The result of await is ignored, so a worker still busy after 5 seconds lets the example
        // carry on instead of failing.
        done.await(5, TimeUnit.SECONDS);
    }
}
