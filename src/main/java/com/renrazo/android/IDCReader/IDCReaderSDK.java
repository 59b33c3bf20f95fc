/*
 * Loads a native library when the class initializes and forwards a path and byte arrays unchanged
 * to its native functions, returning their integer results.
 */
package com.renrazo.android.IDCReader;

public class IDCReaderSDK {
	
	private static final String TAG = "unpack";
	
	static {
	
		// If the library cannot be loaded, class initialization fails with an
		// UnsatisfiedLinkError.
		System.loadLibrary("wltdecode");
	}
	public static int init(String lppath)
	{
		return wltInit(lppath);
	}
	public static int unpack(byte[] wlt,byte[] bmp){
		
		return wltGetBMP(wlt, bmp);
	}
	
	public static native int wltInit(String lppath);
	
	public static native int wltGetBMP(byte[] wlt,byte[] bmp);

}
