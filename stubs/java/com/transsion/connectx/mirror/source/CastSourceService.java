/*
 * Stands in for the casting service app, which casts to a TV and can't be had here. It is added to 001_sdk's test sources only and never ships in the SDK.
 * It casts nothing: it keeps plain state and answers CastSourceApi's calls from it.
 */
package com.transsion.connectx.mirror.source;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.transsion.connectx.sdk.AudioConfig;
import com.transsion.connectx.sdk.CastListener;
import com.transsion.connectx.sdk.CastSourceApi;
import com.transsion.connectx.sdk.DragEvent;
import com.transsion.connectx.sdk.DragEventContents;
import com.transsion.connectx.sdk.FileTransferListener;
import com.transsion.connectx.sdk.ICastSourceApi;
import com.transsion.connectx.sdk.VideoConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class CastSourceService extends Service {

    /** onError code of a refused cast: the cast server is stopped, or no display is left. */
    public static final int ERROR_CAST_REFUSED = 1;

    private static final String PACKAGE = "com.transsion.connectx.mirror.source";
    private static final String[] CAST_PERMISSIONS =
            {Manifest.permission.RECORD_AUDIO, Manifest.permission.SYSTEM_ALERT_WINDOW};

    private int status = CastSourceApi.STATE_STOP;
    private int openDisplays;
    private int maxDisplay = Integer.MAX_VALUE;
    private boolean uibcEnabled;
    public boolean inputMethodInterceptorEnabled;
    public List<String> secureModeActivityList = Collections.emptyList();
    public final List<FileTransferListener> fileListeners = new CopyOnWriteArrayList<>();
    private final List<CastListener> castListeners = new CopyOnWriteArrayList<>();
    /** Files offered by sendFile, under their caller's name, until confirmReceiveFile. */
    private final Map<String, List<File>> offeredFiles = new ConcurrentHashMap<>();
    private final List<IBinder.DeathRecipient> deathRecipients = new CopyOnWriteArrayList<>();

    /**
     * Does the host's part: bindService of CastSourceApi's intent answers with this service's binder.
     */
    public static CastSourceService install() {
        CastSourceService service = Robolectric.setupService(CastSourceService.class);
        Intent intent = new Intent(CastSourceApi.ACTION_SERVICE).setPackage(PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PACKAGE, CastSourceService.class.getName()), service.onBind(intent));
        return service;
    }

    /** Stands for the service's process dying: tells those linked to its binder. */
    public void die() {
        for (IBinder.DeathRecipient recipient : deathRecipients) {
            recipient.binderDied();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private interface ListenerCall {
        void call(CastListener listener) throws RemoteException;
    }

    private void notifyListeners(ListenerCall call) throws RemoteException {
        for (CastListener listener : castListeners) {
            call.call(listener);
        }
    }

    private boolean acceptCast(boolean newDisplay) throws RemoteException {
        if (status == CastSourceApi.STATE_STOP || (newDisplay && openDisplays >= maxDisplay)) {
            notifyListeners(listener -> listener.onError(ERROR_CAST_REFUSED));
            return false;
        }
        if (newDisplay) {
            openDisplays++;
        }
        status = CastSourceApi.STATE_CASTING;
        notifyListeners(CastListener::onStart);
        return true;
    }

    private final ICastSourceApi.Stub binder = new ICastSourceApi.Stub() {
        /** As from another process: callers get a Proxy, so every call crosses a Parcel. */
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // Android's Binder.queryLocalInterface returns the owning interface when the
            // descriptor matches, which lets a caller in the same process skip marshalling. This
            // stub always returns null.
            return null;
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            // A local Android Binder ignores linkToDeath because it cannot die on its own. Here
            // the recipient is kept so that die() can call it.
            deathRecipients.add(recipient);
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            // Android's local Binder.unlinkToDeath does nothing and returns true. This stub
            // returns false for a recipient it never held.
            return deathRecipients.remove(recipient);
        }

        @Override
        public int getCastStatus() {
            return status;
        }

        @Override
        public void startCastServer(int type) {
            status = CastSourceApi.STATE_WAITING;
        }

        @Override
        public void stopCastServer() throws RemoteException {
            status = CastSourceApi.STATE_STOP;
            openDisplays = 0;
            notifyListeners(CastListener::onEnd);
        }

        @Override
        public boolean castMainScreen(VideoConfig videoConfig) throws RemoteException {
            return acceptCast(false);
        }

        @Override
        public boolean castAudio(AudioConfig audioConfig) throws RemoteException {
            return acceptCast(false);
        }

        @Override
        public void dragEvents(DragEvent dragEvent) throws RemoteException {
            if (dragEvent.getType() == DragEvent.TYPE_SEND_FILE) {
                List<String> paths = new ArrayList<>();
                for (DragEventContents contents : dragEvent.getContents()) {
                    paths.add(contents.getPath());
                }
                sendFile(paths, CastSourceApi.SEND_FILE_MODE_SPEED, dragEvent.getPackageName(),
                        dragEvent.getPackageName());
            }
        }

        @Override
        public void enableUIBC(boolean enable) {
            uibcEnabled = enable;
        }

        @Override
        public void enableInputMethodInterceptor(boolean enable) {
            inputMethodInterceptorEnabled = enable;
        }

        @Override
        public void setSecureModeActivityList(List<String> list) {
            secureModeActivityList = list;
        }

        @Override
        public void setMaxDisplay(int max) {
            maxDisplay = max;
        }

        @Override
        public boolean castActivityInNewDisplay(String activityPath, VideoConfig videoConfig) throws RemoteException {
            return acceptCast(true);
        }

        @Override
        public boolean castActivity(String activityPath, int displayId) throws RemoteException {
            return acceptCast(false);
        }

        @Override
        public void registerCastListener(String packageName, CastListener listener) {
            castListeners.add(listener);
        }

        @Override
        public void unregisterCastListener(CastListener listener) {
            castListeners.removeIf(kept -> kept.asBinder() == listener.asBinder());
        }

        @Override
        public boolean castActivityByImplicitStart(Intent intent, VideoConfig videoConfig) throws RemoteException {
            return acceptCast(true);
        }

        @Override
        public List<String> checkServicePermission() {
            List<String> missing = new ArrayList<>();
            for (String permission : CAST_PERMISSIONS) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            return missing;
        }

        @Override
        public void sendFile(List<String> path, int mode, String pkgName, String callerName) throws RemoteException {
            List<File> files = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (String filePath : path) {
                File file = new File(filePath);
                files.add(file);
                names.add(file.getName());
            }
            offeredFiles.put(callerName, files);
            notifyListeners(listener -> listener.onConfirmRequestFile(names, callerName));
        }

        @Override
        public void confirmReceiveFile(List<String> receivedFiles, String savePath, boolean isAgreeReceiveFile,
                                       String callerName) throws RemoteException {
            List<File> offered = offeredFiles.remove(callerName);
            if (!isAgreeReceiveFile || offered == null) {
                return;
            }
            List<String> written = new ArrayList<>();
            for (File file : offered) {
                if (receivedFiles.contains(file.getName())) {
                    File target = new File(savePath, file.getName());
                    try {
                        Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    written.add(target.getPath());
                }
            }
            notifyListeners(listener -> listener.onConfirmReceiveFile(written));
        }

        @Override
        public void registerFileListener(String packageName, FileTransferListener listener) {
            fileListeners.add(listener);
        }

        @Override
        public boolean isMotionControlByPc(long timeMill) {
            return uibcEnabled;
        }
    };
}
