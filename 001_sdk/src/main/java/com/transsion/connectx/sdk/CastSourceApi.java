/*
 * Wraps a bound remote casting service behind one shared instance per process. Creating the
 * instance starts a bind by action and package, and the ServiceConnection stores the binder
 * interface while a death recipient clears it. Every public call forwards to that interface. Each
 * forwarding method first copies the volatile remoteInterface into a local and checks
 * isServiceAvailable. It returns a fallback (STATE_STOP, false, an empty list or nothing) when the
 * service is absent or a RemoteException occurs. Starting and stopping the server, drag events and
 * file sending are queued on the AppExecutor worker thread rather than run on the caller's thread.
 */
package com.transsion.connectx.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.transsion.executor.AppExecutor;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * 说明：供第三方APP参考，输入发布视频或者音频到大屏
 */
public class CastSourceApi {

    private static final String TAG = "CastSourceApi";

    /**
     * The action is paired with PACKAGE_SERVICE in connectService, so the bind intent names one
     * target package explicitly.
     */
    public static final String ACTION_SERVICE = "com_transsion_connectx_source_api";
    /********************* 对外开放能力 ************************/
    private static final String PACKAGE_SERVICE = "com.transsion.connectx.mirror.source";
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile CastSourceApi instance;
    /**
     * Held weakly and read back only in onServiceDisconnected to rebind; if the reference has been
     * cleared, the reconnect is simply skipped.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Set by onServiceConnected and cleared on disconnect or binder death, which run on other
     * threads than the callers, hence volatile along with remoteInterface.
     */
    private volatile boolean serviceConnected = false;
    private volatile ICastSourceApi remoteInterface;
    private AppExecutor mAppExecutor = AppExecutor.getInstance();

    /**
     * Binding starts here, but the connection arrives asynchronously, so calls made right after
     * getInstance may still find the service unavailable.
     */
    private CastSourceApi(Context context) {
        contextRef = new WeakReference<>(context);
        connectService(context);
    }

    /**
     * Only the context from the first call is kept; later calls get the same instance whatever
     * context they pass.
     */
    @WorkerThread
    public static CastSourceApi getInstance(Context context) {
        if (instance == null) {
            synchronized (CastSourceApi.class) {
                if (instance == null) {
                    instance = new CastSourceApi(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns STATE_STOP both when no binder is bound and when the remote call throws, so a
     * stopped cast and a missing service look the same to the caller.
     */
    public int getCastStatus() {
        // A local copy keeps the check and the call on the same reference, since binderDied may
        // null the field between them.
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            Log.e(TAG, "getCastStatus: failed,service not available");
            return STATE_STOP;
        }
        try {
            return remote.getCastStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
            return STATE_STOP;
        }
    }


    /**
     * service是否可用
     *
     * @return
     */
    public boolean isServiceAvailable() {
        // Both conditions are needed because onServiceConnected sets the flag before the
        // interface, while the disconnect and death paths clear them together.
        return serviceConnected && remoteInterface != null;
    }

    /**
     * 连接服务
     *
     * @param context
     * @return
     */
    public boolean connectService(Context context) {
        // Returns true only when a connection already exists; otherwise it issues a bind request
        // and returns false, even though the connection may arrive moments later through sc.
        if (serviceConnected) {
            return true;
        }

        Intent intent = new Intent(ACTION_SERVICE);
        intent.setPackage(PACKAGE_SERVICE);
        // Binding through the application context ties the connection to the process rather than
        // to one activity; BIND_AUTO_CREATE starts the service if it is not already running.
        context.getApplicationContext().bindService(intent, sc, Context.BIND_AUTO_CREATE);
        return false;
    }

    /**
     * 连接service，结果接口
     */
    public interface ServiceConnectResultListener {
        void onConnectResult(boolean isConnected);

    }

    /**
     * 连接服务
     *
     * @param context
     * @param listener
     */
    public void connectService(Context context, @NonNull ServiceConnectResultListener listener) {
        // When already connected, the listener is answered synchronously on the caller's thread;
        // otherwise the answer comes later from the scheduled executor.
        if (connectService(context)) {
            listener.onConnectResult(true);
            return;
        }
        Runnable checkConnectServiceRunnable = new Runnable() {
            @Override
            public void run() {
                if (isServiceAvailable()) {
                    // 服务已经连接，停止定时stop
                    listener.onConnectResult(true);
                    // The check cancels itself once the listener has been told true, so the
                    // periodic polling stops.
                    mAppExecutor.scheduledExecutor().cancel(this);
                } else {
                    // 服务未连接，尝试重新连接
                    connectService(context);
                }
            }
        };
        // The timeout runnable reports false. It is passed to postIntervalRange alongside the
        // periodic check, and each run of that check calls connectService again while the service
        // is still unavailable.
        Runnable timeoutRunnable = () -> listener.onConnectResult(false);
        // 连接超时时间设置
        mAppExecutor.scheduledExecutor().postIntervalRange(checkConnectServiceRunnable, timeoutRunnable, 1000, 1000L, 10);

    }

    public void startCastServer(int type) {
        // The call is queued on the worker thread, so failures are only logged and the caller gets
        // no result back.
        mAppExecutor.doOnWorkThread(() -> {
            ICastSourceApi remote = remoteInterface;
            if (!isServiceAvailable() || remote == null) {
                Log.e(TAG, "startCastServer: failed,service not available");
                return;
            }
            try {
                remote.startCastServer(type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        });
    }

    public void stopCastServer() {
        mAppExecutor.doOnWorkThread(() -> {
            ICastSourceApi remote = remoteInterface;
            if (!isServiceAvailable() || remote == null) {
                Log.e(TAG, "stopCastServer: failed,service not available");
                return;
            }
            try {
                remote.stopCastServer();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 开始投放视频
     **/
    public boolean castMainScreen(VideoConfig videoConfig) {
        // Returns the service's answer; false covers both an unbound service and a
        // RemoteException.
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            Log.e(TAG, "castMainScreen: failed,service not available");
            return false;
        }
        try {
            return remote.castMainScreen(videoConfig);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 开始投放音频
     *
     **/
    public boolean castAudio(AudioConfig audioConfig) {
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            Log.e(TAG, "castAudio: failed,service not available");
            return false;
        }
        try {
            return remote.castAudio(audioConfig);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 拖拽分享事件传递
     * 拖拽进行时的
     *
     * @param dragEvent
     * @return
     */
    public boolean notifyDragEvents(DragEvent dragEvent) {
        // The event is forwarded later on the worker thread, so the boolean returned below is
        // fixed and does not carry the remote outcome.
        mAppExecutor.doOnWorkThread(() -> {
            ICastSourceApi remote = remoteInterface;
            if (!isServiceAvailable() || remote == null) {
                Log.e(TAG, "dragEvents: failed,service not available");
                return;
            }
            try {
                remote.dragEvents(dragEvent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        });
        return false;
    }

    /**
     * 开启UIBC输入事件监听，接收UIBC事件后会回调输入事件，需用户手动调注入拦截方法给系统分发事件
     * <p>
     * 1.手机操作投屏屏幕
     * 2.用户触摸电视，输入事件传到手机端
     * 3.需要用户拿到输入事件进行注入，才能让手机响应
     *
     **/
    public void enableUIBC(boolean enable) {
        // Unlike the queued methods, this method and the setters after it make the binder call on
        // the caller's own thread.
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            Log.e(TAG, "enableUIBC: failed,service not available");
            return;
        }
        try {
            remote.enableUIBC(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置开启输入法拦截器，尤其是手机作为发送端是从第三方设备(手柄)拿到了输入文字事件
     *
     * @param enable
     */
    public void enableInputMethodInterceptor(boolean enable) {
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            Log.e(TAG, "enableInputMethodInterceptor: failed,service not available");
            return;
        }
        try {
            remote.enableInputMethodInterceptor(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 安全模式投放白名单设置
     * 当某些应用触发安全模式时，或者需要投放某界面时，可以将其包名/activity路径加入白名单
     *
     * @param list package:activity
     */
    public void setSecureModeActivityList(List<String> list) {
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            Log.e(TAG, "setSecureModeActivityList: failed,service not available");
            return;
        }
        try {
            remote.setSecureModeActivityList(list);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置应用可投放的屏幕数量最大值
     *
     * @param maxDisplay
     */
    public void setMaxDisplay(int maxDisplay) {
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            Log.e(TAG, "setMaxDisplay: failed,service not available");
            return;
        }
        try {
            remote.setMaxDisplay(maxDisplay);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 投放指定activity到新的独立虚拟屏幕中
     *
     * @param activityPath 要投放的activity
     * @param videoConfig  视频配置
     **/
    public boolean castActivityInNewDisplay(String activityPath, VideoConfig videoConfig) {
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            Log.e(TAG, "castActivityInNewDisplay: failed,service not available");
            return false;
        }
        try {
            return remote.castActivityInNewDisplay(activityPath, videoConfig);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 投放指定activity到指定的虚拟屏幕中
     *
     * @param activityPath 要投放的activity
     * @param displayId    目标屏幕id
     */
    public boolean castActivity(String activityPath, int displayId) {
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            Log.e(TAG, "castActivity: failed,service not available");
            return false;
        }
        try {
            return remote.castActivity(activityPath, displayId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 自定义视频投屏实现跨端呼醒, 建议调用此方法设置监听器,
     *
     * @param listener 投屏状态监听
     */
    public void registerSourceListener(String packageName, CastStatusListener listener) {
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            Log.e(TAG, "registerSourceListener: failed,service not available");
            return;
        }
        try {
            remote.registerCastListener(packageName, listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注销监听
     *
     * @param listener
     */
    public void unregisterSourceListener(CastListener listener) {
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            Log.e(TAG, "unregisterSourceListener: failed,service not available");
            return;
        }
        try {
            remote.unregisterCastListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐式方式启动activity
     *
     * @param intent
     */
    public boolean castActivityByImplicitStart(Intent intent, VideoConfig videoConfig) {
        // Unlike the other forwarding methods, this one returns false without logging when the
        // service is unavailable.
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            return false;
        }
        try {
            return remote.castActivityByImplicitStart(intent, videoConfig);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * service检查 是否支持投屏
     *
     * @return service返回的检查结果，服务不可用时为空列表
     */
    public List<String> checkServicePermission() {
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            // Returns an empty list rather than null on failure, so callers can iterate the result
            // without a null check.
            Log.e(TAG, "registerSourceListener: failed,service not available");
            return Collections.emptyList();
        }
        try {
            return remote.checkServicePermission();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    /**
     * 发送文件
     *
     * @param path       发送文件的路径
     * @param mode       传输模式 0:速度优先
     * @param pkgName    文件发送方的包名
     * @param callerName 文件发送方调用sdk设置的key
     * @throws RemoteException
     */
    public void sendFile(List<String> path, int mode, String pkgName, String callerName) throws RemoteException {
        // Although the method is declared to throw RemoteException, the remote call runs later on
        // the worker thread and is caught there, so no exception reaches the caller.
        mAppExecutor.doOnWorkThread(() -> {
            ICastSourceApi remote = remoteInterface;
            if (!isServiceAvailable() || remote == null) {
                Log.e(TAG, "sendFile: failed,service not available");
                return;
            }
            try {
                remote.sendFile(path, mode, pkgName, callerName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * 确认接收文件
     *
     * @param receivedFiles     接收到的文件
     * @param savePath          保存文件路径
     * @param isAgreeReceiveFile   接收方同意/拒绝接收文件
     * @param callerName        用于判断是哪个文件发送方的请求，针对多个文件发送方的情况
     * @throws RemoteException
     */
    public void confirmReceiveFile(List<String> receivedFiles, String savePath, boolean isAgreeReceiveFile, String callerName) throws RemoteException {
        // Runs synchronously, unlike sendFile; a missing service only logs and returns.
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            Log.e(TAG, "downloadFile: failed,service not available");
            return;
        }
        try {
            remote.confirmReceiveFile(receivedFiles, savePath, isAgreeReceiveFile, callerName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册更新文件传输listener, 建议调用此方法设置监听器
     */
    public void registerFileListener(String packageName, FileTransferListener listener) {
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            Log.e(TAG, "registerFileListener: failed,service not available");
            return;
        }
        try {
            remote.registerFileListener(packageName, listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询当前是否由pc进行操作控制
     *
     * @param timeMill 传给service的检查时长
     * @return
     */
    public boolean isMotionControlByPc(long timeMill) {
        // timeMill is passed through unchanged; false means either that the PC is not in control
        // or that the service is unreachable.
        ICastSourceApi remote = remoteInterface;
        if (!isServiceAvailable() || remote == null) {
            Log.e(TAG, "isControlByPc: failed,service not available");
            return false;
        }
        try {
            return remote.isMotionControlByPc(timeMill);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    /********************* 对外开放能力 ************************/


    /* 连接断开，重试逻辑 */
    private final ServiceConnection sc = new ServiceConnection() {

        // serviceConnected is set before remoteInterface, so isServiceAvailable stays false until
        // both are in place.
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceConnected = true;
            Log.i(TAG, "onServiceConnected: ");
            remoteInterface = ICastSourceApi.Stub.asInterface(service);
            try {
                // Linking to death lets deathRecipient clear the state if the service process
                // dies. If linking fails, only the stack trace is printed and the interface stays
                // in use.
                remoteInterface.asBinder().linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Clears both fields so that every forwarding method falls back, then rebinds through the
        // weakly held context if it is still alive.
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
            remoteInterface = null;
            Context context = contextRef.get();
            Log.i(TAG, "onServiceDisconnected: ");
            if (context != null) {
                Log.i(TAG, "onServiceDisconnected: try to reconnect");
                connectService(context);
            }
        }
    };
    /* 死亡回调 */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // Unlinks and clears only while an interface is still stored. A death that arrives
            // after onServiceDisconnected has already cleared it changes nothing but the log, and
            // this path starts no reconnect.
            ICastSourceApi remote = remoteInterface;
            if (remote != null) {
                remote.asBinder().unlinkToDeath(this, 0);
                remoteInterface = null;
                serviceConnected = false;
            }
            Log.d(TAG, "binderDied()");
        }
    };

    /**
     * Cast states returned by getCastStatus; STATE_STOP also serves as the fallback when the
     * service is unreachable.
     */
    public static final int STATE_CASTING = 1;
    public static final int STATE_WAITING = 2;
    public static final int STATE_STOP = 3;
    public static final int CONNECT_TYPE_ADB = 1;
    public static final int CONNECT_TYPE_P2P = 2;
    public static final int CONNECT_TYPE_WIFI = 3;

    /**
     * Mode value for sendFile's mode argument, which its documentation describes as 0 for speed
     * priority.
     */
    public static final int SEND_FILE_MODE_SPEED = 0;

}
