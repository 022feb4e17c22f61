package com.transsion.connectx.sdk;

/**
 * <p>
 * 说明：文件投放状态监听回调
 */
public abstract class FileStatusListener extends FileTransferListener.Stub {
}
