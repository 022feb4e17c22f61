/*
 * Carries the size of a cast's video across a Binder call as a Parcelable. writeToParcel writes
 * width and then height as ints, and CREATOR rebuilds the object through the Parcel constructor,
 * which reads them in that same order.
 */
package com.transsion.connectx.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Size of the video to cast, passed to the service by castMainScreen, castActivityInNewDisplay and
 * castActivityByImplicitStart.
 */
public class VideoConfig implements Parcelable {
    private int width;
    private int height;

    public VideoConfig(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The read order must match writeToParcel. For 1920 by 1080 the first int read is 1920, the
     * width; reading height first would turn a landscape size into portrait.
     */
    protected VideoConfig(Parcel in) {
        width = in.readInt();
        height = in.readInt();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(width);
        parcel.writeInt(height);
    }

    @Override
    public String toString() {
        return "VideoConfig{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }

    public static final Creator<VideoConfig> CREATOR = new Creator<VideoConfig>() {
        @Override
        public VideoConfig createFromParcel(Parcel in) {
            return new VideoConfig(in);
        }

        @Override
        public VideoConfig[] newArray(int size) {
            return new VideoConfig[size];
        }
    };
}
