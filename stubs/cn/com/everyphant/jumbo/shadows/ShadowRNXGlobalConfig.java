// Stand-in for the System.loadLibrary("porsche") call in com.obdetro.react.init.RNXGlobalConfig,
// as a Robolectric shadow with no methods of its own: registering it makes Robolectric instrument
// the class, which turns that call into a no-op (libporsche's work is done by
// ShadowEncryptionUtil); every method runs as written.
package cn.com.everyphant.jumbo.shadows;

import org.robolectric.annotation.Implements;

@Implements(className = "com.obdetro.react.init.RNXGlobalConfig")
public class ShadowRNXGlobalConfig {
}
