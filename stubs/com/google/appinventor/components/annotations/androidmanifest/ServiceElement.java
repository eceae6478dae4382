// Stand-in for App Inventor, the host that loads the extension: only what the extension calls.
package com.google.appinventor.components.annotations.androidmanifest;

public @interface ServiceElement {
    String name();
    String exported() default "";
    String enabled() default "";
}
