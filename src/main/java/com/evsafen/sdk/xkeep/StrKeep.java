package com.evsafen.sdk.xkeep;

/**
 * A string value kept under the key plus "-str". A put larger than the size given at init fails
 * with status -10.
 */
public class StrKeep extends XKeep{

    private int capacity;
    /**
     * The files path XKeep's constructor hands to init before capacity is set; the constructors
     * run the native init with it once capacity is known.
     */
    private String initPath;

	public StrKeep(String key) {
		super(key);
		capacity = DEFAULT_CAP;
		if (initPath != null) {
			init(initPath);
		}
	}

	public void putValue(String v) {
		int result = xkeepPutStr(key, v);
		checkStatus(result);
	}

	@Override
	protected void init(String path) {
		if (capacity == 0) {
			initPath = path;
			return;
		}
		int result = xkeepInitStr(path, key, capacity);
		checkStatus(result);
	}

	public String getValue() {
		return xkeepGetStr(key);
	}

	/**
	 * @param key 存储的key，key不能为空
	 * @param capacity 分配的最大容量（单位字节），不是4096倍数时取(capacity/4096+1)*4096，当设置小于等于0的值时，会默认为64k的容量
	 */
	public StrKeep(String key, int capacity) {
		super(key);
        // Zero or a negative capacity falls back to 64 KB.
        if (capacity <= 0) {
            capacity = DEFAULT_CAP;
        } else if (capacity % CAP_UNIT != 0) {
            capacity = (capacity / CAP_UNIT + 1) * CAP_UNIT;
        }
        this.capacity = capacity;
		if (initPath != null) {
			init(initPath);
		}
	}

	@Override
	protected String getKeySuffix() {
		return "-str";
	}

}
