// Stand-in for the Urban Airship SDK (not available in this build): one received push.
package com.urbanairship.push;

import android.os.Bundle;

/**
 * A push: the extras it arrived with. Its alert text is the extra "com.urbanairship.push.ALERT".
 */
public class PushMessage {

	static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

	private final Bundle pushBundle;

	PushMessage(Bundle pushBundle) {
		this.pushBundle = pushBundle != null ? pushBundle : new Bundle();
	}

	public String getAlert() {
		return pushBundle.getString(EXTRA_ALERT);
	}

	public Bundle getPushBundle() {
		return pushBundle;
	}
}
