/*
 * Gives each test a UART made from a socat pseudo-terminal pair, plus the SerialService registered
 * as "serial"; JUnit calls before() ahead of each test body and after() once it ends. Board end B
 * is read through fromSdk, which received() drains into hex, and written through toSdk by
 * boardWrites. Replies that go through the serial service are queued with serial.boardSent
 * instead. The SDK end's path is also set as a system property before the test body runs.
 */
package com.landetia.sdk;

import android.hardware.ISerialManager;

import com.android.server.SerialService;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The host's part of the terminal, for the tests and the example: a socat pseudo-terminal pair as
 * the UART (the SDK gets end A, the board reads end B) and the serial service stand-in, registered
 * as "serial" before the SDK's classes open.
 */
public class StandInTerminal extends ExternalResource {
    final SerialService serial = new SerialService();
    private File dir;
    private Process socat;
    private FileInputStream fromSdk;
    private FileOutputStream toSdk;

    /** The SDK's end of the UART. */
    File sdkEnd() {
        return new File(dir, "A");
    }

    @Override
    protected void before() throws IOException, InterruptedException {
        dir = Files.createTempDirectory("uart").toFile();
        File board = new File(dir, "B");
        // raw and echo=0 keep both ends from changing bytes or echoing them back.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + sdkEnd(),
                "pty,raw,echo=0,link=" + board).inheritIO().start();
        // Polls every 10 ms until both links exist; it gives up after 500 tries (about 5 s) or at
        // once if socat has exited.
        for (int i = 0; !(sdkEnd().exists() && board.exists()); i++) {
            if (i == 500 || !socat.isAlive()) {
                throw new IOException("socat made no UART pair");
            }
            Thread.sleep(10);
        }
        System.setProperty("com.landetia.sdk.uart", sdkEnd().getPath());
        fromSdk = new FileInputStream(board);
        // Reading and writing both use end B, so the SDK's bytes arrive on fromSdk and toSdk's
        // bytes go to the SDK's end.
        toSdk = new FileOutputStream(board);
        ShadowServiceManager.addBinderService("serial", ISerialManager.class, serial);
    }

    @Override
    protected void after() {
        // Ends socat first so that waitFor can return before the streams close.
        socat.destroy();
        try {
            socat.waitFor();
            fromSdk.close();
            toSdk.close();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        new File(dir, "B").delete();
        sdkEnd().delete();
        dir.delete();
    }

    /** What the board received since the last call, in hex, once the line has been quiet 200 ms. */
    String received() throws IOException, InterruptedException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // quiet goes back to 0 whenever data arrives, so the call ends only after ten empty 20 ms
        // polls in a row: at least 200 ms, and longer while bytes keep coming.
        for (int quiet = 0; quiet < 10; quiet++) {
            Thread.sleep(20);
            byte[] chunk = new byte[fromSdk.available()];
            if (chunk.length > 0) {
                // available() sizes the chunk, but read may return fewer bytes, so only the count
                // it gives is kept.
                bytes.write(chunk, 0, fromSdk.read(chunk));
                quiet = 0;
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes.toByteArray()) {
            hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** The board puts these bytes on the line. */
    void boardWrites(byte... data) throws IOException {
        toSdk.write(data);
    }
}
