// Stand-in for the Urban Airship SDK (not available in this build): push settings and delivery.
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.UUID;

/**
 * Holds the push settings, registers the channel and turns each push into a notification and a
 * broadcast to the app's BaseIntentReceiver.
 */
public class PushManager {

	private boolean pushEnabled;
	private boolean userNotificationsEnabled;
	private boolean vibrateEnabled = true;
	private boolean soundEnabled = true;
	private DefaultNotificationFactory notificationFactory;
	private int lastNotificationId;

	public void setPushEnabled(boolean enabled) {
		pushEnabled = enabled;
	}

	public void setUserNotificationsEnabled(boolean enabled) {
		userNotificationsEnabled = enabled;
	}

	public void setNotificationFactory(DefaultNotificationFactory factory) {
		notificationFactory = factory;
	}

	public void setVibrateEnabled(boolean enabled) {
		vibrateEnabled = enabled;
	}

	public void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	/**
	 * Sends the channel id of this app key to the app's receiver. The id is made on the first
	 * registration of the key and kept.
	 */
	public void registerChannel(Context context, String appKey) {
		SharedPreferences channels = context.getSharedPreferences("com.urbanairship.channels", Context.MODE_PRIVATE);
		String channelId = channels.getString(appKey, null);
		if (channelId == null) {
			channelId = UUID.randomUUID().toString();
			channels.edit().putString(appKey, channelId).apply();
		}
		context.sendBroadcast(new Intent(BaseIntentReceiver.ACTION_CHANNEL_UPDATED)
				.setPackage(context.getPackageName())
				.putExtra(BaseIntentReceiver.EXTRA_CHANNEL_ID, channelId));
	}

	/**
	 * Drops the push while push is disabled. A push with an alert, while user notifications are
	 * enabled and a factory is set, is shown as a notification; the receiver gets it with that
	 * notification's id, other pushes as background pushes.
	 */
	void deliver(Context context, PushMessage message) {
		if (!pushEnabled) {
			return;
		}
		Intent received = new Intent(BaseIntentReceiver.ACTION_PUSH_RECEIVED)
				.setPackage(context.getPackageName())
				.putExtra(BaseIntentReceiver.EXTRA_PUSH_BUNDLE, message.getPushBundle());
		if (userNotificationsEnabled && notificationFactory != null && message.getAlert() != null) {
			int notificationId = ++lastNotificationId;
			Notification notification = notificationFactory.createNotification(message);
			notification.contentIntent = notificationIntent(context, BaseIntentReceiver.ACTION_NOTIFICATION_OPENED,
					message, notificationId);
			notification.deleteIntent = notificationIntent(context, BaseIntentReceiver.ACTION_NOTIFICATION_DISMISSED,
					message, notificationId);
			if (soundEnabled) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if (vibrateEnabled) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(notificationId, notification);
			received.putExtra(BaseIntentReceiver.EXTRA_NOTIFICATION_ID, notificationId);
		}
		context.sendBroadcast(received);
	}

	private static PendingIntent notificationIntent(Context context, String action, PushMessage message,
			int notificationId) {
		Intent intent = new Intent(action)
				.setPackage(context.getPackageName())
				.putExtra(BaseIntentReceiver.EXTRA_PUSH_BUNDLE, message.getPushBundle())
				.putExtra(BaseIntentReceiver.EXTRA_NOTIFICATION_ID, notificationId);
		return PendingIntent.getBroadcast(context, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
