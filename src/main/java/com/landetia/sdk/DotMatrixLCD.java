/*
 * Drives the dot-matrix LCD by sending opcode-prefixed payloads through STSerialPort.sendSpecCmd
 * once the LCD path has been claimed. The first payload byte selects the action: 1 writes text, 2
 * skips a line, 3 clears, 4 displays, 5 sets brightness or power, 6 announces a JPEG, and 7
 * carries one JPEG package. All multi-byte fields are 16-bit big-endian, and values above 65535
 * lose their high bits. Each command returns 0 only when sendSpecCmd reports the full payload
 * length written, and -1 when no port exists.
 */
package com.landetia.sdk;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DotMatrixLCD {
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
		
        if(port.open("/dev/DotMatrixLCD",0,0,0,0)!= 1)
        	return -1;
		return 0;
	}

	/**
	 * Claims the LCD and then applies the brightness. If the brightness frame fails, the claim is
	 * released again.
	 */
	public int open(int brightValue){
		if(port == null){
			try {
		       port = new STSerialPort(null);
		    } catch (IOException e) {
		    } catch (SecurityException e) {
		    }
		}
		if(port == null)
			return -1;
		
        if(port.open("/dev/DotMatrixLCD",0,0,0,0)!= 1)
        	return -1;
		if(setBrightness(brightValue)!=0){
			port.close();
			return -1;
		}
		return 0;
	}
	
	/**
	 * Sets the LCD device type without checking or setting the claim flag, so it succeeds even
	 * while another instance holds the LCD.
	 */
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
    	
    	if(port.forceOpen("/dev/DotMatrixLCD")!= 1)
    		return -1;
		return 0;
	}

	/**
	 * Brightness is effectively on or off: n=0 sends [5,0,0], and any other value, such as 7,
	 * sends [5,1,0].
	 */
	public int setBrightness(int n){
		if (port == null)
			return -1;

		byte[] data = new byte[3];
		int data_len = 3;

		data[0] = 5;
        if(n == 0)
		    data[1] = 0;
		else
        	data[1] = 1;

        data[2] = 0;

	    if(port.sendSpecCmd(data,data_len)==data_len){
		    return 0;
		}
	    else{
		    return -1;
	    }
	}
	
	/**
	 * Uses the brightness opcode 5, with the third byte set to 1 to request power-off.
	 */
	public int powerOff(){
		if (port == null)
			return -1;

		byte[] data = new byte[3];
		int data_len = 3;

		data[0] = 5;
        data[1] = 0;
        data[2] = 1;

	    if(port.sendSpecCmd(data,data_len)==data_len){
		    return 0;
		}
	    else{
		    return -1;
	    }
	}

	public int writeString(String str, int line, int start_x, int end_x, int font){
		byte[] text_data;
        
		if (port == null)
			return -1;

		try {
			// GBK is used so that Chinese text encodes to bytes the display accepts. If the JVM
			// lacks GBK, the platform default charset is used instead.
			text_data = str.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			text_data = str.getBytes();
		}

		// The length is 3 header bytes, then the text, then 2 bytes each for line, start_x and
		// end_x, then 1 font byte. A 2-byte GBK string gives 12.
		int data_len = 3 + text_data.length + 2 + 2 + 2 + 1;
		byte[] data = new byte[data_len];
		
		int string_len = text_data.length;

		data[0] = 1;
		// The string length goes in big-endian order: 300 bytes gives 0x01, 0x2C.
		data[1] = (byte) ((string_len & 0xFF00) >> 8);
		data[2] = (byte) (string_len & 0xFF);

	    System.arraycopy(text_data, 0,data,3,text_data.length);
		
		data[3+text_data.length] = (byte) (((line) & 0xFF00) >> 8);
		data[3+text_data.length+1] = (byte) ((line) & 0xFF);
		
		data[3+text_data.length+2] = (byte) (((start_x) & 0xFF00) >> 8);
		data[3+text_data.length+3] = (byte) ((start_x) & 0xFF);
		
		data[3+text_data.length+4] = (byte) (((end_x) & 0xFF00) >> 8);
		data[3+text_data.length+5] = (byte) ((end_x) & 0xFF);
		
		// Only the low 8 bits of font are kept.
		data[3+text_data.length+6] = (byte) font;
		
	    if(port.sendSpecCmd(data,data_len)==data_len){
		    return 0;
		}
	    else{
		    return -1;
	    }
	}

	public int skipLine(){
		if (port == null)
			return -1;
		
		byte[] data = new byte[1];
		int data_len = 1;

		data[0] = 2;

	    if(port.sendSpecCmd(data,data_len)==data_len){
		    return 0;
		}
	    else{
		    return -1;
	    }
	}

	public int clear(){
		if (port == null)
			return -1;
		
		byte[] data = new byte[1];
		int data_len = 1;

		data[0] = 3;

	    if(port.sendSpecCmd(data,data_len)==data_len){
		    return 0;
		}
	    else{
		    return -1;
	    }
	}

	/**
	 * Sends the 10-byte header for an image that will follow in package_count packages. The count
	 * keeps only its low 8 bits, so 256 becomes 0.
	 */
	public int drawJPEGFile(int offset_x, int offset_y, int width, int height, int package_count){
		if (port == null)
			return -1;
		
		byte[] data = new byte[10];
		int data_len = 10;
		
		data[0] = 6;
	    data[1] = (byte) ((offset_x & 0xFF00) >> 8);
		data[2] = (byte) (offset_x & 0xFF);
		  
		data[3] = (byte) ((offset_y & 0xFF00) >> 8);
		data[4] = (byte) (offset_y & 0xFF);
		
		data[5] = (byte) ((width & 0xFF00) >> 8);
		data[6] = (byte) (width & 0xFF);
		
		data[7] = (byte) ((height & 0xFF00) >> 8);
		data[8] = (byte) (height & 0xFF);
		
		data[9] = (byte) (package_count & 0xff);
		
		if(port.sendSpecCmd(data,data_len)==data_len){
	    	return 0;
		}
		else{
			return -1;
		}
	}	
	
	/**
	 * package_data must hold at least package_size bytes, or arraycopy throws. The frame carries
	 * only the low byte of package_index, so the 257th package is numbered 0.
	 */
	public int sendJPEGdata(int package_index, int package_size, byte[] package_data){
		if (port == null)
			return -1;
		
		int data_len = package_size + 4;
		byte[] data = new byte[data_len];
	    
		data[0] = 7;
		data[1] = (byte) (package_index & 0xff);
		data[2] = (byte) ((package_size & 0xFF00) >> 8);
		data[3] = (byte) (package_size & 0xFF);
		
		System.arraycopy(package_data, 0,data,4,package_size);
		
		if(port.sendSpecCmd(data,data_len)==data_len){
	    	return 0;
		}
		else{
			return -1;
		}
	}	

	public int display(){
		if (port == null)
			return -1;
		
		byte[] data = new byte[1];
		int data_len = 1;

		data[0] = 4;

	    if(port.sendSpecCmd(data,data_len)==data_len){
		    return 0;
		}
	    else{
		    return -1;
	    }
	}

	/**
	 * Returns 0 only if the LCD claim flag was set and has now been cleared.
	 */
	public int close(){
		if(port==null)
			return -1;
		return  port.close() == 1 ? 0 : -1;
	}	
	
}
