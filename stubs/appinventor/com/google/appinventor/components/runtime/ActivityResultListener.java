// Stand-in for the App Inventor runtime, which no registry serves: only what PDFViewer calls.
package com.google.appinventor.components.runtime;

import android.content.Intent;

public interface ActivityResultListener {
    void resultReturned(int requestCode, int resultCode, Intent data);
}
