/*
 * Stand-in for the POS terminal's system serial service ("serial"), which is part of its firmware
 * and can't be had here. It keeps, per device type, the bytes that the board has sent, and hands
 * them out through read_data, oldest first. Not part of the SDK's jar.
 */
package com.android.server;

import android.hardware.ISerialManager;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class SerialService extends ISerialManager.Stub {
    private final Map<Byte, ArrayDeque<Byte>> mReceived = new HashMap<>();

    /** The board has sent these bytes for the device of this type. */
    public synchronized void boardSent(int type, byte... data) {
        ArrayDeque<Byte> queue = mReceived.computeIfAbsent((byte) type, t -> new ArrayDeque<>());
        for (byte b : data) {
            queue.add(b);
        }
    }

    @Override
    public synchronized int read_data(byte[] buf, int len, byte type) {
        ArrayDeque<Byte> queue = mReceived.get(type);
        int count = 0;
        while (queue != null && !queue.isEmpty() && count < len) {
            buf[count++] = queue.poll();
        }
        return count;
    }
}
