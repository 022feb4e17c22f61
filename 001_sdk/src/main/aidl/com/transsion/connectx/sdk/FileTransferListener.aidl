package com.transsion.connectx.sdk;

/**
 * File transfer callbacks; FileStatusListener extends its Stub.
 */
interface FileTransferListener {
}
