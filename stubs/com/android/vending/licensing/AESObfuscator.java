// Stand-in for the Google Play licence library (no licence server can be reached here): only the
// members that Rps05 and Rps05SurfaceView use.
package com.android.vending.licensing;

/** Obfuscates the policy's stored answers with a key made of the salt, package and device id. */
public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
