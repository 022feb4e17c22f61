/*
 * Packs a file descriptor and a byte count so both can cross a Binder call as one Parcelable
 * object. writeToParcel and the Parcel constructor handle the same two fields in the same order,
 * descriptor first and size second.
 */
package com.transsion.connectx.sdk;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public class DragEvent implements Parcelable {
    private ParcelFileDescriptor pfd;
    private int dragByteSize;

    public DragEvent(ParcelFileDescriptor pfd, int dragByteSize) {
        this.pfd = pfd;
        this.dragByteSize = dragByteSize;
    }

    /**
     * Reads the descriptor before the int to match the order writeToParcel uses; if either side is
     * reordered, the stream is misread.
     */
    protected DragEvent(Parcel in) {
        pfd = in.readFileDescriptor();
        dragByteSize = in.readInt();
    }

    public ParcelFileDescriptor getPfd() {
        return pfd;
    }

    public void setPfd(ParcelFileDescriptor pfd) {
        this.pfd = pfd;
    }

    public int getDragByteSize() {
        return dragByteSize;
    }

    public void setDragByteSize(int dragByteSize) {
        this.dragByteSize = dragByteSize;
    }


    @Override
    public String toString() {
        return "DragEvent{" +
                "pfd=" + pfd +
                "dragByteSize=" + dragByteSize +
                '}';
    }

    public static final Creator<DragEvent> CREATOR = new Creator<DragEvent>() {
        @Override
        public DragEvent createFromParcel(Parcel in) {
            return new DragEvent(in);
        }

        @Override
        public DragEvent[] newArray(int size) {
            return new DragEvent[size];
        }
    };

    @Override
    public int describeContents() {
        // Flags that this parcel carries a file descriptor, which writeToParcel writes.
        return CONTENTS_FILE_DESCRIPTOR;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // pfd must be non-null here, because getFileDescriptor is called on it directly.
        parcel.writeFileDescriptor(pfd.getFileDescriptor());
        parcel.writeInt(dragByteSize);
    }
}
