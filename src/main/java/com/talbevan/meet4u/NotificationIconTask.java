/*
 * Posts a notification whose large icon is an image fetched from a URL. The constructor stores
 * everything the notification needs, and onDownloaded() receives the bytes, decodes them, scales
 * the bitmap to the platform's large-icon size and passes the result to Notifications.show().
 * Missing or undecodable bytes still produce the notification, just without a bitmap.
 */
package com.talbevan.meet4u;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.talbevan.net.ImageDownloadTask;
import com.talbevan.util.Notifications;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificationIconTask extends ImageDownloadTask {
    private Context context;
    private int smallIcon;
    private PendingIntent contentIntent;
    private String title;
    private String text;
    private int notificationId;

    public NotificationIconTask(Context context,
                                int notificationId,
                                String title,
                                String text,
                                PendingIntent contentIntent,
                                int smallIcon, String url) {
        super(null, url);
        this.context = context;
        this.notificationId = notificationId;
        this.title = title;
        this.text = text;
        this.contentIntent = contentIntent;
        this.smallIcon = smallIcon;
    }

    @Override
    protected void onDownloaded(byte[] bytes) {
        // Stays null when the bytes are null or cannot be decoded, and the notification is then
        // shown with a null bitmap.
        Bitmap bitmap = null;
        if (bytes != null) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                Resources res = context.getResources();
                int systemIconWidth;
                int systemIconHeight;

                // SDK 11 and later define the large-icon dimensions as platform resources; earlier
                // versions do not have them.
                if (Build.VERSION.SDK_INT > 10) {
                    systemIconWidth = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    systemIconHeight = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                } else {
                    // older platforms: fall back to a 64dp large icon
                    systemIconWidth = UiUtils.dpToPx(res, 64);
                    systemIconHeight = UiUtils.dpToPx(res, 64);
                }
                float wr = systemIconWidth / (float) width;
                float hr = systemIconHeight / (float) height;
                // Taking the larger ratio scales the image so that it covers the icon box in both
                // directions, overflowing in one. For a 200x100 image and a 64x64 box, wr is 0.32
                // and hr is 0.64, so r is 0.64 and the result is 128x64.
                float r = Math.max(wr, hr);
                int newWidth = (int) (width * r);
                int newHeight = (int) (height * r);

                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            }
        }
        Notifications.show(context, notificationId, title, text, smallIcon, bitmap, contentIntent);
    }
}
