/*
 * Opens the cash drawer by claiming the drawer path on a lazily created STSerialPort and then
 * sending it the open-device frame.
 */
package com.landetia.sdk;

import java.io.IOException;

public class CashDrawer {
	STSerialPort  port;   

	public void open(){
		if(port == null){
		    try {
			    port = new STSerialPort(null);
		    } catch (IOException e) {
		    } catch (SecurityException e) {
		    }
		}
		if(port == null)
			return;
		port.open("/dev/CashDrawer",0,0,0,0);

		port.openDevice();
	}
}
