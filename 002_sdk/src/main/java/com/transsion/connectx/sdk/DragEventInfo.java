/*
 * Describes a drag operation for transfer over Binder: a type code, a list of DragEventContent
 * items and a package name. The Parcel constructor reads the list, then the type, then the string,
 * in the same order that writeToParcel writes them, so the two must change together.
 */
package com.transsion.connectx.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DragEventInfo implements Parcelable {

    /**
     * This is the only type value the class defines; the type field is a plain int and is never
     * checked against it.
     */
    public static final int TYPE_SEND_FILE = 1;

    private ArrayList<DragEventContent> contents;
    private int type;
    private String packageName;

    public DragEventInfo(int type, ArrayList<DragEventContent> contents, String packageName) {
        this.type = type;
        this.contents = contents;
        this.packageName = packageName;
    }

    protected DragEventInfo(Parcel in) {
        // A fresh list gives readList a target to fill, and this class's loader is used to rebuild
        // the list's elements.
        contents = new ArrayList<>();
        in.readList(contents, this.getClass().getClassLoader());
        type = in.readInt();
        packageName = in.readString();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the stored list itself, so a caller who changes it also changes this object.
     */
    public ArrayList<DragEventContent> getContents() {
        return contents;
    }

    public void setContents(ArrayList<DragEventContent> contents) {
        this.contents = contents;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "DragEvent{" +
                "type=" + type +
                ", contents=" + contents +
                ", packageName='" + packageName + '\'' +
                '}';
    }

    public static final Creator<DragEventInfo> CREATOR = new Creator<DragEventInfo>() {
        @Override
        public DragEventInfo createFromParcel(Parcel in) {
            return new DragEventInfo(in);
        }

        @Override
        public DragEventInfo[] newArray(int size) {
            return new DragEventInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0, declaring no file descriptors, unlike DragEvent.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(contents);
        parcel.writeInt(type);
        parcel.writeString(packageName);
    }
}
