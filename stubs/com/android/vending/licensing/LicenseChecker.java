// Stand-in for the Google Play licence library (no licence server can be reached here): it stands
// for the licence server, so every check is refused.
package com.android.vending.licensing;

import android.content.Context;

/** Asks for the licence and reports the answer to a callback. */
public class LicenseChecker {
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	/** No licence server answers here, so the licence is always refused. */
	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}

	public synchronized void onDestroy() {
	}
}
