// Stand-in for App Inventor, the host that loads the extension: only what the extension calls.
package com.google.appinventor.components.runtime;

public interface OnDestroyListener {
    void onDestroy();
}
