/*
 * Runs one keep-alive cycle end to end and prints each observed result. Designer properties are
 * set, Start queues a service start, and the queued intent is run through a Robolectric
 * UrsService. The posted notification, its channel and its tap target are then read back from the
 * shadows before Stop. The steps only work in this order, since nothing is posted until the
 * service has handled its start command.
 */
package appinventor.ai_test.keepalive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import de.pelneren.ursai2keepalive.UrsAI2KeepAlive;
import de.pelneren.ursai2keepalive.UrsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: plays App Inventor (Screen1 creates the component and sets its designer
 * properties) and the phone (hands the started intent to UrsService), and prints what the phone
 * shows. README runs it; the test suite doesn't.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // setup() takes the screen through create, start and resume, so the component is built on
        // a live form.
        UrsAI2KeepAlive keepAlive = new UrsAI2KeepAlive(Robolectric.buildActivity(Screen1.class).setup().get());
        keepAlive.ChannelName("Keep alive");
        keepAlive.ChannelDescription("Keeps the app running");
        keepAlive.NotificationTitle("App is running");
        keepAlive.NotificationText("Tap to open Screen2");
        keepAlive.ScreenToOpen("Screen2");
        keepAlive.Startvalue("from notification");
        keepAlive.Start();

        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(UrsService.class, started).create().startCommand(0, 1);
        // The same id the tests read Start's notification under.
        Notification notification = shadowOf(nm).getNotification(13476);
        NotificationChannel channel = nm.getNotificationChannel(notification.getChannelId());
        // Throws if contentIntent is null, as it is when ScreenToOpen is empty or names no screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        System.out.println("Start: IsActive " + keepAlive.IsActive());
        System.out.println("channel " + channel.getId() + " \"" + channel.getName() + "\": " + channel.getDescription());
        System.out.println("notification 13476: " + notification.extras.getString(Notification.EXTRA_TITLE)
            + " / " + notification.extras.getString(Notification.EXTRA_TEXT)
            + ", icon " + app.getResources().getResourceName(notification.getSmallIcon().getResId()));
        System.out.println("tap opens " + tap.getComponent().getClassName()
            + " with start value \"" + tap.getStringExtra("APP_INVENTOR_START") + "\"");

        keepAlive.Stop();
        // getNextStoppedService returns null if Stop stopped nothing, and this line would then
        // throw.
        System.out.println("Stop: stopped " + shadowOf(app).getNextStoppedService().getComponent().getClassName()
            + ", IsActive " + keepAlive.IsActive());
    }
}
