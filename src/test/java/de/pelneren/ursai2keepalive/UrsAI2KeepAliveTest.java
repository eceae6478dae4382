/*
 * Drives UrsAI2KeepAlive and the notification, intent and channel objects under Robolectric, with
 * Screen1 as the host form. Service starts only land in the shadow application's queue, so
 * runService pops the next one and runs it to get the notification posted. A null from
 * getNextStartedService means no start was requested. Events the component raises are collected in
 * Screen1.events and compared against lists built by error. Start's notification is read under id
 * 13476 and the StartEx ones under 12345.
 */
package de.pelneren.ursai2keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;

import appinventor.ai_test.keepalive.Screen1;
import appinventor.ai_test.keepalive.Screen2;
import com.google.appinventor.components.runtime.ReplForm;
import de.pelneren.ursai2notification.UrsAI2NotificationChannel;
import de.pelneren.ursai2notification.UrsIntent;
import de.pelneren.ursai2notification.UrsNotification;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UrsAI2KeepAliveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * 0 if the app has no ic_launcher drawable; startPostsNotificationFromProperties asserts it
     * isn't, so the icon comparisons can't pass as 0 equals 0.
     */
    private final int launcherIcon = app.getResources().getIdentifier("ic_launcher", "drawable", app.getPackageName());
    private ActivityController<Screen1> controller;
    private Screen1 screen;
    private UrsAI2KeepAlive keepAlive;

    @Before
    public void setUp() {
        // The component is made after setup, so it never sees the screen's first resume;
        // resumeRaisesOnResume relies on that.
        controller = Robolectric.buildActivity(Screen1.class).setup();
        screen = controller.get();
        keepAlive = new UrsAI2KeepAlive(screen);
    }

    @After
    public void tearDown() {
        // The last instance goes and stops the service, so the next test starts afresh.
        keepAlive.AutoStop(true);
        // Some tests destroy the screen themselves; destroying it twice is skipped.
        if (!screen.isDestroyed()) {
            controller.destroy();
        }
    }

    // Plays the phone: hands the started intent to the service.
    private Notification runService(int id) {
        Intent started = shadowOf(app).getNextStartedService();
        // create() then startCommand runs the service as the system would for a started service.
        Robolectric.buildService(UrsService.class, started).create().startCommand(0, 1);
        return shadowOf(nm).getNotification(id);
    }

    private static void assertOpens(Notification notification, Class<?> screenClass, String startValue) {
        PendingIntent tap = notification.contentIntent;
        // The tap must open an activity, not a broadcast or a service.
        assertTrue(shadowOf(tap).isActivity());
        // The AND is nonzero only when FLAG_IMMUTABLE is set on the PendingIntent.
        assertNotEquals(0, shadowOf(tap).getFlags() & PendingIntent.FLAG_IMMUTABLE);
        Intent opened = shadowOf(tap).getSavedIntent();
        assertEquals(screenClass.getName(), opened.getComponent().getClassName());
        assertEquals(startValue, opened.getStringExtra("APP_INVENTOR_START"));
    }

    private List<Object> error(int number, String function, String message) {
        // Same order as Form.ErrorOccurred dispatches: the screen, the event name, then component,
        // function, number, message.
        return Arrays.asList(screen, "ErrorOccurred", keepAlive, function, number, message);
    }

    @Test
    public void startPostsNotificationFromProperties() {
        keepAlive.ChannelName("Keep");
        keepAlive.ChannelDescription("Runs");
        keepAlive.NotificationTitle("Title");
        keepAlive.NotificationText("Text");
        // The name and description setters already registered KEEPALIVE; deleting it makes the
        // checks below prove that Start registers it again from the stored values.
        nm.deleteNotificationChannel("KEEPALIVE");
        keepAlive.Start();
        assertTrue(keepAlive.IsActive());
        Notification notification = runService(13476);
        assertEquals("KEEPALIVE", notification.getChannelId());
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotEquals(0, launcherIcon);
        assertEquals(launcherIcon, notification.getSmallIcon().getResId());
        // No ScreenToOpen was set, so there is no tap target.
        assertNull(notification.contentIntent);
        assertEquals("Keep", nm.getNotificationChannel("KEEPALIVE").getName());
        assertEquals("Runs", nm.getNotificationChannel("KEEPALIVE").getDescription());
        // Start while already active queues no second service start.
        keepAlive.Start();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tapOpensScreenWithStartValue() {
        keepAlive.ScreenToOpen("Screen2");
        keepAlive.Startvalue("go");
        keepAlive.Start();
        assertOpens(runService(13476), Screen2.class, "go");
        // Stop first, since Start while active would do nothing and the new screen would not be
        // used.
        keepAlive.Stop();
        // A name with a dot is a full class name.
        keepAlive.ScreenToOpen(Screen1.class.getName());
        keepAlive.Start();
        assertOpens(runService(13476), Screen1.class, "go");
    }

    @Test
    public void missingScreenRaisesErrorAndStartsWithoutTap() {
        // Start still goes ahead after the error; it only drops the tap target.
        keepAlive.ScreenToOpen("Nope");
        keepAlive.Start();
        assertEquals(Arrays.asList(error(17034, "Start", "Screen not found: Nope")), screen.events);
        assertTrue(keepAlive.IsActive());
        assertNull(runService(13476).contentIntent);
    }

    @Test
    public void titleAndTextRepostWhileActiveOnly() {
        keepAlive.NotificationTitle("Early");
        // Setting the title before Start posts nothing.
        assertEquals(0, shadowOf(nm).size());
        keepAlive.Start();
        runService(13476);
        keepAlive.NotificationTitle("New title");
        // Once active, each setter reposts under the same id straight away, without running the
        // service again.
        assertEquals("New title", shadowOf(nm).getNotification(13476).extras.getString(Notification.EXTRA_TITLE));
        keepAlive.NotificationText("New text");
        assertEquals("New text", shadowOf(nm).getNotification(13476).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void updateIconTakesAssetElseDrawable() {
        keepAlive.Start();
        runService(13476);
        // An asset file of that name gives a bitmap icon; the width checks that the asset was
        // decoded.
        keepAlive.UpdateIcon("icon.png");
        Icon icon = shadowOf(nm).getNotification(13476).getSmallIcon();
        assertEquals(Icon.TYPE_BITMAP, icon.getType());
        assertEquals(24, icon.getBitmap().getWidth());
        // No asset has this name, so it is looked up as a drawable.
        keepAlive.UpdateIcon("ic_launcher");
        assertEquals(launcherIcon, shadowOf(nm).getNotification(13476).getSmallIcon().getResId());
    }

    @Test
    public void channelSettingsIgnoreBlankName() {
        keepAlive.ChannelName("Named");
        keepAlive.ChannelName("  ");
        keepAlive.ChannelDescription("Described");
        assertEquals("Named", nm.getNotificationChannel("KEEPALIVE").getName());
        assertEquals("Described", nm.getNotificationChannel("KEEPALIVE").getDescription());
    }

    @Test
    public void startExBuildsFromObjects() {
        UrsNotification notificationObject = new UrsNotification(screen);
        notificationObject.Title("Object title");
        notificationObject.Text("Object text");
        UrsIntent intentObject = new UrsIntent(screen);
        intentObject.ScreenToOpen("Screen2");
        intentObject.Startvalue("from object");
        // Each wrong-type argument raises one error and starts nothing: the first call fails on
        // the notification slot, the second on the intent slot.
        keepAlive.StartEx(intentObject, intentObject);
        keepAlive.StartEx(notificationObject, notificationObject);
        assertEquals(Arrays.asList(
            error(17032, "CreateNotification", "Invalid value at UrsNotificationObject"),
            error(17033, "CreateNotification", "Invalid value at UrsIntentObject")), screen.events);
        assertNull(shadowOf(app).getNextStartedService());

        keepAlive.StartEx(notificationObject, intentObject);
        // StartEx posts under a different id than Start.
        Notification notification = runService(12345);
        assertEquals("Object title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Object text", notification.extras.getString(Notification.EXTRA_TEXT));
        // Without a channel object, the default KEEPALIVE channel is used and registered.
        assertEquals("KEEPALIVE", notification.getChannelId());
        assertNotNull(nm.getNotificationChannel("KEEPALIVE"));
        assertEquals(launcherIcon, notification.getSmallIcon().getResId());
        assertOpens(notification, Screen2.class, "from object");
    }

    @Test
    public void startExWithChannelUsesChannelObject() {
        UrsAI2NotificationChannel channelObject = new UrsAI2NotificationChannel(screen);
        channelObject.ChannelID("OBJECT");
        channelObject.ChannelName("Object channel");
        UrsNotification notificationObject = new UrsNotification(screen);
        UrsIntent intentObject = new UrsIntent(screen);
        keepAlive.StartExWithChannel(notificationObject, notificationObject, intentObject);
        // A notification object in the channel slot is rejected the same way.
        assertEquals(Arrays.asList(error(17031, "Create", "Invalid value at UrsChannelObject")), screen.events);
        assertNull(shadowOf(app).getNextStartedService());

        keepAlive.StartExWithChannel(channelObject, notificationObject, intentObject);
        // The notification goes to the channel object's id.
        assertEquals("OBJECT", runService(12345).getChannelId());
        assertEquals("Object channel", nm.getNotificationChannel("OBJECT").getName());
        // The default KEEPALIVE channel was not registered in this run.
        assertNull(nm.getNotificationChannel("KEEPALIVE"));
    }

    @Test
    public void stopStopsServiceOnce() {
        keepAlive.Start();
        keepAlive.Stop();
        assertFalse(keepAlive.IsActive());
        assertEquals(UrsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A second Stop while inactive sends no stop.
        keepAlive.Stop();
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void autoStopWhenLastInstanceIsDestroyed() {
        ActivityController<Screen2> second = Robolectric.buildActivity(Screen2.class).setup();
        new UrsAI2KeepAlive(second.get());
        // Both instances are counted although they sit on different screens.
        assertEquals(2, keepAlive.InstanceCount());
        keepAlive.Start();
        second.destroy();
        assertEquals(1, keepAlive.InstanceCount());
        // Destroying one of two screens leaves the service running.
        assertNull(shadowOf(app).getNextStoppedService());
        controller.destroy();
        // IsActive turns false by the time the last screen is gone.
        assertFalse(keepAlive.IsActive());
        // Only destroying the last instance's screen stops the service.
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void noAutoStopWhenTurnedOff() {
        keepAlive.AutoStop(false);
        keepAlive.Start();
        controller.destroy();
        // With AutoStop off the service outlives the screen, so the test stops it itself.
        assertTrue(keepAlive.IsActive());
        assertNull(shadowOf(app).getNextStoppedService());
        keepAlive.Stop();
    }

    @Test
    public void resumeRaisesOnResume() {
        // This pause and resume is the only resume after the component was made, so exactly one
        // onResume event with no arguments is expected.
        controller.pause().resume();
        assertEquals(Arrays.asList(Arrays.asList(keepAlive, "onResume")), screen.events);
    }

    @Test
    public void infoTellsVersionAndCompanion() {
        assertEquals("1.8.0", keepAlive.Version());
        assertEquals(35, keepAlive.VersionSDK());
        assertFalse(keepAlive.IsRunningInCompanion());
        ActivityController<ReplForm> companion = Robolectric.buildActivity(ReplForm.class).setup();
        // An instance on a ReplForm reports that it runs in the companion.
        assertTrue(new UrsAI2KeepAlive(companion.get()).IsRunningInCompanion());
        companion.destroy();
    }
}
