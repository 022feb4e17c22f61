package com.transsion.connectx.sdk;

parcelable AudioConfig;
