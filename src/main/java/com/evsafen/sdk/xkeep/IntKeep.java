/*
 * Keeps an int in native mmap storage under the key plus "-int"; put and init results pass through
 * checkStatus, while reads and autoIncrement return native values unchecked.
 */
package com.evsafen.sdk.xkeep;

public class IntKeep extends XKeep {

	public IntKeep(String key) {
		super(key);
	}

	public void putValue(int v) {
		int result = xkeepPutInt(key, v);
		checkStatus(result);
	}

	public int autoIncrement() {
		return xkeepAutoIncrementInt(key);
	}
	
	@Override
	protected void init(String path) {
		int result = xkeepInitInt(path, key, DEFAULT_CAP);
		checkStatus(result);
	}

	public int getValue() {
		return xkeepGetInt(key);
	}

	@Override
	protected String getKeySuffix() {
		return "-int";
	}
}
