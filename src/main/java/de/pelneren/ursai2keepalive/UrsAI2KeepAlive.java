/*
 * Provides an App Inventor non-visible component that starts and stops a foreground service,
 * UrsService, to keep the app running. The notification content reaches the service as Intent
 * extras. The three start methods differ in where that content comes from: the component's own
 * properties, a notification component plus an intent component, or those two plus an existing
 * channel component. The static isActive flag and instanceCount are shared by all instances, so
 * once any instance has started the service, every Start call is ignored until Stop clears the
 * flag. While the service is active, the title, text and icon setters rebuild the notification and
 * repost it under NotificationID; onDestroy stops the service when the last instance goes away
 * with AutoStop set.
 */
package de.pelneren.ursai2keepalive;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.annotations.UsesServices;
import com.google.appinventor.components.annotations.androidmanifest.ServiceElement;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.common.PropertyTypeConstants;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnDestroyListener;
import com.google.appinventor.components.runtime.OnResumeListener;
import com.google.appinventor.components.runtime.ReplForm;

import de.pelneren.ursai2notification.UrsAI2NotificationChannel;
import de.pelneren.ursai2notification.UrsIntent;
import de.pelneren.ursai2notification.UrsNotification;

/**
 * Urs AI2 KeepAlive - Extension to prevent Doze Mode
 */

@DesignerComponent(version = 1, dateBuilt = UrsAI2KeepAlive.dateBuilt,
    versionName = UrsAI2KeepAlive.VersionName,
    description = "Extension to prevent Doze Mode.",
    helpUrl   = "https://extensions.example/android-AI2-KeepAlive.html",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,  iconName = "aiwebres/icon.png"  )
@SimpleObject(external = true)
@UsesPermissions(
    permissionNames = "android.permission.FOREGROUND_SERVICE, android.permission.WAKE_LOCK"
)
@UsesServices(
    services = {
        @ServiceElement(
            name = "de.pelneren.ursai2keepalive.UrsService",
            exported = "false",
            enabled = "true"
        )
    }
)

public class UrsAI2KeepAlive extends AndroidNonvisibleComponent implements OnDestroyListener, OnResumeListener {

    // Tag for every Log.d call in the component; UrsService uses the same string, so both show up
    // under one log filter.
    static final String LOG_TAG = "KEEPALIVE";
    // Returned by Version() and also referenced by the designer annotation above the class.
    static final String VersionName = "1.8.0";
    static final String dateBuilt = "2021-05-15";
    // Variables
    // static 
    static int NotificationID = 13476;
    // Incremented in the constructor and decremented in onDestroy; it reaches zero only when the
    // last instance is destroyed, which is when onDestroy may stop the service.
    static int instanceCount = 0; // number of existing component instances
    // Set only after startForegroundService returns a non-null component, and cleared by Stop.
    // Because it is static, all instances share one state.
    static boolean isActive = false;
    // Properties
    String channelID = "KEEPALIVE";
    // Start and StartEx send the channel fields to the service as extras, and the service creates
    // the channel from them.
    String channelName = "URS KeepAlive";
    String channelDescription = "";
    // Drawable resource name, resolved through Util.getIcon each time the service is started or a
    // notification is rebuilt.
    String notificationIcon = "ic_launcher";
    String notificationTitle = "Keep Alive Service";
    String notificationText = "";
    // Start turns this name into className; empty means no screen is opened from the notification.
    String screenToOpen = "";
    // Passed to the notification together with className, as the start value of the screen it
    // opens.
    String startValue = "KEEPALIVE";
    // Read only by onDestroy, and only for this instance.
    boolean autoStop = true;
    // Asset path of a custom small icon; empty when none is chosen. NotificationIconAsset and
    // UpdateIcon set it.
    String smallIconPath = "";
    // Fully qualified screen class worked out by Start. It stays empty when no screen is set or
    // the lookup fails, and later notification rebuilds reuse it.
    String className = "";

    // Registers for destroy and resume callbacks, so onDestroy can count instances down and
    // onResume can fire the block event.
    public UrsAI2KeepAlive(ComponentContainer container) {
        super(container.$form());
        form.registerForOnDestroy(this);
        form.registerForOnResume(this);
        instanceCount++;
        Log.d(LOG_TAG, "=======   UrsAI2KeepAlive");
    }

    /**
     * Number of existing component instances.
     */
    @SimpleProperty(
        description = "The the user visible name of this channel."
    )
    public int InstanceCount() {
        return instanceCount;
    }

    /**
     * Returns the component's version name.
     *
     * @return  the component's version name
     */
    @SimpleProperty(
        description = "Returns the component's version name."
    )
    public String Version() {
        return VersionName;
    }

    /**
     * Returns running Android SDK version
     */
    @SimpleProperty(
        description = "Returns running Android SDK version."
    )
    public int VersionSDK() {
        // Read live on each call; for example, 26 on Android 8.0, the lowest level at which the
        // start methods do anything.
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Returns wether the app is running in the companion
     */
    @SimpleProperty(
        description = "Returns wether the app is running in the companion."
    )
    public boolean IsRunningInCompanion() {
        // True only when the form is the companion's ReplForm subclass.
        return form instanceof ReplForm;
    }

    /**
     * The the user visible name of this channel.
     */
    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_TEXT,
        defaultValue = "URS KeepAlive",
        alwaysSend = true
    )
    @SimpleProperty(
        description = "The the user visible name of this channel."
    )
    public void ChannelName(String name) {
        // Trimming before the empty check means a name of only spaces is ignored and the previous
        // name is kept; for example, "  " leaves "URS KeepAlive" in place.
        name = name.trim();
        if (!name.isEmpty()) {
            channelName = name;
            // Creating a channel again with an existing ID updates its user-visible name on
            // Android; the service also creates the channel again when it starts.
            Util.createNotificationChannel(form, channelID, channelName, channelDescription);
        }
    }

    @SimpleProperty(
        description = "The the user visible name of this channel."
    )
    public String ChannelName() {
        return channelName ;
    }

    /**
     * The user visible description of this channel.
     */
    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_TEXT,
        defaultValue = ""
    )
    @SimpleProperty(
        description = "The user visible description of this channel."
    )
    public void ChannelDescription(String description) {
        // Unlike ChannelName, an empty description is accepted and applied to the channel at once.
        channelDescription = description.trim();
        Util.createNotificationChannel(form, channelID, channelName, channelDescription);
    }

    @SimpleProperty(
        description = "The user visible description of this channel."
    )
    public String ChannelDescription() {
        return channelDescription ;
    }

    /**
     * The resource name of a drawable to use as the icon in the status bar.
     */
    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_TEXT,
        defaultValue = "ic_launcher"
    )
    @SimpleProperty(
        description = "The resource name of a drawable to use as the icon in the status bar.",
        userVisible = false
    )
    public void NotificationIcon(String name) {
        // Only stored; the new name takes effect at the next Start or the next notification
        // rebuild.
        notificationIcon = name.trim();
    }

    /**
     * The small icon representing this notification in the status bar and content view.
     */
    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_ASSET,
        defaultValue = ""
    )
    @SimpleProperty(
        description = "The small icon representing this notification in the status bar and content view.",
        userVisible = false
    )
    public void NotificationIconAsset(String assetName) {
        // Null becomes an empty string, so the value handed to the service and to
        // Util.createNotification is never null.
        smallIconPath = assetName == null ? "" : assetName;
    }

    /**
     * Title (first row) of the notification.
     */
    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_TEXT,
        defaultValue = "Keep Alive Service"
    )
    @SimpleProperty(
        description = "Title (first row) of the notification."
    )
    public void NotificationTitle(String title) {
        // Stored untrimmed. While the service is marked active, a full notification is built from
        // all current fields and posted with NotificationID. This replaces the notification from
        // Start, because UrsService uses that same ID when it is not started from a notification
        // object.
        notificationTitle = title;
        if(isActive){
            NotificationManager notificationManager =
                (NotificationManager) form.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(
                NotificationID,
                Util.createNotification(
                    form,
                    channelID,
                    notificationTitle,
                    notificationText,
                    smallIconPath,
                    Util.getIcon(notificationIcon, form),
                    className,
                    startValue
                )
            );
        }
    }

    @SimpleProperty(
        description = "Title (first row) of the notification."
    )
    public String NotificationTitle() {
        return notificationTitle ;
    }

    /**
     * Text (second row) of the notification.
     */
    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_TEXT,
        defaultValue = ""
    )
    @SimpleProperty(
        description = "Text (second row) of the notification."
    )
    public void NotificationText(String text) {
        // Same repost path as NotificationTitle, so the title, icon and screen shown stay in step
        // with the current fields.
        notificationText = text;
        if(isActive) {
            NotificationManager notificationManager =
                (NotificationManager) form.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(
                NotificationID,
                Util.createNotification(
                    form,
                    channelID,
                    notificationTitle,
                    notificationText,
                    smallIconPath,
                    Util.getIcon(notificationIcon, form),
                    className,
                    startValue
                )
            );
        }
    }

    @SimpleProperty(
        description = "Text (second row) of the notification."
    )
    public String NotificationText() {
        return notificationText ;
    }

    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_TEXT,
        defaultValue = ""
    )
    @SimpleProperty(
        description = "The Screen that will be opened when the notifaction is clicked.",
        userVisible = false
    )
    public void ScreenToOpen(String name) {
        // Trimmed, so a name with spaces around it still resolves to a class in Start.
        screenToOpen = name.trim();
    }

    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_TEXT,
        defaultValue = "KEEPALIVE"
    )
    @SimpleProperty(
        description = "Start value when for launched Screen",
        userVisible = false
    )
    public void Startvalue(String name) {
        // Stored untrimmed, unlike the screen name.
        startValue = name;
    }

    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN,
        defaultValue = "True"
    )
    @SimpleProperty(
        description = "Stop keep alive service when Screen1 is destroyed",
        userVisible = false
    )
    public void AutoStop(boolean auto) {
        autoStop = auto;
    }

    //*************************************
    // Event description for OnResume
    //*************************************
    @Override
    @SimpleEvent(
        description = "Event is fired on onResume callback."
    )
    public void onResume() {
        // Fires the block event named onResume each time the form resumes.
        EventDispatcher.dispatchEvent(this, "onResume");
    }

    @Override
    public void onDestroy() {
        // Runs for every destroyed instance, whatever its autoStop value.
        instanceCount--;
        // stop the service when the last instance is destroyed
        if(autoStop && (instanceCount == 0)) {
            // Only the last instance destroyed decides, and it uses its own autoStop. For example,
            // with two instances where one has AutoStop false, the service stops only if the other
            // instance is destroyed last.
            Log.d(LOG_TAG, "Stopping service at onDestroy");
            this.Stop();
        }
    }

    @SimpleProperty(
        description = "The foregroundservice is running."
    )
    public boolean IsActive() {
        return isActive;
    }

    //*************************************
    // Starts the ForegroundService
    //*************************************
    @SimpleFunction(
        description = "Starts the keep alive service."
    )
    public void Start()
    {
        // Does nothing if the service is already marked active, and nothing at all below Android O
        // (API 26), where startForegroundService does not exist.
        if(!isActive) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                if (!screenToOpen.isEmpty()) {
                    // prüfen....
                    if (screenToOpen.contains(".")) {
                        // A name containing a dot is taken as a full class name and used as it is.
                        className = screenToOpen;
                    } else {
                        // A plain name gets the form's package as a prefix; for example, a form in
                        // package a.b with Screen2 gives a.b.Screen2.
                        className = form.getClass().getPackage().getName() + "." + screenToOpen;
                        try {

                            // Only checks that the class exists. On failure an error is reported
                            // and className is cleared, but the service still starts without a
                            // screen to open.
                            Class.forName(className);
                            Log.d(LOG_TAG, "UrsService, Klasse ok: " + className);
                        } catch (Exception e) {
                            Log.d(LOG_TAG, "UrsService: Klasse nicht gefunden: " + className);
                            form.ErrorOccurred(
                                this,
                                "Start",
                                17034,
                                "Screen not found: " + screenToOpen
                            );
                            className = "";
                        }
                    }
                }

                // All notification content travels as extras because the service builds its own
                // notification in onStartCommand. These keys must match the names UrsService
                // reads.
                Intent serviceIntent =
                    new Intent(form, UrsService.class);
                // The icon is resolved here to an int; the service reads it with getIntExtra and a
                // default of 1.
                serviceIntent.putExtra("Icon",Util.getIcon(notificationIcon, form));
                serviceIntent.putExtra("SmallIconPath", smallIconPath);
                serviceIntent.putExtra("Title", notificationTitle);
                serviceIntent.putExtra("Text", notificationText);
                serviceIntent.putExtra("StartValue", startValue);
                // Empty when no screen is set or the class lookup failed.
                serviceIntent.putExtra("ClassName", className);
                serviceIntent.putExtra("ChannelID", channelID);
                serviceIntent.putExtra("ChannelName", channelName);
                serviceIntent.putExtra("ChannelDescription", channelDescription);

                // A null result means no service was started. isActive then stays false, so Start
                // can be called again.
                ComponentName cmp =  form.startForegroundService(serviceIntent);
                if (cmp == null) {
                    form.ErrorOccurred(
                        this, "Start", 17035,
                        "Cannot start ForeGroundService."
                    );
                    Log.d(LOG_TAG, "startForegroundService failure");
                }
                else
                {
                    isActive = true;
                    Log.d(LOG_TAG, "startForegroundService ok");
                }
            }
        }
    }

    //*************************************
    // Starts the ForegroundService
    //*************************************
    @SimpleFunction(
        description = "Starts the keep alive service."
    )
    public void StartEx(
        Component UrsNotificationObject,
        Component UrsIntentObject
    ) {
        // UrsService reads a NumberID extra as the notification ID and falls back to
        // NotificationID when that extra is absent.
        int NumberID = 12345;

        if(!isActive) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The type checks run in order and report only the first mismatch; in that case
                // nothing is started.
                if (!(UrsNotificationObject instanceof UrsNotification)) {
                    form.ErrorOccurred(this, "CreateNotification",
                                       17032, "Invalid value at UrsNotificationObject");
                } else if (!(UrsIntentObject instanceof UrsIntent)) {
                    form.ErrorOccurred(this, "CreateNotification",
                                       17033, "Invalid value at UrsIntentObject");
                } else {
                    Intent serviceIntent =
                        new Intent(form, UrsService.class);
                    // Makes UrsService build the notification with
                    // UrsNotification.buildFromIntentExtras instead of Util.createNotification.
                    serviceIntent.putExtra("FromNotification", true);
                    // FromChannel is not set, so the service still creates the component's own
                    // channel from these three extras.
                    serviceIntent.putExtra("ChannelID", channelID);
                    serviceIntent.putExtra("ChannelName", channelName);
                    serviceIntent.putExtra("ChannelDescription", channelDescription);

                    // Add values from  Notificationobject
                    UrsNotification uno = (UrsNotification) UrsNotificationObject;
                    // The returned intent replaces the local one, so later additions go onto
                    // whatever it returns. The component's own channel is used. The service
                    // creates it from the three channel extras above.
                    serviceIntent = uno.addPropertiesToIntent(
                        channelID,
                        3, // Priority
                        serviceIntent
                    );
                    // Add values from Intentobject
                    serviceIntent = ((UrsIntent) UrsIntentObject).addPropertiesToIntent(
                        serviceIntent,
                        NumberID
                    );
                    // Same null-result handling as Start: isActive is set only on success.
                    ComponentName cmp = form.startForegroundService(serviceIntent);
                    if (cmp == null) {
                        form.ErrorOccurred(this, "StartEx",
                                           17035,
                                           "Cannot start ForeGroundService."
                        );
                        Log.d(LOG_TAG, "startForegroundService failure");
                    } else {
                        isActive = true;
                        Log.d(LOG_TAG, "startForegroundService ok");
                    }
                }
            }
        }
    }

    //*************************************
    // Starts the ForegroundService with existing Channel
    //*************************************
    @SimpleFunction(
        description = "Starts the keep alive service."
    )
    public void StartExWithChannel(
        Component UrsChannelObject,
        Component UrsNotificationObject,
        Component UrsIntentObject
    ) {
        // Sent through UrsIntent so the service can use it as the notification ID, as in StartEx.
        int NumberID = 12345;

        if(!isActive) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The three objects are checked in order, and only the first wrong one is
                // reported.
                if (!(UrsChannelObject instanceof UrsAI2NotificationChannel)) {
                    form.ErrorOccurred(this, "Create",
                                       17031, "Invalid value at UrsChannelObject");
                } else if (!(UrsNotificationObject instanceof UrsNotification)) {
                    form.ErrorOccurred(this, "CreateNotification",
                                       17032, "Invalid value at UrsNotificationObject");
                } else if (!(UrsIntentObject instanceof UrsIntent)) {
                    form.ErrorOccurred(this, "CreateNotification",
                                       17033, "Invalid value at UrsIntentObject");
                } else {
                    // Add values from  Channelobject
                    Intent serviceIntent =
                        new Intent(form, UrsService.class);
                    // With FromChannel set, the service skips channel creation. That is why only
                    // the channel object's ID is sent, with no name or description.
                    serviceIntent.putExtra("FromChannel", true);
                    serviceIntent.putExtra("FromNotification", true);

                    UrsAI2NotificationChannel unc = (UrsAI2NotificationChannel) UrsChannelObject;

                    // Channel-ID of the channel object is used for the service
                    serviceIntent.putExtra("ChannelID", unc.channelID);

                    // Add values from  Notificationobject (for Building the notification
                    // Notification channel is the same as the service)
                    UrsNotification uno = (UrsNotification) UrsNotificationObject;
                    // The notification is built on the channel object's ID rather than the
                    // component's channelID, so it matches the channel the service runs on.
                    serviceIntent = uno.addPropertiesToIntent(
                        unc.channelID,
                        3, // Priority
                        serviceIntent
                    );
                    // Add values from Intentobject
                    serviceIntent = ((UrsIntent) UrsIntentObject).addPropertiesToIntent(
                        serviceIntent, NumberID
                    );

                    // isActive is set only when the start succeeds, so a failed call can be
                    // retried.
                    ComponentName cmp = form.startForegroundService(serviceIntent);
                    if (cmp == null) {
                        form.ErrorOccurred(
                            this, "StartExWithChannel", 17035,
                            "Cannot start ForeGroundService."
                        );
                        Log.d(LOG_TAG, "startForegroundService failure");
                    } else {
                        isActive = true;
                        Log.d(LOG_TAG, "startForegroundService ok");
                    }
                }
            }
        }
    }

    //*************************************
    // Stops the ForegroundService
    //*************************************
    @SimpleFunction(
        description = "Stops the keep alive service."
    )
    public void Stop()
    {
        // isActive is cleared before stopService, so a second Stop does nothing; the Intent only
        // needs the service class to address the running service.
        if(isActive) {
            isActive = false;
            Intent serviceIntent =
                new Intent(form, UrsService.class);
            form.stopService(serviceIntent);
            Log.d(LOG_TAG, "stopService");
        }
    }

    //*************************************
    // Updates the notification icon
    //*************************************
    @SimpleFunction(
        description = "Updates the notification Icon."
    )
    public void UpdateIcon(String IconName) {
        // An existing asset becomes the custom small icon. Otherwise the name is treated as a
        // drawable resource and any custom icon path is cleared. For example, "bell.png" present
        // as an asset sets smallIconPath, while "ic_launcher" with no such asset sets
        // notificationIcon.
        Icon iconObject = null;
        if (Util.assetFileExists(form, IconName) ) {
            Bitmap iconBitmap = Util.getBitmap(form, IconName);
            iconObject = Icon.createWithBitmap(iconBitmap);
        }
        if (iconObject != null) {
            smallIconPath = IconName;
            Log.d(LOG_TAG, "Asset gefunden: " + IconName);
        } else {
            smallIconPath = "";
            notificationIcon = IconName;
            Log.d(LOG_TAG, "Asset nicht gefunden: " + IconName);
        }
        // Reposts with NotificationID, the same way the title and text setters do.
        if(isActive) {
            NotificationManager notificationManager =
                (NotificationManager) form.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(
                NotificationID,
                Util.createNotification(
                    form,
                    channelID,
                    notificationTitle,
                    notificationText,
                    smallIconPath,
                    Util.getIcon(notificationIcon, form),
                    className,
                    startValue
                )
            );
        }
    }
}
