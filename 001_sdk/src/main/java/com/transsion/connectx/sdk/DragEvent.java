/*
 * Carries a drag-and-drop event across the binder: a type code (TYPE_SEND_FILE for dragged files),
 * a list of DragEventContents and a package name. writeToParcel writes the list, the int and the
 * string in that order, and the Parcel constructor reads them back in the same order. CREATOR
 * rebuilds instances from that constructor.
 */
package com.transsion.connectx.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DragEvent implements Parcelable {
    // 文件发送(拖拽文件)
  public static final int TYPE_SEND_FILE = 1;

  /**
   * Written with writeList, so every element must be a type Parcel can write; the getter and
   * setter share this list without copying it.
   */
  private ArrayList<DragEventContents> contents;
    // 指令事件类型
  private int type;
    // 包名
  private String packageName;

  public DragEvent(int type, ArrayList<DragEventContents> contents, String packageName) {
    this.type = type;
    this.contents = contents;
    this.packageName = packageName;
  }

  protected DragEvent(Parcel in) {
    contents = new ArrayList<>();
    // The reads must follow writeToParcel's order exactly, and the class loader lets readList
    // rebuild the DragEventContents elements.
    in.readList(contents,getClass().getClassLoader());
    type = in.readInt();
    packageName = in.readString();
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public ArrayList<DragEventContents> getContents() {
    return contents;
  }


  public void setContents(ArrayList<DragEventContents> contents) {
    this.contents = contents;
  }
  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  @Override
  public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeList(contents);
    parcel.writeInt(type);
    parcel.writeString(packageName);
  }

  @Override
  public String toString() {
    return "DragEvent{" +
        "type=" + type +
        ", contents=" + contents +
        ", packageName='" + packageName + '\'' +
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
}
