/*
 * Stand-in for the APK expansion zip library (com.android.vending.expansion.zipfile), which no
 * registry serves: only the members that this app calls, reading the .obb file with zip4j.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ZipResourceFile {
    private static final int LOCAL_HEADER_SIZE = 30;

    private final File file;
    private final ZipFile zipFile;

    public ZipResourceFile(String path) throws IOException {
        try {
            zipFile = new ZipFile(path);
            zipFile.getFileHeaders(); // reads the central directory: a missing or broken file fails here
        } catch (ZipException e) {
            throw new IOException(e);
        }
        file = new File(path);
    }

    public InputStream getInputStream(String entryName) throws IOException {
        try {
            return zipFile.getInputStream(zipFile.getFileHeader(entryName));
        } catch (ZipException e) {
            throw new IOException(e);
        }
    }

    /** The .obb file itself, from the first byte of the entry's stored (uncompressed) data to its last; null when there is no such entry. */
    public AssetFileDescriptor getAssetFileDescriptor(String entryName) {
        try {
            FileHeader header = zipFile.getFileHeader(entryName);
            if (header == null) {
                return null;
            }
            byte[] localHeader = new byte[LOCAL_HEADER_SIZE];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(header.getOffsetLocalHeader());
                in.readFully(localHeader);
            }
            // the local header's name and extra field lengths may differ from the central directory's
            ByteBuffer fields = ByteBuffer.wrap(localHeader).order(ByteOrder.LITTLE_ENDIAN);
            long start = header.getOffsetLocalHeader() + LOCAL_HEADER_SIZE + (fields.getShort(26) & 0xffff) + (fields.getShort(28) & 0xffff);
            // Unlike the expansion zip library, which gives null for a compressed entry, this stub
            // returns a range for one too, sized by its compressed bytes.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), start, header.getCompressedSize());
        } catch (ZipException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
