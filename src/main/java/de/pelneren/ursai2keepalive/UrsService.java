/*
 * Runs as the foreground service started by UrsAI2KeepAlive and builds its notification entirely
 * from the extras of the start Intent. Unless FromChannel is set, it first creates the
 * notification channel from the channel extras. FromNotification then chooses the builder: either
 * UrsNotification.buildFromIntentExtras with the NumberID extra as the ID, or
 * Util.createNotification from the plain extras with UrsAI2KeepAlive.NotificationID. Either way it
 * promotes itself with startForeground. It does not support binding, so the component only starts
 * and stops it.
 */
package de.pelneren.ursai2keepalive;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.appinventor.components.annotations.SimpleObject;

import de.pelneren.ursai2notification.UrsNotification;

/**
 * UrsService - The ForegroundService
 */

@SimpleObject
public class UrsService extends Service
{
    static final String LOG_TAG = "KEEPALIVE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(LOG_TAG, "UrsService: onStartCommand");

        // If not from Channel create new Channel

        if(!intent.getBooleanExtra("FromChannel", false)) {
            Log.d(LOG_TAG, "Create Channel");
            Util.createNotificationChannel(
                this,
                intent.getStringExtra("ChannelID"),
                intent.getStringExtra("ChannelName"),
                intent.getStringExtra("ChannelDescription")
            );
        }

        int NotificationID = UrsAI2KeepAlive.NotificationID;
        Notification notification;

        // Notification from User Object
        if(intent.getBooleanExtra("FromNotification", false)) {
            notification = UrsNotification.buildFromIntentExtras(this, intent);
            // Falls back to the shared NotificationID when the notification object sent no
            // NumberID.
            NotificationID = intent.getIntExtra("NumberID",NotificationID);
            Log.d(LOG_TAG, "Notification from object, ID: "+NotificationID);
       } else {
            // The icon extra defaults to 1 when absent; the other extras come from Start.
            notification = Util.createNotification(
                this,
                intent.getStringExtra("ChannelID"),
                intent.getStringExtra("Title"),
                intent.getStringExtra("Text"),
                intent.getStringExtra("SmallIconPath"),
                intent.getIntExtra("Icon", 1),
                intent.getStringExtra("ClassName"),
                intent.getStringExtra("StartValue")
            );
            Log.d(LOG_TAG, "Notification from keep alive");
        }
        // The system expects this call soon after startForegroundService; it posts the
        // notification under the chosen ID and marks the service as foreground.
        startForeground(NotificationID,  notification);
        // START_NOT_STICKY means the system does not recreate the service after killing its
        // process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "UrsService: destroy");
        super.onDestroy();
    }

   @Override
    public IBinder onBind(Intent intent) {
    // Returning null refuses binding.
    return null;
  }
}
