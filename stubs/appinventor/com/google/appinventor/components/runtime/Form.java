// Stand-in for the App Inventor runtime, which no registry serves: only what PDFViewer calls.
// A screen: an Activity that holds its components and receives their events.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class Form extends Activity implements ComponentContainer {
    private final Map<Integer, ActivityResultListener> resultListeners = new HashMap<>();

    @Override
    public Form $form() {
        return this;
    }

    @Override
    public Activity $context() {
        return this;
    }

    public void registerForActivityResult(ActivityResultListener listener, int requestCode) {
        resultListeners.put(requestCode, listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener = resultListeners.get(requestCode);
        if (listener != null) {
            listener.resultReturned(requestCode, resultCode, data);
        }
    }

    /** The app's event handlers (its blocks) live in a screen's override; this base has none. */
    public boolean dispatchEvent(Object component, String eventName, Object... args) {
        return false;
    }
}
