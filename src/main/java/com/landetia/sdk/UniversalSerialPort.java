/*
 * Wraps a native serial device: the native library loads with the class, openPort returns a file
 * descriptor, and both streams are built on it. Read and write return 0 until open succeeds. The
 * int-returning methods report failure as 0 rather than throwing.
 */
package com.landetia.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UniversalSerialPort {
    private final static String TAG = "UniversalSerialPort";

    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    static {
        System.loadLibrary("serial_port");
    }

    private static native FileDescriptor openPort(String path, int baudrate, int flags);
    public native void closePort();

    public void open(String device, int baudrate) throws SecurityException, IOException {
        File file = new File(device);
        // The absolute path goes to native code with flags 0; a null descriptor means the native
        // open failed.
        mFd = openPort(file.getAbsolutePath(), baudrate, 0);
        if(mFd == null) {
            Log.e(TAG, "native open returns null");
            throw new IOException();
        }
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
    }

    /**
     * Only device and baudrate are used; any IOException or SecurityException becomes 0, success
     * 1.
     */
    public int open(String device, int baudrate, int bits, int event, int flags) {
        try {
            open(device, baudrate);
        } catch (IOException e) {
            return 0;
        } catch (SecurityException e) {
            return 0;
        }
        return 1;
    }

    public int read(byte[] buffer, int len) {
        int recv = 0;
        if (mFileInputStream == null) {
            return recv;
        }
        try {
            // Fills up to buffer.length bytes, not len, returning the count or -1 at end of
            // stream; an IOException leaves 0.
            recv = mFileInputStream.read(buffer);
        } catch (IOException e) {
            Log.e(TAG, "mkeller read failed", e);
        }
        return recv;
    }

    /**
     * Puts the first len bytes of buffer on the device. Returns len, or 0 when the port is not
     * open or the write fails.
     */
    public int write(byte[] buffer, int len) {
        if (mFileOutputStream == null) {
            return 0;
        }
        try {
            mFileOutputStream.write(buffer, 0, len);
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
            return 0;
        }
        return len;
    }

    public int close() {
        closePort();
        return 1;
    }
}
