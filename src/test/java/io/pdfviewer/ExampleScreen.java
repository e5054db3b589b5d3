// The start: a screen of an app, as App Inventor would run it, with Robolectric as the Android host.
// mvn -q test -Dtest=ExampleScreen -Dpdf=FILE.pdf -Dout=FOLDER
package io.pdfviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.appinventor.components.runtime.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleScreen {

    /** The app's screen: its blocks print each event, open what was picked and render each page opened. */
    public static class AppScreen extends Form {
        PDFViewer viewer;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            viewer = new PDFViewer(this);
            viewer.ImageDirectory(System.getProperty("out", "out"));
        }

        @Override
        public boolean dispatchEvent(Object component, String eventName, Object... args) {
            System.out.println(eventName + Arrays.toString(args));
            if (eventName.equals("AfterPicking")) {
                viewer.OpenPDF((String) args[0]);
            } else if (eventName.equals("OnPageOpened")) {
                viewer.RenderPage();
            }
            return true;
        }
    }

    @Test
    public void run() {
        Robolectric.setupContentProvider(PickerProvider.class, PickerProvider.AUTHORITY);
        AppScreen screen = Robolectric.buildActivity(AppScreen.class).setup().get();
        // The user taps "pick", and picks the named file in the picker.
        screen.viewer.PickPdfFile();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        File pdf = new File(System.getProperty("pdf", "FILE.pdf"));
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(PickerProvider.uriOf(pdf)));
    }
}
