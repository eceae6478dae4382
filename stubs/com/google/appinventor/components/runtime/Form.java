// Stand-in for App Inventor, the host that loads the extension: only what the extension calls.
package com.google.appinventor.components.runtime;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

// A screen: the app's screens extend it, and their blocks override dispatchEvent.
public class Form extends Activity implements Component, ComponentContainer {
    private final List<OnDestroyListener> onDestroyListeners = new ArrayList<>();
    private final List<OnResumeListener> onResumeListeners = new ArrayList<>();

    @Override
    public Form $form() {
        return this;
    }

    @Override
    public Form getDispatchDelegate() {
        return this;
    }

    // The screen's blocks; a screen without blocks handles no event.
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
        return false;
    }

    public void registerForOnDestroy(OnDestroyListener listener) {
        onDestroyListeners.add(listener);
    }

    public void registerForOnResume(OnResumeListener listener) {
        onResumeListeners.add(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (OnResumeListener listener : onResumeListeners) {
            listener.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (OnDestroyListener listener : onDestroyListeners) {
            listener.onDestroy();
        }
    }

    // Raises the screen's ErrorOccurred event.
    public void ErrorOccurred(Component component, String functionName, int errorNumber, String message) {
        EventDispatcher.dispatchEvent(this, "ErrorOccurred", component, functionName, errorNumber, message);
    }
}
