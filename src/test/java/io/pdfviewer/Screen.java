package io.pdfviewer;

import com.google.appinventor.components.runtime.Form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A screen of an app whose blocks note each event that reaches it, as Name[arguments]. */
public class Screen extends Form {
    final List<String> events = new ArrayList<>();

    @Override
    public boolean dispatchEvent(Object component, String eventName, Object... args) {
        events.add(eventName + Arrays.toString(args));
        return true;
    }
}
