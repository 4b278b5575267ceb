/*
 * Immutable event holding an int code and a payload; the one-argument constructor fills in the
 * shared EMPTY_PAYLOAD marker, and toString shows the code's registered name.
 */
package com.evsafen.rxbus;

public class RxEvent {
	public static final Object EMPTY_PAYLOAD = new Object();

	public final int code;
	public final Object payload;

	public RxEvent(int code) {
		this.code = code;
		this.payload = EMPTY_PAYLOAD;
	}

	@Override
	public String toString() {
		return "t:" + TagRegistry.getName(code) + "\td:" + payload;
	}

	public RxEvent(int code, Object payload) {
		this.code = code;
		this.payload = payload;
	}
}
