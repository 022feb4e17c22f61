package com.transsion.connectx.sdk;

/**
 * Cast and file callbacks from the casting service app; CastStatusListener implements it.
 */
interface CastListener {
    void onStart();

    void onEnd();

    void onError(int code);

    void onConfirmReceiveFile(in List<String> files);

    void onConfirmRequestFile(in List<String> fileName, String callerName);
}
