// Stand-in for the Google Play licence library (no licence server can be reached here): only the
// members that Rps05 and Rps05SurfaceView use.
package com.android.vending.licensing;

/** Receives the result of LicenseChecker.checkAccess. */
public interface LicenseCheckerCallback {
	void allow();
	void dontAllow();
	void applicationError(ApplicationErrorCode errorCode);

	/** Errors in the application's own set-up, as opposed to a refused licence. */
	enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY,
		MISSING_PERMISSION
	}
}
