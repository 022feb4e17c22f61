package com.transsion.connectx.sdk;

parcelable VideoConfig;
