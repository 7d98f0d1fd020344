/*
 * Runs a checkout through the LCD, ESC/POS printer and cash drawer on StandInTerminal and prints
 * each step's frames in hex instead of asserting them. The LCD and printer stay claimed until the
 * closes at the end.
 */
package com.landetia.sdk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK as a checkout app uses it, on the stand-in terminal, printing each frame the board
 * received. Left out of the default test run: mvn -q test -Dtest=ReceiptExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {
    @Rule
    public final StandInTerminal terminal = new StandInTerminal();

    @Test
    public void checkout() throws Exception {
        DotMatrixLCD lcd = new DotMatrixLCD();
        lcd.open();
        lcd.writeString("Total 12.50", 0, 0, 127, 16);
        lcd.display();
        System.out.println("LCD total:     " + terminal.received());

        ESCPrinter printer = new ESCPrinter();
        printer.open();
        printer.escposStringcmd("合计 12.50 元");
        System.out.println("Receipt line:  " + terminal.received());

        // The status reply is queued for type 2 first, since getpaperstatus gives -1 when nothing
        // is waiting.
        terminal.serial.boardSent(2, (byte) 0x12);
        byte[] status = new byte[4];
        int result = printer.getpaperstatus(status);
        System.out.printf("Paper status:  %d, status byte %02X%n", result, status[0]);

        new CashDrawer().open();
        System.out.println("Cash drawer:   " + terminal.received());
        printer.close();
        lcd.close();
    }
}
