package com.transsion.connectx.sdk;

import android.content.Intent;
import com.transsion.connectx.sdk.AudioConfig;
import com.transsion.connectx.sdk.CastListener;
import com.transsion.connectx.sdk.DragEvent;
import com.transsion.connectx.sdk.FileTransferListener;
import com.transsion.connectx.sdk.VideoConfig;

/**
 * The casting service app's interface, bound by CastSourceApi.
 */
interface ICastSourceApi {
    int getCastStatus();

    void startCastServer(int type);

    void stopCastServer();

    boolean castMainScreen(in VideoConfig videoConfig);

    boolean castAudio(in AudioConfig audioConfig);

    void dragEvents(in DragEvent dragEvent);

    void enableUIBC(boolean enable);

    void enableInputMethodInterceptor(boolean enable);

    void setSecureModeActivityList(in List<String> list);

    void setMaxDisplay(int maxDisplay);

    boolean castActivityInNewDisplay(String activityPath, in VideoConfig videoConfig);

    boolean castActivity(String activityPath, int displayId);

    void registerCastListener(String packageName, CastListener listener);

    void unregisterCastListener(CastListener listener);

    boolean castActivityByImplicitStart(in Intent intent, in VideoConfig videoConfig);

    List<String> checkServicePermission();

    void sendFile(in List<String> path, int mode, String pkgName, String callerName);

    void confirmReceiveFile(in List<String> receivedFiles, String savePath, boolean isAgreeReceiveFile, String callerName);

    void registerFileListener(String packageName, FileTransferListener listener);

    boolean isMotionControlByPc(long timeMill);
}
