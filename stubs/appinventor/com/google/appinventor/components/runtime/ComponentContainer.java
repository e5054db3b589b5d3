// Stand-in for the App Inventor runtime, which no registry serves: only what PDFViewer calls.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public interface ComponentContainer {
    Form $form();

    Activity $context();
}
