// Stand-in for fbjni's HybridData: the handle to a native peer object; none exists on the JVM, so it only carries the type.
package com.facebook.jni;

public class HybridData {
}
