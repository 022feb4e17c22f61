/*
 * Carries one dragged file's path across a Parcel: writeToParcel writes the single string, and
 * CREATOR rebuilds an instance through the Parcel constructor, which reads it back.
 */
package com.transsion.connectx.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item of a drag: for DragEventInfo.TYPE_SEND_FILE, one dragged file.
 */
public class DragEventContent implements Parcelable {
    private String path;

    public DragEventContent(String path) {
        this.path = path;
    }

    /**
     * Reads fields in the order writeToParcel writes them, so a new field must be added at the
     * same position in both.
     */
    protected DragEventContent(Parcel in) {
        path = in.readString();
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        // Zero means the written data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(path);
    }

    @Override
    public String toString() {
        return "DragEventContent{" +
                "path='" + path + '\'' +
                '}';
    }

    public static final Creator<DragEventContent> CREATOR = new Creator<DragEventContent>() {
        @Override
        public DragEventContent createFromParcel(Parcel in) {
            return new DragEventContent(in);
        }

        @Override
        public DragEventContent[] newArray(int size) {
            return new DragEventContent[size];
        }
    };
}
