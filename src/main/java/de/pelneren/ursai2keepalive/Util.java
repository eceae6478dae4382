package de.pelneren.ursai2keepalive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;

import java.io.IOException;
import java.io.InputStream;

/**
 * Util - Notification channel, notification and icon helpers
 */

class Util
{
    // Creates the channel, or updates its name and description when it exists.
    static void createNotificationChannel(Context context, String channelID, String name, String description) {
        NotificationChannel channel =
            new NotificationChannel(channelID, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    // The small icon is the asset smallIconPath when set, else the drawable resource icon. An
    // empty className gives no tap target; else a tap opens that screen with startValue.
    static Notification createNotification(Context context, String channelID, String title, String text,
                                           String smallIconPath, int icon, String className, String startValue) {
        Notification.Builder builder = new Notification.Builder(context, channelID)
            .setContentTitle(title)
            .setContentText(text);
        if (!smallIconPath.isEmpty()) {
            builder.setSmallIcon(Icon.createWithBitmap(getBitmap(context, smallIconPath)));
        } else {
            builder.setSmallIcon(icon);
        }
        if (!className.isEmpty()) {
            // App Inventor screens read their start value from this extra.
            Intent openScreenIntent = new Intent().setClassName(context, className)
                .putExtra("APP_INVENTOR_START", startValue);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, openScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    // The app's drawable resource of that name, 0 when there is none.
    static int getIcon(String name, Context context) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    static boolean assetFileExists(Context context, String name) {
        try (InputStream stream = context.getAssets().open(name)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static Bitmap getBitmap(Context context, String name) {
        try (InputStream stream = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            return null;
        }
    }
}
