// Stand-in for the Urban Airship SDK (not available in this build): the app's push event receiver.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the Airship's broadcasts to the app into calls of the methods below. Actions:
 * "com.urbanairship.push.CHANNEL_UPDATED", "com.urbanairship.push.RECEIVED",
 * "com.urbanairship.push.OPENED", "com.urbanairship.push.DISMISSED".
 */
public abstract class BaseIntentReceiver extends BroadcastReceiver {

	static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
	static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
	static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
	static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";
	static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
	static final String EXTRA_PUSH_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE";
	static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
	static final String EXTRA_BUTTON_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID";
	static final String EXTRA_BUTTON_FOREGROUND = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_FOREGROUND";

	/**
	 * A channel update without a channel id is a failed registration. An opened notification
	 * that the app leaves unhandled (false) launches the app, for an action button only when the
	 * button is a foreground one. Other actions are ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_CHANNEL_UPDATED.equals(action)) {
			String channelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
			if (channelId != null) {
				onChannelRegistrationSucceeded(context, channelId);
			} else {
				onChannelRegistrationFailed(context);
			}
			return;
		}

		PushMessage message = new PushMessage(intent.getBundleExtra(EXTRA_PUSH_BUNDLE));
		int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
		if (ACTION_PUSH_RECEIVED.equals(action)) {
			if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
				onPushReceived(context, message, notificationId);
			} else {
				onBackgroundPushReceived(context, message);
			}
		} else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
			String buttonId = intent.getStringExtra(EXTRA_BUTTON_ID);
			boolean foreground = intent.getBooleanExtra(EXTRA_BUTTON_FOREGROUND, true);
			boolean handled = buttonId == null ? onNotificationOpened(context, message, notificationId)
					: onNotificationActionOpened(context, message, notificationId, buttonId, foreground);
			if (!handled && foreground) {
				Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				if (launch != null) {
					launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(launch);
				}
			}
		} else if (ACTION_NOTIFICATION_DISMISSED.equals(action)) {
			onNotificationDismissed(context, message, notificationId);
		}
	}

	protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

	protected abstract void onChannelRegistrationFailed(Context context);

	protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

	protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

	protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);

	protected abstract boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId,
			String buttonId, boolean isForeground);

	protected abstract void onNotificationDismissed(Context context, PushMessage message, int notificationId);
}
