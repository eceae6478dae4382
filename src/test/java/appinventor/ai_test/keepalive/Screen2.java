package appinventor.ai_test.keepalive;

import com.google.appinventor.components.runtime.Form;

// The app's second screen, which a tap on the notification opens.
public class Screen2 extends Form {
}
