/*
 * Builds and posts app notifications on a single channel: initNotifications registers it on API 26
 * and later, show posts one notification under an id, cancelAll removes all of the app's
 * notifications, and getLaunchIntent returns the package's launcher intent. On API 26 and later
 * show posts on the channel initNotifications creates, so that call comes first.
 */
package com.talbevan.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.talbevan.meet4u.R;

public final class Notifications {

	/** The channel every notification of the app is posted on. */
	private static final String CHANNEL_ID = "messages";

	/**
	 * Registers the app's notification channel; from API 26 a notification needs one to be shown.
	 */
	public static void initNotifications(final Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	/**
	 * Returns null when the package has no launcher entry.
	 */
	public static Intent getLaunchIntent(final Context context) {
		final String pkg = context.getPackageName();
		return context.getPackageManager().getLaunchIntentForPackage(pkg);
	}

	/**
	 * Scales by the larger of the two factors so the result covers the system large-icon size in
	 * both directions and keeps its aspect ratio; with a 64x64 icon size and a 128x256 bitmap, sx
	 * is 0.5, sy is 0.25, scale is 0.5 and the result is 64x128.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static Bitmap scaleLargeIcon(Bitmap original, final Resources res) {
		int ow = original.getWidth();
		int oh = original.getHeight();
		float sx = (float) res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width) / (float) ow;
		float sy = (float) res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height) / (float) oh;
		float scale = Math.max(sx, sy);
		int sw = (int) (scale * ow);
		int sh = (int) (scale * oh);
		return Bitmap.createScaledBitmap(original, sw, sh, true);
	}

	public static void show(final Context context, final int id, final String title, final String message,
			final int smallIcon, final Bitmap largeIcon, final PendingIntent pi) {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
		builder.setContentTitle(title);
		builder.setContentText(message);
		// A small icon of 0 means none is set on the builder.
		if (smallIcon != 0) {
			builder.setSmallIcon(smallIcon);
		}
		// HONEYCOMB is the level scaleLargeIcon targets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && largeIcon != null) {
			builder.setLargeIcon(scaleLargeIcon(largeIcon, context.getResources()));
		}
		// Uses the default sound, vibration and lights.
		builder.setDefaults(NotificationCompat.DEFAULT_ALL);
		builder.setContentIntent(pi);
		// Tapping the notification sends pi and removes the notification.
		builder.setAutoCancel(true);

		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same id replaces the earlier notification.
		nm.notify(id, builder.build());
	}

	public static void cancelAll(final Context context) {
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
}
