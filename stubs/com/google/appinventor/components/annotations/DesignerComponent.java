// Stand-in for App Inventor, the host that loads the extension: only what the extension calls.
package com.google.appinventor.components.annotations;

import com.google.appinventor.components.common.ComponentCategory;

public @interface DesignerComponent {
    int version();
    String dateBuilt() default "";
    String versionName() default "";
    String description() default "";
    String helpUrl() default "";
    ComponentCategory category();
    boolean nonVisible() default false;
    String iconName() default "";
}
