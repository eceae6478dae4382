// Stand-in for App Inventor, the host that loads the extension: only what the extension calls.
package com.google.appinventor.components.annotations;

public @interface SimpleEvent {
    String description() default "";
}
