// Stand-in for App Inventor, the host that loads the extension: only what the extension calls.
package com.google.appinventor.components.common;

public class PropertyTypeConstants {
    public static final String PROPERTY_TYPE_ASSET = "asset";
    public static final String PROPERTY_TYPE_BOOLEAN = "boolean";
    public static final String PROPERTY_TYPE_TEXT = "string";
}
