/*
 * Wraps a slice of a byte array, given by offset and length, and opens a new stream over only that
 * slice on each getInputStream call, while getContentLength reports the slice length.
 */
package ru.tallevik.goalmobile2s;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * One part of a multipart body: its content and length.
 */
public class PartInput {
    private final byte[] mData;
    private final int mOffset;
    private final int mLength;

    PartInput(byte[] data, int offset, int length) {
        mData = data;
        mOffset = offset;
        mLength = length;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(mData, mOffset, mLength);
    }

    public int getContentLength() {
        return mLength;
    }
}
