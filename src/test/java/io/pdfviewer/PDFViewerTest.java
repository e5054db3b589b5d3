/*
 * Drives PDFViewer on a Robolectric screen and checks the events it raises, which Screen records
 * as Name[arguments]. setUp builds a live activity, a viewer and a three-page PDF made with
 * PDFBox. Picking goes through Robolectric's recorded activity-for-result and PickerProvider's
 * content URIs. Rendering and rotating are checked by decoding the written images and sampling
 * their pixels. last() reads only the newest event, so each assert must follow the call that
 * raises it.
 */
package io.pdfviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PDFViewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Screen screen;
    private PDFViewer viewer;
    private File pdf;

    @Before
    public void setUp() throws IOException {
        // setup() takes the activity through create, start and resume, so it can start the picker
        // and take results.
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        viewer = new PDFViewer(screen);
        // Three pages of different sizes; the first has a red rectangle over its lower left quarter.
        pdf = tmp.newFile("three.pdf");
        try (PDDocument document = new PDDocument()) {
            for (float[] size : new float[][] {{612, 792}, {300, 400}, {500, 200}}) {
                document.addPage(new PDPage(new PDRectangle(size[0], size[1])));
            }
            // PDF coordinates start at the bottom left, so the 306 by 396 rectangle at the origin
            // is exactly the lower left quarter of the 612 by 792 page.
            try (PDPageContentStream content = new PDPageContentStream(document, document.getPage(0))) {
                content.setNonStrokingColor(1f, 0f, 0f);
                content.addRect(0, 0, 306, 396);
                content.fill();
            }
            document.save(pdf);
        }
    }

    private String last() {
        // With no events recorded this throws, so call it only after something was raised.
        return screen.events.get(screen.events.size() - 1);
    }

    private static boolean isRed(int pixel) {
        // Thresholds, not equality, since pages and rotations are read back from JPEG files, whose
        // compression shifts colours a little.
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    @Test
    public void pickPdfFileHandsThePickedUriToTheScreen() {
        viewer.PickPdfFile();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("application/pdf", picker.intent.getType());
        // Form hands a result only to the listener registered under its request code, so the reply
        // below reaches the viewer through this code.
        assertEquals(2, picker.requestCode);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(PickerProvider.uriOf(pdf)));
        assertEquals("AfterPicking[content://pdfs" + pdf.getAbsolutePath() + "]", last());
    }

    @Test
    public void pickPdfFileFailuresGiveOnError() {
        viewer.PickPdfFile();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The same request is answered three times with different failures: canceled, OK without a
        // data URI, and OK with no Intent at all.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("OnError[File selection canceled by the user.]", last());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("OnError[Failed to obtain the file.]", last());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, null);
        assertEquals("OnError[Failed to select file.]", last());
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no activity handles, and the viewer turns that into this error.
        shadowOf(screen.getApplication()).checkActivities(true);
        viewer.PickPdfFile();
        assertEquals("OnError[No application found to open PDF files.]", last());
    }

    @Test
    public void openPdfOpensPathsAndContentUris() {
        viewer.OpenPDF(pdf.getAbsolutePath());
        assertEquals("OnPageOpened[0, 3]", last());
        // The content URI can be opened only once the provider is registered; reopening without
        // CloseRenderer again starts at page 0.
        Robolectric.setupContentProvider(PickerProvider.class, PickerProvider.AUTHORITY);
        viewer.OpenPDF(PickerProvider.uriOf(pdf).toString());
        assertEquals("OnPageOpened[0, 3]", last());
    }

    @Test
    public void openPdfReportsUnreadableFiles() throws IOException {
        viewer.OpenPDF(new File(tmp.getRoot(), "missing.pdf").getAbsolutePath());
        assertEquals("OnError[Unable to read the file.]", last());
        File broken = tmp.newFile("broken.pdf");
        Files.writeString(broken.toPath(), "not a PDF");
        viewer.OpenPDF(broken.getAbsolutePath());
        // The detail after the fixed prefix comes from the failure, so only the prefix is checked.
        assertTrue(last(), last().startsWith("OnError[Error opening PDF: "));
    }

    @Test
    public void pagesMoveWithinTheDocument() {
        viewer.GoToLastPage();
        assertEquals("OnError[PDF is not loaded or there are no pages.]", last());
        viewer.OpenPDF(pdf.getAbsolutePath());
        // From page 0 of 3, PreviousPage at the first page and NextPage at the last raise nothing,
        // so the five calls add 1, 2 and 1; subList skips the earlier error event.
        viewer.PreviousPage();
        viewer.NextPage();
        viewer.GoToLastPage();
        viewer.NextPage();
        viewer.PreviousPage();
        assertEquals(List.of("OnPageOpened[0, 3]", "OnPageOpened[1, 3]", "OnPageOpened[2, 3]", "OnPageOpened[1, 3]"),
                screen.events.subList(1, screen.events.size()));
    }

    private String facts() {
        return viewer.GetTotalPages() + ": " + viewer.GetCurrentPageWidth() + "x" + viewer.GetCurrentPageHeight();
    }

    @Test
    public void pageFactsFollowTheOpenPage() {
        assertEquals("0: -1x-1", facts());
        viewer.OpenPDF(pdf.getAbsolutePath());
        assertEquals("3: 612x792", facts());
        viewer.NextPage();
        assertEquals("3: 300x400", facts());
    }

    @Test
    public void renderPageWritesTheScaledPage() {
        viewer.RenderPage();
        assertEquals("OnError[PDF is not loaded or the current page is null.]", last());
        File dir = new File(tmp.getRoot(), "images");
        viewer.ImageDirectory(dir.getPath());
        viewer.OpenPDF(pdf.getAbsolutePath());
        viewer.RenderPage();
        String path = new File(dir, "rendered_page.jpeg").getAbsolutePath();
        assertEquals("OnRenderPage[" + path + ", file:///" + path + "]", last());
        Bitmap page = BitmapFactory.decodeFile(path);
        // The 612 by 792 page comes out 1112 by 1440, about 1.82 times in each direction.
        assertEquals(1112, page.getWidth());
        assertEquals(1440, page.getHeight());
        // Bitmap rows run downward, so the red quarter spans x 0 to 555 and y 720 to 1439; (278,
        // 1080) is its centre and (834, 360) that of the blank upper right quarter.
        assertTrue(isRed(page.getPixel(278, 1080)));
        assertFalse(isRed(page.getPixel(834, 360)));
    }

    @Test
    public void closeRendererLeavesNothingOpen() {
        viewer.OpenPDF(pdf.getAbsolutePath());
        viewer.GoToLastPage();
        viewer.CloseRenderer();
        // Closing drops the document, so the facts return to their nothing-open values and a new
        // OpenPDF starts at page 0.
        assertEquals("0: -1x-1", facts());
        viewer.OpenPDF(pdf.getAbsolutePath());
        assertEquals("OnPageOpened[0, 3]", last());
    }

    @Test
    public void imageDirectoryIsMadeAndReported() {
        File dir = new File(tmp.getRoot(), "a/b");
        viewer.ImageDirectory(dir.getPath());
        assertTrue(dir.isDirectory());
        assertEquals(dir.getAbsolutePath(), viewer.ImageDirectory());
        // Once the folder is deleted the getter gives an empty string, not the path that was set.
        assertTrue(dir.delete());
        assertEquals("", viewer.ImageDirectory());
    }

    /** A PNG 40 wide and 20 high, red on its left half and blue on its right. */
    private File image() throws IOException {
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        int[] red = new int[400];
        Arrays.fill(red, Color.RED);
        // 20 by 20 red pixels with a stride of 20, placed at the top left, cover columns 0 to 19,
        // the left half.
        image.setPixels(red, 0, 20, 0, 0, 20, 20);
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void rotateTurnsTheImageAQuarter() throws IOException {
        // No ImageDirectory is set, so the result is expected in the cache directory.
        File rendered = new File(screen.getCacheDir(), "rendered_page.jpeg");
        viewer.RotateImageRight(image().getPath());
        assertEquals("OnRenderPage[" + rendered + ", file:///" + rendered + "]", last());
        Bitmap right = BitmapFactory.decodeFile(rendered.getPath());
        // A clockwise quarter turn makes 40 by 20 into 20 by 40 and moves the red left half to the
        // top, so (10, 5) is red and (10, 35) is not.
        assertEquals(20, right.getWidth());
        assertEquals(40, right.getHeight());
        assertTrue(isRed(right.getPixel(10, 5)));
        assertFalse(isRed(right.getPixel(10, 35)));
        viewer.RotateImageLeft(image().getPath());
        Bitmap left = BitmapFactory.decodeFile(rendered.getPath());
        // A counter-clockwise turn sends the left half to the bottom instead.
        assertTrue(isRed(left.getPixel(10, 35)));
        assertFalse(isRed(left.getPixel(10, 5)));
    }

    @Test
    public void base64BecomesAnImageFile() throws IOException {
        String path = viewer.ConvertBase64ToImageFile(Base64.getEncoder().encodeToString(Files.readAllBytes(image().toPath())));
        File file = new File(path);
        assertEquals(screen.getCacheDir(), file.getParentFile());
        assertTrue(file.getName(), file.getName().startsWith("image") && file.getName().endsWith(".png"));
        assertEquals(40, BitmapFactory.decodeFile(path).getWidth());
        // A five-letter string and valid Base64 of text that is no image both return an empty
        // string and raise an error event.
        assertEquals("", viewer.ConvertBase64ToImageFile("abcde"));
        assertTrue(last(), last().startsWith("OnError[Error converting base64 string to image file: "));
        assertEquals("", viewer.ConvertBase64ToImageFile(Base64.getEncoder().encodeToString("no image".getBytes())));
        assertTrue(last(), last().startsWith("OnError[Error converting base64 string to image file: "));
    }

    @Test
    public void clearCacheDeletesRenderedPagesOnly() throws IOException {
        File cache = screen.getCacheDir();
        // Both names beginning with rendered_page go, whatever the extension; image1.png must
        // stay.
        File[] files = {new File(cache, "rendered_page.jpeg"), new File(cache, "rendered_page2.png"), new File(cache, "image1.png")};
        for (File file : files) {
            assertTrue(file.createNewFile());
        }
        viewer.ClearCache();
        assertEquals("OnCacheCleared[]", last());
        assertFalse(files[0].exists());
        assertFalse(files[1].exists());
        assertTrue(files[2].exists());
    }

    @Test
    public void numberHelpers() {
        // 1/3 gives 33 and 2/3 gives 67, so results round to nearest; a total of 0 gives 0.
        assertEquals(33, viewer.CalculatePercentage(1, 3));
        assertEquals(67, viewer.CalculatePercentage(2, 3));
        assertEquals(0, viewer.CalculatePercentage(5, 0));
        // Both map 5 from 0..10 onto 0..255, which is 127.5; the long version drops the fraction.
        assertEquals(127, viewer.MapLong(5, 0, 10, 0, 255));
        assertEquals(127.5f, viewer.MapFloat(5, 0, 10, 0, 255), 0f);
    }

    @Test
    public void zoomChangeReachesTheScreen() {
        viewer.OnZoomChanged(1.5f);
        assertEquals("OnZoomChanged[1.5]", last());
    }
}
