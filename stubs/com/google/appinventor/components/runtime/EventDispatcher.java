// Stand-in for App Inventor, the host that loads the extension: only what the extension calls.
package com.google.appinventor.components.runtime;

public class EventDispatcher {
    // Hands the event to the blocks of the component's screen; true when a block handled it.
    public static boolean dispatchEvent(Component component, String eventName, Object... args) {
        return component.getDispatchDelegate().dispatchEvent(component, eventName, args);
    }
}
