/*
 * Wraps one file path as a Parcelable so that a list of paths can travel inside a drag event
 * across a Binder call. writeToParcel writes the path as a single string, and CREATOR reads it
 * back through the Parcel constructor.
 */
package com.transsion.connectx.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item of a drag: for DragEvent.TYPE_SEND_FILE, one dragged file.
 */
public class DragEventContents implements Parcelable {
    private String path;

    public DragEventContents(String path) {
        this.path = path;
    }

    protected DragEventContents(Parcel in) {
        // A null path comes back as null, since Parcel's writeString and readString both carry
        // null.
        path = in.readString();
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(path);
    }

    @Override
    public String toString() {
        return "DragEventContents{" +
                "path='" + path + '\'' +
                '}';
    }

    public static final Creator<DragEventContents> CREATOR = new Creator<DragEventContents>() {
        @Override
        public DragEventContents createFromParcel(Parcel in) {
            return new DragEventContents(in);
        }

        @Override
        public DragEventContents[] newArray(int size) {
            return new DragEventContents[size];
        }
    };
}
