package de.pelneren.ursai2notification;

import android.app.PendingIntent;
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
 * UrsIntent - The screen a tap on the notification opens
 */

@DesignerComponent(version = 1,
    description = "Intent object: the screen a tap on the notification opens.",
    category = ComponentCategory.EXTENSION,
    nonVisible = true)
@SimpleObject(external = true)
public class UrsIntent extends AndroidNonvisibleComponent {

    // Properties
    // Empty means no screen is opened. A name containing a dot is taken as a full class name. Any
    // other name is prefixed with the form's package.
    String screenToOpen = "";
    String startValue = "";

    public UrsIntent(ComponentContainer container) {
        super(container.$form());
    }

    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_TEXT,
        defaultValue = ""
    )
    @SimpleProperty(
        description = "The Screen that will be opened when the notifaction is clicked."
    )
    public void ScreenToOpen(String name) {
        screenToOpen = name.trim();
    }

    @DesignerProperty(
        editorType = PropertyTypeConstants.PROPERTY_TYPE_TEXT,
        defaultValue = ""
    )
    @SimpleProperty(
        description = "Start value when for launched Screen"
    )
    public void Startvalue(String value) {
        startValue = value;
    }

    // UrsService reads NumberID as the notification's id, UrsNotification the tap target.
    public Intent addPropertiesToIntent(Intent intent, int NumberID) {
        intent.putExtra("NumberID", NumberID);
        if (!screenToOpen.isEmpty()) {
            String className = screenToOpen.contains(".")
                ? screenToOpen
                : form.getClass().getPackage().getName() + "." + screenToOpen;
            // App Inventor screens read their start value from this extra.
            Intent openScreenIntent = new Intent().setClassName(form, className)
                .putExtra("APP_INVENTOR_START", startValue);
            intent.putExtra("ContentIntent", PendingIntent.getActivity(form, NumberID, openScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return intent;
    }
}
