package com.transsion.connectx.sdk;

parcelable DragEvent;
