/*
 * Holds a notification's title and text, writes them with a channel id and a priority into an
 * Intent as extras, and turns such an Intent back into a Notification on the other side.
 * addPropertiesToIntent and buildFromIntentExtras must agree on the extra keys, so renaming one
 * key means changing both. The tap target is not stored here; it arrives in the same Intent under
 * ContentIntent, put there by UrsIntent.
 */
package de.pelneren.ursai2notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.common.PropertyTypeConstants;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;

/**
 * UrsNotification - The notification object for StartEx and StartExWithChannel
 */

@DesignerComponent(version = 1,
    description = "Notification object.",
    category = ComponentCategory.EXTENSION,
    nonVisible = true)
@SimpleObject(external = true)
public class UrsNotification extends AndroidNonvisibleComponent {

    // Properties
    String title = "";
    String text = "";

    public UrsNotification(ComponentContainer container) {
        super(container.$form());
    }

    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_TEXT,
        defaultValue = ""
    )
    @SimpleProperty(
        description = "Title (first row) of the notification."
    )
    public void Title(String title) {
        // Stored as given, without trimming, unlike the channel setters.
        this.title = title;
    }

    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_TEXT,
        defaultValue = ""
    )
    @SimpleProperty(
        description = "Text (second row) of the notification."
    )
    public void Text(String text) {
        this.text = text;
    }

    // buildFromIntentExtras reads these extras back.
    public Intent addPropertiesToIntent(String channelId, int priority, Intent intent) {
        // Channel id and priority come from the caller, not from this object, so one
        // UrsNotification can go to any channel.
        intent.putExtra("ChannelID", channelId);
        intent.putExtra("Priority", priority);
        intent.putExtra("Title", title);
        intent.putExtra("Text", text);
        return intent;
    }

    // The small icon is the app's icon. The tap target is the one UrsIntent added, if any.
    public static Notification buildFromIntentExtras(Context context, Intent intent) {
        // Each missing extra comes back as null; a missing ContentIntent leaves the notification
        // with no tap action, as the tests expect when no screen is set.
        return new Notification.Builder(context, intent.getStringExtra("ChannelID"))
            .setContentTitle(intent.getStringExtra("Title"))
            .setContentText(intent.getStringExtra("Text"))
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentIntent(intent.getParcelableExtra("ContentIntent"))
            .build();
    }
}
