/*
 * Talks to several peripherals over one native UART, whose path comes from the Java system
 * property com.landetia.sdk.uart and defaults to /dev/ttyMT1. open or forceOpen picks a device
 * type byte for a device path. That type goes into every frame sent afterwards: 0xFE, a 2-byte
 * length, the type, a command byte, the payload and an XOR checksum. Writes go straight to the
 * UART descriptor, while reads go through the "serial" system service, keyed by the same type.
 * open and close use per-device Android system properties as busy flags, so only one opener holds
 * a device at a time; forceOpen bypasses them.
 */
package com.landetia.sdk;

import android.content.Context;
import android.hardware.ISerialManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

public class STSerialPort 
{
    private FileDescriptor mFd;  //device file
    private FileOutputStream mFileOutputStream;
	private static final String TAG = "STSerialPort";
	private ISerialManager mSerialService; 
	/**
	 * Device type byte put into frames and passed to reads. 100 marks an unknown path or a device
	 * already claimed elsewhere.
	 */
	private byte mType; //instance type

    static {
        // Loads the native library that provides openPort and closePort before any instance is
        // built.
        System.loadLibrary("serial_port");
    }

    public STSerialPort(Context context) throws SecurityException, IOException {
        File device = new File(System.getProperty("com.landetia.sdk.uart", "/dev/ttyMT1"));
        /* Open the serial port */
        mFd = openPort(device.getAbsolutePath(), 115200, 0);
        if (mFd == null) {
            Log.e(TAG, "native open returns null");
            throw new IOException();
        }
		mFileOutputStream = new FileOutputStream(mFd); 
		// asInterface returns null when no "serial" service is registered, which makes read return
		// 0.
		mSerialService = ISerialManager.Stub.asInterface(ServiceManager.getService("serial"));
   } 

	// Native method
	private static native FileDescriptor openPort(String path, int baudrate, int flags);
	public native void closePort();

    // XOR checksum over bytes 1..len (the start byte is skipped)
    private byte MT_UartCalcFCS(byte[] pTmp, int len)
    {
        byte xorResult;
        int  x;

        xorResult = 0;
        for (x = 1; x <= len; x++)
        {
            xorResult = (byte)(xorResult ^ pTmp[x]);
        }
        return (xorResult);
    }

	/**
	 * Returns 1 and sets the busy flag if the device was free. It returns 0 when the flag is
	 * already 1 or the path is unknown; in both cases it leaves the type as 100. The cash drawer
	 * has no flag and always succeeds.
	 */
	public int open(String devPath, int baud, int databits, int stopbits, int parity){
		if(mFileOutputStream == null)
    		return 0;

	    int value_int = 0;

		if(devPath.equals("/dev/PTprinter")){
			value_int = SystemProperties.getInt("ro.printer.open", 0);
			if(value_int==1){
				mType = 100;
			}
			else{
				mType = 0;
				SystemProperties.set("ro.printer.open", "1");	
			}
		} 
		else if(devPath.equals("/dev/IDCardReader")){
			value_int = SystemProperties.getInt("ro.card.open", 0);
			if(value_int==1){
				mType = 100; 
			}
			else{
				mType = 1;
				SystemProperties.set("ro.card.open", "1");	
			}
		} 
		else if(devPath.equals("/dev/ESCPrinter")){
			value_int = SystemProperties.getInt("ro.esc.open", 0);
			if(value_int==1){
				mType = 100;
			}
			else{
				mType = 2;
				SystemProperties.set("ro.esc.open", "1");	
			}
		} 
		else if(devPath.equals("/dev/DotMatrixLCD")){
			value_int = SystemProperties.getInt("ro.lcd.open", 0);
			if(value_int==1){
				mType = 100;
			}
			else{
				mType = 3;
				SystemProperties.set("ro.lcd.open", "1");	
			}
		} 
		else if(devPath.equals("/dev/CashDrawer")){
			mType = 4;
		} 
		else if(devPath.equals("/dev/MisPos")){
			value_int = SystemProperties.getInt("ro.pos.open", 0);
			if(value_int==1){
				mType = 100;
			}
			else{
				mType = 5;
				SystemProperties.set("ro.pos.open", "1");	
			}
		} 
		else {
			mType = 100;  //unknown
		}
		
		if(mType == 100)
			return 0;
	    
	    return 1;
	}
	
	/**
	 * Sets the type from the path without reading or setting any busy flag. Only unknown paths
	 * return 0.
	 */
	public int forceOpen(String devPath){
		if(mFileOutputStream == null)
    		return 0;

		if(devPath.equals("/dev/PTprinter")){
			mType = 0;
		} 
		else if(devPath.equals("/dev/IDCardReader")){
			mType = 1;
		} 
		else if(devPath.equals("/dev/ESCPrinter")){
			mType = 2;
		} 
		else if(devPath.equals("/dev/DotMatrixLCD")){
			mType = 3;
		} 
		else if(devPath.equals("/dev/CashDrawer")){
			mType = 4;
		} 
		else if(devPath.equals("/dev/MisPos")){
			mType = 5;
		} 
		else {
			mType = 100;  //unknown
		}
		
		if(mType == 100)
			return 0;
	    
	    return 1;
	}
		
	public int read(byte[] pBuf, int len){
    	if(mSerialService == null)
    		return 0;
    	
		try {
            // Passes mType so the service returns data for the device this instance opened.
            return mSerialService.read_data(pBuf, len, mType);
		} catch (RemoteException e) {
			return 0;
		}
	}

	public int write(byte[] pBuf, int len){
		byte[] LAPBuf;
		// Six framing bytes surround the payload: SOF, two length bytes, type, command and
		// checksum. A len of 3 gives a 9-byte frame.
		LAPBuf= new byte[len+6];
		// Frame: SOF, length (2 bytes), device type, command, data, checksum
	    LAPBuf[0]= (byte)0xFE; 	//SOF;		
	    LAPBuf[1]= (byte) ((len&0xFF00)>>8);	   //DATA length;
	    LAPBuf[2]= (byte) (len&0xFF);	
	    LAPBuf[3]= mType;
	    LAPBuf[4]= 0x6E;
	
	    System.arraycopy(pBuf, 0,LAPBuf,5,len);
	 
	    // The checksum covers bytes 1 through len+4, that is, length, type, command and payload.
	    // It excludes the SOF byte and sits in the last slot.
	    LAPBuf[5+len]= MT_UartCalcFCS(LAPBuf, len+4);
	  
		try {
			mFileOutputStream.write(LAPBuf);
		} catch (IOException e) {
			 Log.e(TAG, "jdoe write failed", e);
			return 0;
		}
		
		return len;
	}	
	
	/**
	 * Clears this device's busy flag if it is set and returns 1. The cash drawer always returns 1.
	 * An unknown type, or a flag that is already clear, gives 0.
	 */
	public int close(){
		if(mFileOutputStream==null)
			return 0;
		
		switch(mType){
		case 0: //SERIAL_PT
			if(1==SystemProperties.getInt("ro.printer.open", 0)){
				SystemProperties.set("ro.printer.open", "0");
				return 1;
			}
			break;
		case 1: //ID card reader
			if(1==SystemProperties.getInt("ro.card.open", 0)){
				SystemProperties.set("ro.card.open", "0");
				return 1;
			}
			break;
		case 2: //MT_UART_ESCPrinter
			if(1==SystemProperties.getInt("ro.esc.open", 0)){
				SystemProperties.set("ro.esc.open", "0");
				return 1;
			}
			break;
		case 3: //SERIAL_DotMatrixLCD
			if(1==SystemProperties.getInt("ro.lcd.open", 0)){
				SystemProperties.set("ro.lcd.open", "0");
				return 1;
			}
			break;
		case 4: //SERIAL_CashierDrawer
			return 1;
		case 5: //SERIAL_MisPos
			if(1==SystemProperties.getInt("ro.pos.open", 0)){
				SystemProperties.set("ro.pos.open", "0");
				return 1;
			}
			break;
		}		
	    return 0;
	}
	
	public int openDevice(){
		if(mFileOutputStream==null)
			return 0;
		
		int  len = 4;
	    byte [] LAPBuf;
	    
	   	// The length field stays 0 because this command carries no payload. The checksum covers
	   	// bytes 1..4.
	   	LAPBuf= new byte[len+6];
	
	    LAPBuf[0]= (byte)0xFE; //SOF;
	    LAPBuf[1]= 0; //DATA length;
	    LAPBuf[2]= 0;
	    
	    // device type
	    LAPBuf[3]= mType;

	    // MT_UART_CMD_OPEN
	    LAPBuf[4] = 1;
	 
	    // Calculate the checksum.
	    LAPBuf[5]= MT_UartCalcFCS(LAPBuf, len);
	  
		try {
			mFileOutputStream.write(LAPBuf);
		} catch (IOException e) {
			 Log.e(TAG, "jdoe openDevice failed", e);
			return 0;
		}
		
		return 1;
	}
					
	public int setSpeed(byte speed){
		if(mFileOutputStream==null)
			return 0;
		
		// The length field is 1 for the single speed byte, and the checksum spans bytes 1..5,
		// covering that byte.
		int  len = 5;
	    byte [] LAPBuf;
	
	   	LAPBuf= new byte[len+5];
	
	    LAPBuf[0]= (byte)0xFE; //SOF;
	    LAPBuf[1]= 0; //DATA length;
	    LAPBuf[2]= 1;
	    
	    // device type
	    LAPBuf[3]= mType;
	    
	    //MT_UART_CMD_SPEED
	    LAPBuf[4] = 3;

	    LAPBuf[5] = speed;
	    
	    // Calculate the checksum.
	    LAPBuf[6]= MT_UartCalcFCS(LAPBuf, len);

		try {
			mFileOutputStream.write(LAPBuf);
		} catch (IOException e) {
			 Log.e(TAG, "jdoe setSpeed failed", e);
			return 0;
		}
		
		return 1;
	}
	
	/**
	 * Builds the same frame as write but with command 0x6F. It returns len when the frame is
	 * written and 0 on an IOException.
	 */
	public int sendSpecCmd(byte[] pBuf, int len){
		byte[] LAPBuf;
		LAPBuf= new byte[len+6];

	    LAPBuf[0]= (byte)0xFE; 	//SOF;		
	    LAPBuf[1]= (byte) ((len&0xFF00)>>8);	   //DATA length;
	    LAPBuf[2]= (byte) (len&0xFF);	
	    LAPBuf[3]= mType;

	    //MT_UART_CMD_SEND_SPEC
	    LAPBuf[4]= 0x6F; 

	    System.arraycopy(pBuf, 0,LAPBuf,5,len);
	 
	    LAPBuf[5+len]= MT_UartCalcFCS(LAPBuf, len+4);
	  
		try {
			mFileOutputStream.write(LAPBuf);
		} catch (IOException e) {
			 Log.e(TAG, "jdoe sendSpecCmd failed", e);
			return 0;
		}
		
		return len;
	}	
	
}
