// Stand-in for the Google Play licence library (no licence server can be reached here): only the
// members that Rps05 and Rps05SurfaceView use.
package com.android.vending.licensing;

import android.content.Context;

/** The policy that keeps the server's answers, stored through the obfuscator. */
public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}

	/** The server grants no extra access here. */
	public boolean allowAccessEx() {
		return false;
	}
}
