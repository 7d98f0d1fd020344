/*
 * Sends ESC/POS commands and text to the ESC printer through STSerialPort after claiming the
 * printer path. Raw and image commands go through sendSpecCmd (command 0x6F). Strings go through
 * write (command 0x6E), and status is read back through the serial service.
 */
package com.landetia.sdk;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ESCPrinter {
	STSerialPort  port;   

	public int open(){
		if(port == null){
			try {
		       port = new STSerialPort(null);
		    } catch (IOException e) {
		    } catch (SecurityException e) {
		    }
		}
		if(port == null)
			return -1;
		
        if(port.open("/dev/ESCPrinter",0,0,0,0)!= 1)
        	return -1;
		return 0;
	}
	
	public int forceOpen(){
		if(port == null){
			try {
		       port = new STSerialPort(null);
		    } catch (IOException e) {
		    } catch (SecurityException e) {
		    }
		}
		if(port == null)
			return -1;
    	
    	// Skips the claim flag, so this succeeds even if another instance already opened the
    	// printer.
    	if(port.forceOpen("/dev/ESCPrinter")!= 1)
    		return -1;
		return 0;
	}

	public int escposcmd(byte[] esccmd){
		if (port == null)
			return -1;
		
		if(port.sendSpecCmd(esccmd,esccmd.length)==esccmd.length){
			return 0;
		}
		else{
			return -1;
		}
	}
	
	/**
	 * Prefixes the ESC * bit-image command (0x1B 0x2A) to the first image_size bytes of
	 * image_data. image_data must be at least that long.
	 */
	public int escposImagecmd(int image_size, byte[] image_data){
		if (port == null)
			return -1;
		
		byte[] full_data = new byte[image_size + 2];
		
		full_data[0] = 0x1B;
		full_data[1] = 0x2A;
		System.arraycopy(image_data, 0,full_data,2,image_size);
		
		return escposcmd(full_data);
	}

	public int escposStringcmd(String str){
		if (port == null)
			return -1;
		
		byte[] text_data;
		// The appended newline makes the printer print the line.
		String final_str = str + "\n";

		try {
			text_data = final_str.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			text_data = final_str.getBytes();
		}
		
		if(port.write(text_data,text_data.length)==text_data.length){
			return 0;
		}
		else{
			return -1;
		}	
	}

	public int getpaperstatus(byte[] pStatus){
		if (port == null)
			return -1;

		// pStatus needs room for 4 bytes. Success is reported only when the service read returns
		// exactly 1.
		if(port.read(pStatus, 4)==1){
			return 0;	
		}
		else{
			return -1;
		}
	}	
	

	public int close(){
		if(port==null)
			return -1;
		return  port.close() == 1 ? 0 : -1;
	}	
	

}
