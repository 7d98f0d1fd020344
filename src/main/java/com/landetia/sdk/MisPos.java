/*
 * Wraps an STSerialPort bound to the MisPos path for callers that hold an Android Context. It
 * creates the port lazily and claims the device before configuring it. Every method maps
 * STSerialPort's 1/0 results to 0/-1, except read and write, which return byte counts. read and
 * write return 0 until a port exists.
 */
package com.landetia.sdk;

import android.content.Context;

import java.io.IOException;

public class MisPos {
	STSerialPort  port;   
	final Context mContext;
	
	public MisPos(Context context){
		mContext = context;
	}
	
	public int open(){
		if(port == null){
		    try {
			    port = new STSerialPort(mContext);
		    } catch (IOException e) {
		    } catch (SecurityException e) {
		    }
		}
		if(port == null)
			return -1;
		// Returns -1 if the port could not be created or if the MisPos claim flag is already set.
		return  port.open("/dev/MisPos",0,0,0,0) == 1 ? 0 : -1;
	}
	
    public int open(String devPath, int baud, int databits, int stopbits, int parity){
		if(port == null){
		    try {
			    port = new STSerialPort(mContext);
		    } catch (IOException e) {
		    } catch (SecurityException e) {
		    }
		}
		if(port == null)
			return -1;
        // The claim must happen first, because it sets the device type that the following speed
        // frame carries.
        if(port.open("/dev/MisPos",0,0,0,0)!= 1)
        	return -1;
        
		byte speed;
		// Looks the rate up in the shared table, for example 57600 to 0x10. Unlisted rates fall to
		// 0x18, the code for 1152000.
		switch (baud) {
		case 0:
			speed = 0x0;
			break;
		case 50:
			speed = 0x1;
			break;
		case 75:
			speed = 0x2;
			break;
		case 110:
			speed = 0x3;
			break;
		case 134:
			speed = 0x4;
			break;
		case 150:
			speed = 0x5;
			break;
		case 200:
			speed = 0x6;
			break;
		case 300:
			speed = 0x7;
			break;
		case 600:
			speed = 0x8;
			break;
		case 1200:
			speed = 0x9;
			break;
		case 1800:
			speed = 0xa;
			break;
		case 2400:
			speed = 0xb;
			break;
		case 4800:
			speed = 0xc;
			break;
		case 9600:
			speed = 0xd;
			break;
		case 19200:
			speed = 0xe;
			break;
		case 38400:
			speed = 0xf;
			break;
		case 57600:
			speed = 0x10;
			break;
		case 115200:
			speed = 0x11;
			break;
		case 230400:
			speed = 0x12;
			break;
		case 460800:
			speed = 0x13;
			break;
		case 500000:
			speed = 0x14;
			break;
		case 576000:
			speed = 0x15;
			break;
		case 921600:
			speed = 0x16;
			break;
		case 1000000:
			speed = 0x17;
			break;
		case 1152000:
			speed = 0x18;
			break;
		case 1500000:
			speed = 0x19;
			break;
		case 2000000:
			speed = 0x1a;
			break;
		case 2500000:
			speed = 0x1b;
			break;
		case 3000000:
			speed = 0x1c;
			break;
		case 3500000:
			speed = 0x1d;
			break;
		case 4000000:
			speed = 0x1e;
			break;
		default:
			speed = 0x18;
			break;
		}
		// If the speed frame cannot be written, the claim is released so another open can succeed.
		if(port.setSpeed(speed)!=1){
			port.close();
			return -1;
		}
		
		return 0;
	}

	public int read(byte[] data, int len){
		if(port==null)
			return 0;
		return port.read(data,len);
	}
	
	public int write(byte[] data, int len){
		if(port==null)
			return 0;
		return port.write(data,len);
	}
	
	public int close(){
		if(port==null)
			return -1;
		// Only clears the MisPos claim flag; it reports -1 if the flag was not set.
		return  port.close() == 1 ? 0 : -1;
	}	
	
}
