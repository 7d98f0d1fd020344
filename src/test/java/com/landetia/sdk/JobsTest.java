/*
 * Runs each SDK device class through its public calls on the StandInTerminal rule and checks, in
 * hex, the exact bytes the board end got after each step. Most classes send frames made of FE 00,
 * a length byte that counts the data after the command byte, a device type byte, a command byte,
 * the data, and a last byte equal to the XOR of every byte after FE. The types seen are 0 ComTwo,
 * 1 ComOne, 2 ESCPrinter, 3 DotMatrixLCD, 4 CashDrawer and 5 MisPos. Replies are queued per type
 * through terminal.serial. Only UniversalSerialPort moves raw bytes on the UART.
 */
package com.landetia.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** What apps do with the SDK, each through its public classes on the stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Rule
    public final StandInTerminal terminal = new StandInTerminal();

    /**
     * Robolectric's application Context; only ComOne, ComTwo and MisPos take it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every read passes 8 as its length, so a read never fills more than these eight bytes.
     */
    private final byte[] buf = new byte[8];

    @Test
    public void cashDrawerPops() throws Exception {
        new CashDrawer().open();
        // Length 00 and no data, so the checksum is 04^01 = 05; four zero bytes pad the frame to
        // ten.
        assertEquals("FE 00 00 04 01 05 00 00 00 00", terminal.received());
    }

    @Test
    public void idCardReaderPort() throws Exception {
        ComOne reader = new ComOne(app);
        assertEquals(0, reader.open("/dev/IDCardReader", 9600, 8, 1, 0));
        // open(path, speed, ...) sends one command-03 frame whose data byte changes with speed (0D
        // here, 11 for 115200 below), padded with zeros to ten bytes.
        assertEquals("FE 00 01 01 03 0D 0E 00 00 00", terminal.received());
        assertEquals(2, reader.write(new byte[] {1, 2}, 2));
        // Checksum worked through: 02^01^6E^01^02 = 6E.
        assertEquals("FE 00 02 01 6E 01 02 6E", terminal.received());

        // Reads come back for the caller's device type only.
        MisPos misPos = new MisPos(app);
        misPos.open();
        terminal.serial.boardSent(1, (byte) 0x30, (byte) 0x31);
        assertEquals(0, misPos.read(buf, 8));
        // read_data hands out bytes only for the caller's type, so MisPos gets 0 and ComOne gets
        // both bytes.
        assertEquals(2, reader.read(buf, 8));
        assertEquals(0x31, buf[1]);
        // The queue is now empty, so the same read gives 0.
        assertEquals(0, reader.read(buf, 8));

        reader.close();
        // The no-argument open of ComOne gives 1 on success (0 when refused, below), unlike the 0
        // and -1 of open(path, ...).
        assertEquals(1, reader.open());
    }

    @Test
    public void receiptPrinterPort() throws Exception {
        ComTwo printer = new ComTwo(app);
        assertEquals(0, printer.open("/dev/PTprinter", 115200, 8, 1, 0));
        assertEquals("FE 00 01 00 03 11 13 00 00 00", terminal.received());
        assertEquals(2, printer.write(new byte[] {1, 2}, 2));
        // Only the type byte differs from the ComOne frame, so the checksum becomes 6F.
        assertEquals("FE 00 02 00 6E 01 02 6F", terminal.received());
        terminal.serial.boardSent(0, (byte) 0x7A);
        assertEquals(1, printer.read(buf, 8));
        assertEquals(0x7A, buf[0]);
        assertEquals(0, printer.close());
    }

    @Test
    public void misPosPort() throws Exception {
        MisPos misPos = new MisPos(app);
        assertEquals(0, misPos.open("/dev/MisPos", 9600, 8, 1, 0));
        assertEquals("FE 00 01 05 03 0D 0A 00 00 00", terminal.received());
        assertEquals(2, misPos.write(new byte[] {1, 2}, 2));
        assertEquals("FE 00 02 05 6E 01 02 6A", terminal.received());
        terminal.serial.boardSent(5, (byte) 0x06);
        assertEquals(1, misPos.read(buf, 8));
        assertEquals(0x06, buf[0]);
        assertEquals(0, misPos.close());
    }

    @Test
    public void escPosPrinter() throws Exception {
        ESCPrinter printer = new ESCPrinter();
        assertEquals(0, printer.open());
        assertEquals(0, printer.escposStringcmd("Hi"));
        // The text goes out under command 6E with 0A appended, so length 03 counts "Hi" and the
        // line feed.
        assertEquals("FE 00 03 02 6E 48 69 0A 44", terminal.received());
        assertEquals(0, printer.escposStringcmd("中文"));
        // Each Chinese character becomes two bytes, as GBK encodes them (D6 D0, CE C4), plus 0A,
        // so the length is 05.
        assertEquals("FE 00 05 02 6E D6 D0 CE C4 0A 6F", terminal.received());
        assertEquals(0, printer.escposcmd(new byte[] {0x1B, 0x40}));
        assertEquals("FE 00 02 02 6F 1B 40 34", terminal.received());
        assertEquals(0, printer.escposImagecmd(3, new byte[] {1, 2, 3}));
        // 1B 2A goes ahead of the three image bytes, and length 05 counts all five.
        assertEquals("FE 00 05 02 6F 1B 2A 01 02 03 59", terminal.received());

        // Nothing is queued for type 2 yet, so this gives -1 and buf is left as it was.
        assertEquals(-1, printer.getpaperstatus(buf));
        terminal.serial.boardSent(2, (byte) 0x12);
        assertEquals(0, printer.getpaperstatus(buf));
        assertEquals(0x12, buf[0]);
        assertEquals(0, printer.close());
    }

    @Test
    public void dotMatrixLcd() throws Exception {
        DotMatrixLCD lcd = new DotMatrixLCD();
        assertEquals(0, lcd.open());
        assertEquals(0, lcd.setBrightness(7));
        assertEquals(0, lcd.setBrightness(0));
        assertEquals(0, lcd.powerOff());
        // After sub-command 01, 00 05 is the text length, then "Total"; 2, 0 and 127 follow as
        // big-endian two-byte values and 16 as one byte, making length 0F (15).
        assertEquals(0, lcd.writeString("Total", 2, 0, 127, 16));
        assertEquals(0, lcd.skipLine());
        assertEquals(0, lcd.clear());
        assertEquals(0, lcd.display());
        // 0, 0, 128 and 64 go out as two-byte values (80 and 40 in the low bytes), then 02.
        assertEquals(0, lcd.drawJPEGFile(0, 0, 128, 64, 2));
        assertEquals(0, lcd.sendJPEGdata(0, 3, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}));
        assertEquals(String.join(" ",
                "FE 00 03 03 6F 05 01 00 6B",
                "FE 00 03 03 6F 05 00 00 6A",
                "FE 00 03 03 6F 05 00 01 6B",
                "FE 00 0F 03 6F 01 00 05 54 6F 74 61 6C 00 02 00 00 00 7F 10 48",
                "FE 00 01 03 6F 02 6F",
                "FE 00 01 03 6F 03 6E",
                "FE 00 01 03 6F 04 69",
                "FE 00 0A 03 6F 06 00 00 00 00 00 80 00 40 02 A2",
                "FE 00 07 03 6F 07 00 00 03 FF D8 FF B7"), terminal.received());
        assertEquals(0, lcd.close());
        assertEquals(0, lcd.open(5));
    }

    @Test
    public void anySerialDevice() throws Exception {
        UniversalSerialPort port = new UniversalSerialPort();
        // The port opens the pseudo-terminal path itself, not through the serial service.
        port.open(terminal.sdkEnd().getPath(), 9600);
        assertEquals(3, port.write(new byte[] {0x41, 0x42, 0x43}, 3));
        // No FE header and no checksum: the bytes arrive as written.
        assertEquals("41 42 43", terminal.received());
        terminal.boardWrites((byte) 0x44, (byte) 0x45);
        assertEquals(2, port.read(buf, 8));
        assertEquals(0x45, buf[1]);
        assertEquals(1, port.close());

        // A missing path and a regular file that is no terminal both give 0.
        assertEquals(0, new UniversalSerialPort().open("/dev/no-such-port", 9600, 8, 1, 0));
        File notATerminal = File.createTempFile("plain", ".txt");
        assertEquals(0, new UniversalSerialPort().open(notATerminal.getPath(), 9600, 8, 1, 0));
        notATerminal.delete();
    }

    @Test
    public void anOpenDeviceIsRefusedUntilClosed() throws Exception {
        ComOne reader = new ComOne(app);
        // One instance's claim makes every other instance of the class refuse until close.
        assertEquals(1, reader.open());
        assertEquals(0, new ComOne(app).open());
        assertEquals(-1, new ComOne(app).open("/dev/IDCardReader", 9600, 8, 1, 0));
        reader.close();
        assertEquals(1, new ComOne(app).open());

        ComTwo receipt = new ComTwo(app);
        assertEquals(0, receipt.open());
        assertEquals(-1, new ComTwo(app).open());
        assertEquals(0, receipt.close());
        // A second close of the same instance gives -1.
        assertEquals(-1, receipt.close());
        assertEquals(0, new ComTwo(app).open());

        MisPos misPos = new MisPos(app);
        assertEquals(0, misPos.open());
        assertEquals(-1, new MisPos(app).open());

        ESCPrinter esc = new ESCPrinter();
        assertEquals(0, esc.open());
        assertEquals(-1, new ESCPrinter().open());
        // forceOpen succeeds even while another instance holds the claim.
        assertEquals(0, new ESCPrinter().forceOpen());

        DotMatrixLCD lcd = new DotMatrixLCD();
        assertEquals(0, lcd.open());
        assertEquals(-1, new DotMatrixLCD().open(7));
        assertEquals(0, new DotMatrixLCD().forceOpen());

        // The refused open(path, ...) sent no speed frame; the drawer has no claim.
        new CashDrawer().open();
        new CashDrawer().open();
        // The no-argument opens in this test sent nothing, so only the two drawer frames arrive.
        assertEquals("FE 00 00 04 01 05 00 00 00 00 FE 00 00 04 01 05 00 00 00 00", terminal.received());
    }

    @Test
    public void callsBeforeOpenSendNothing() throws Exception {
        // Before open, ComOne, ComTwo, MisPos and UniversalSerialPort give 0 for reads and writes,
        // while ESCPrinter and DotMatrixLCD give -1.
        assertEquals(0, new ComOne(app).write(buf, 2));
        assertEquals(0, new ComOne(app).read(buf, 2));
        assertEquals(0, new ComTwo(app).write(buf, 2));
        assertEquals(-1, new ComTwo(app).close());
        assertEquals(0, new MisPos(app).write(buf, 2));
        assertEquals(-1, new MisPos(app).close());
        assertEquals(-1, new ESCPrinter().escposStringcmd("Hi"));
        assertEquals(-1, new ESCPrinter().getpaperstatus(buf));
        assertEquals(-1, new DotMatrixLCD().writeString("Total", 2, 0, 127, 16));
        assertEquals(-1, new DotMatrixLCD().close());
        assertEquals(0, new UniversalSerialPort().write(buf, 2));
        assertEquals(0, new UniversalSerialPort().read(buf, 2));
        // received() gives an empty string when no byte reached the board.
        assertEquals("", terminal.received());
    }
}
