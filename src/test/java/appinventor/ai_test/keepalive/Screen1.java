package appinventor.ai_test.keepalive;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The app's first screen: its blocks note each event they get as [component, event, args...].
public class Screen1 extends Form {
    public final List<List<Object>> events = new ArrayList<>();

    @Override
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
        List<Object> event = new ArrayList<>(Arrays.asList(component, eventName));
        event.addAll(Arrays.asList(args));
        return events.add(event);
    }
}
