/*
 * Checks that 002_sdk's drag types survive a Parcel round trip as a Binder call would carry them.
 * A DragEventInfo keeps its type, sender package and ordered contents. A DragEvent keeps its byte
 * count and a file descriptor that still reads the dragged file.
 */
package com.transsion.connectx.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DragEventTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dragEventInfoCrossesAParcel() {
        ArrayList<DragEventContent> contents = new ArrayList<>();
        contents.add(new DragEventContent("/sdcard/a.txt"));
        contents.add(new DragEventContent("/sdcard/b.txt"));
        Parcel parcel = Parcel.obtain();
        new DragEventInfo(DragEventInfo.TYPE_SEND_FILE, contents, "com.example.sender").writeToParcel(parcel, 0);
        // Rewinds to the start before reading; otherwise createFromParcel would begin after the
        // written data.
        parcel.setDataPosition(0);
        DragEventInfo received = DragEventInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(DragEventInfo.TYPE_SEND_FILE, received.getType());
        assertEquals("com.example.sender", received.getPackageName());
        assertEquals(2, received.getContents().size());
        assertEquals("/sdcard/b.txt", received.getContents().get(1).getPath());
    }

    @Test
    public void dragEventDescriptorReadsTheFileOnTheOtherSide() throws Exception {
        File file = folder.newFile("dragged.txt");
        byte[] bytes = "dragged bytes".getBytes();
        Files.write(file.toPath(), bytes);
        Parcel parcel = Parcel.obtain();
        // DragEvent carries this read-only descriptor rather than a path, so the receiving side
        // reads the bytes through the descriptor.
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            new DragEvent(pfd, bytes.length).writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            DragEvent received = DragEvent.CREATOR.createFromParcel(parcel);

            assertEquals(bytes.length, received.getDragByteSize());
            byte[] read = new byte[received.getDragByteSize()];
            // Not closed: under Robolectric the received descriptor shares the sender's, which the try closes.
            assertEquals(bytes.length, new FileInputStream(received.getPfd().getFileDescriptor()).read(read));
            assertArrayEquals(bytes, read);
            // Bundle decides this from the received DragEvent's describeContents flags, so true
            // shows the event still declares that it holds a descriptor.
            assertTrue(new Intent().putExtra("drag", received).hasFileDescriptors());
        } finally {
            // Recycling in finally returns the pooled Parcel even when an assertion fails.
            parcel.recycle();
        }
    }
}
