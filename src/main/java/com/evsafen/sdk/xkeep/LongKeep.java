/*
 * Keeps a long in native mmap storage under the key plus "-Long"; put and init results pass
 * through checkStatus, while getValue returns the native value unchecked.
 */
package com.evsafen.sdk.xkeep;

public class LongKeep extends XKeep {

	public LongKeep(String key) {
		super(key);
	}

	public void putValue(long v) {
		int result = xkeepPutLongLong(key, v);
		checkStatus(result);
	}

	@Override
	protected void init(String path) {
		int result = xkeepInitLongLong(path, key, DEFAULT_CAP);
		checkStatus(result);
	}

	public long getValue() {
		return xkeepGetLongLong(key);
	}

	@Override
	protected String getKeySuffix() {
		return "-Long";
	}


}
