/*
 * Keeps a notification channel's id, name and description in fields and registers the channel with
 * the system NotificationManager each time a setter changes one of them, so the channel exists
 * before any notification is posted on it. The setters trim their input and then call
 * createChannel. createChannel always rebuilds the channel from all three current fields, not only
 * from the one that changed. The id field is public, so code in other packages can read which
 * channel a notification should go to.
 */
package de.pelneren.ursai2notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.common.PropertyTypeConstants;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;

/**
 * UrsAI2NotificationChannel - A notification channel for StartExWithChannel
 */

@DesignerComponent(version = 1,
    description = "Notification channel object.",
    category = ComponentCategory.EXTENSION,
    nonVisible = true)
@SimpleObject(external = true)
public class UrsAI2NotificationChannel extends AndroidNonvisibleComponent {

    // Properties
    public String channelID = "URSCHANNEL";
    /**
     * Default name, used until ChannelName gets a nonblank value.
     */
    String channelName = "URS Channel";
    String channelDescription = "";

    public UrsAI2NotificationChannel(ComponentContainer container) {
        super(container.$form());
    }

    // Each property change creates the channel again with the current values.
    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_TEXT,
        defaultValue = "URSCHANNEL"
    )
    @SimpleProperty(
        description = "The id of this channel."
    )
    public void ChannelID(String id) {
        // The trimmed id is used as given, empty included; registering under a new id leaves any
        // channel under the old id in place, since nothing here deletes it.
        channelID = id.trim();
        createChannel();
    }

    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_TEXT,
        defaultValue = "URS Channel"
    )
    @SimpleProperty(
        description = "The the user visible name of this channel."
    )
    public void ChannelName(String name) {
        // Blank names are ignored and the previous name is kept.
        name = name.trim();
        if (!name.isEmpty()) {
            channelName = name;
            createChannel();
        }
    }

    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_TEXT,
        defaultValue = ""
    )
    @SimpleProperty(
        description = "The user visible description of this channel."
    )
    public void ChannelDescription(String description) {
        channelDescription = description.trim();
        createChannel();
    }

    /**
     * Importance is fixed at IMPORTANCE_DEFAULT; only the name and description follow the fields.
     */
    void createChannel() {
        NotificationChannel channel =
            new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelDescription);
        form.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
