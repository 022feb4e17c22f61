/*
 * Carries an audio format (sample rate and channel count) across a Binder call as a Parcelable.
 * writeToParcel writes the two ints, and CREATOR rebuilds the object through the Parcel
 * constructor, which must read them in that same order.
 */
package com.transsion.connectx.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Audio format to cast, passed to the service by castAudio.
 */
public class AudioConfig implements Parcelable {
    private int sampleRate;
    private int channelCount;

    public AudioConfig(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    /**
     * Reads sampleRate first and then channelCount, the order writeToParcel writes them. Swapping
     * either side would exchange the values, so 48000 Hz stereo would arrive as a rate of 2 with
     * 48000 channels.
     */
    protected AudioConfig(Parcel in) {
        sampleRate = in.readInt();
        channelCount = in.readInt();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(sampleRate);
        parcel.writeInt(channelCount);
    }

    @Override
    public String toString() {
        return "AudioConfig{" +
                "sampleRate=" + sampleRate +
                ", channelCount=" + channelCount +
                '}';
    }

    public static final Creator<AudioConfig> CREATOR = new Creator<AudioConfig>() {
        @Override
        public AudioConfig createFromParcel(Parcel in) {
            return new AudioConfig(in);
        }

        @Override
        public AudioConfig[] newArray(int size) {
            return new AudioConfig[size];
        }
    };
}
