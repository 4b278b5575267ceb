/*
 * Declares native methods for a key, a version number and byte-array encryption and decryption,
 * provided by two libraries loaded when the class is initialized.
 */
package com.zalneto.porscheutil;

public class EncryptionUtil {
	public static native byte[] getKey();

	public static native int getVersion();

	public static native byte[] md5Decrypt(byte[] paramArrayOfByte);

	public static native byte[] decrypt(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt);

	public static native byte[] encrypt(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt);

	static {
		// Loaded before porsche so the shared C++ runtime is present when that library is linked.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("porsche");
	}
}
