package com.transsion.connectx.sdk;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Sends a DragEventInfo and a DragEvent across a Parcel, as a Binder call does, and prints what arrived.
 * Run it with: mvn -q -pl 002_sdk test -Dtest=DragEventExample
 */
@RunWith(RobolectricTestRunner.class)
public class DragEventExample {

    @Test
    public void sendDrag() throws Exception {
        File file = File.createTempFile("dragged", ".txt");
        file.deleteOnExit();
        byte[] bytes = "dragged across a Parcel".getBytes();
        Files.write(file.toPath(), bytes);

        ArrayList<DragEventContent> contents = new ArrayList<>();
        contents.add(new DragEventContent(file.getPath()));
        contents.add(new DragEventContent("/sdcard/Download/second.txt"));
        DragEventInfo info = new DragEventInfo(DragEventInfo.TYPE_SEND_FILE, contents, "com.example.sender");
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        System.out.println("arrived: " + DragEventInfo.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            parcel = Parcel.obtain();
            new DragEvent(pfd, bytes.length).writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            DragEvent received = DragEvent.CREATOR.createFromParcel(parcel);
            byte[] read = new byte[received.getDragByteSize()];
            // Not closed: under Robolectric the received descriptor shares the sender's, which the try closes.
            int count = new FileInputStream(received.getPfd().getFileDescriptor()).read(read);
            System.out.println("arrived: " + received + ", read " + count + " bytes: " + new String(read, 0, count));
            parcel.recycle();
        }
    }
}
