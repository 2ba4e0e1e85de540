package request;

import java.util.Map;

import android.os.Build;

/**
 * The params a request sends; version is the Android version sent as _rt.sdk.osver.
 */
public final class SdkMetadata {
	/**
	 * Read once, when the class loads, from the device's build information.
	 */
	public static final String version = Build.VERSION.RELEASE;

	final Map<String, String> params;

	public SdkMetadata(Map<String, String> params) {
		this.params = params;
	}
}
