package com.transsion.connectx.sdk;

import android.os.RemoteException;

import java.util.List;

/**
 * <p>
 * 说明：媒体投放状态监听回调
 */
public abstract class CastStatusListener extends CastListener.Stub {

    /**
     * 开始发送数据
     */
    @Override
    public abstract void onStart();

    /**
     * 结束投屏
     */
    @Override
    public abstract void onEnd();


    /**
     * 错误
     *
     * @param code
     */
    @Override
    public abstract void onError(int code);

    /**
     * @param files
     */
    @Override
    public abstract void onConfirmReceiveFile(List<String> files)throws RemoteException;

    /**
     * 发起文件传输确认是否接收文件
     * @param fileName
     * @param callerName
     */
    @Override
    public abstract void onConfirmRequestFile(List<String> fileName, String callerName)throws RemoteException;
}
