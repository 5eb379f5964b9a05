// Stand-in for the Urban Airship SDK (not available in this build): builds push notifications.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Icon;

import com.urbanairship.push.PushMessage;

/**
 * A notification titled with the app's name, showing the push's alert, in the icons and colour
 * set here, posted on the channel "com.urbanairship.push".
 */
public class DefaultNotificationFactory {

	private static final String CHANNEL_ID = "com.urbanairship.push";

	private final Context context;
	private int smallIconId;
	private int largeIcon;
	private int color;

	public DefaultNotificationFactory(Context context) {
		this.context = context;
	}

	public void setSmallIconId(int smallIconId) {
		this.smallIconId = smallIconId;
	}

	/** A drawable resource id; 0 shows none. */
	public void setLargeIcon(int largeIcon) {
		this.largeIcon = largeIcon;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** Used by the push manager, which adds the open and dismiss intents and posts it. */
	public Notification createNotification(PushMessage message) {
		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName,
				NotificationManager.IMPORTANCE_DEFAULT));

		Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(smallIconId)
				.setContentTitle(appName)
				.setContentText(message.getAlert())
				.setColor(color)
				.setAutoCancel(true);
		if (largeIcon != 0) {
			builder.setLargeIcon(Icon.createWithResource(context, largeIcon));
		}
		return builder.build();
	}
}
