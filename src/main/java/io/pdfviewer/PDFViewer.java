/*
 * Wraps Android's PdfRenderer as an App Inventor non-visible component that opens a PDF from a
 * file path or content URI, keeps one page open at a time and turns that page into a JPEG file
 * announced through the OnRenderPage event. OpenPDF must run before navigation or RenderPage, and
 * the fields renderer, currentPage and pageIndex are the state all page methods share. PickPdfFile
 * launches a system picker whose answer returns through resultReturned as AfterPicking or OnError.
 * Rotation and base64 helpers decode images into bitmaps and write new files, and small arithmetic
 * helpers scale and map numbers. Failures in opening, picking, rendering and converting are
 * reported through the OnError event.
 */
package io.pdfviewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import com.google.appinventor.components.runtime.ActivityResultListener;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PDFViewer extends AndroidNonvisibleComponent implements ActivityResultListener {
    /**
     * Zero-based index of the page held in currentPage; CloseRenderer resets it to 0, so each
     * newly opened document starts at its first page.
     */
    private int pageIndex = 0;
    private Context context;
    /**
     * Multiplier applied to the page's point size before rendering; 10 unless
     * FinalResolutionFactor changes it.
     */
    private int resolutionFactor;
    /**
     * Target directory for saveBitmap; it starts as the app cache directory, which is also the
     * only directory ClearCache scans.
     */
    private File imageDir;
    /**
     * PdfRenderer allows only one open page at a time, so currentPage must be closed before
     * another page is opened and before the renderer itself is closed.
     */
    private PdfRenderer renderer;
    private PdfRenderer.Page currentPage;
    private Activity activity;
    public PDFViewer(ComponentContainer container) {
        super(container.$form());
        this.context = container.$context();
        this.activity = container.$context();
        resolutionFactor = 10;
        // Request code 2 matches the one PickPdfFile passes to startActivityForResult, so the
        // picker's answer is routed to resultReturned.
        form.registerForActivityResult(this, 2);
        imageDir = this.context.getCacheDir();
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
    }

    public void OnRenderPage(String imageFile, String contentUrl) {
        EventDispatcher.dispatchEvent(this, "OnRenderPage", imageFile, contentUrl);
    }

    public void OnPageOpened(int currentPageIndex, int totalPages) {
        EventDispatcher.dispatchEvent(this, "OnPageOpened", currentPageIndex, totalPages);
    }

    /**
     * Takes effect on the next RenderPage call; a factor of 0 or less yields a zero or negative
     * bitmap size there, which Bitmap.createBitmap rejects and RenderPage reports through OnError.
     */
    public void FinalResolutionFactor(int factor) {
        this.resolutionFactor = factor;
    }

    /**
     * An existing directory is kept as is; a missing one is created with its parents, and if that
     * fails nothing is reported here, but saveBitmap tries again and logs the failure.
     */
    public void ImageDirectory(String path) {
        imageDir = new File(path);

        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }

    }

    /**
     * Returns an empty string instead of the path when the directory does not exist at the time of
     * the call.
     */
    public String ImageDirectory() {
        if (imageDir.exists()) {
            return imageDir.getAbsolutePath();
        } else {
            return "";
        }
    }


    /**
     * Returns the absolute path of the written PNG, or an empty string when decoding or writing
     * fails.
     */
    public String ConvertBase64ToImageFile(String base64Data) {
        String absolutePath = "";
        try {
            byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            // decodeByteArray gives null for bytes that are valid base64 but not an image;
            // throwing here sends that case into the same catch as malformed base64, which
            // Base64.decode signals with IllegalArgumentException.
            if (bitmap == null) {
                throw new IllegalArgumentException("the data is not an image");
            }
            // createTempFile adds a unique part to the name, so repeated conversions never
            // overwrite each other; these names start with "image", so ClearCache leaves them in
            // place.
            File file = File.createTempFile("image", ".png", context.getCacheDir());
            FileOutputStream out = new FileOutputStream(file);

            // Compress the bitmap as PNG with 100% quality
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            bitmap.recycle();
            absolutePath = file.getAbsolutePath();
        } catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
            OnError("Error converting base64 string to image file: " + e.getMessage());
        }
        return absolutePath;
    }

    /**
     * Removes only cache-directory files whose names start with "rendered_page", the name
     * saveBitmap uses; images saved under another ImageDirectory stay. A failed delete is ignored
     * and OnCacheCleared still fires.
     */
    public void ClearCache() {
        try {
            File cacheDir = this.context.getCacheDir();
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().startsWith("rendered_page")) {
                        file.delete();
                    }
                }
            }
            OnCacheCleared();
        } catch (Exception e) {
            e.printStackTrace();
            OnError("Error clearing cache: " + e.getMessage());
        }
    }

    public void OnError(String message) {
        EventDispatcher.dispatchEvent(this, "OnError", message);
    }


    public void OnCacheCleared() {
        EventDispatcher.dispatchEvent(this, "OnCacheCleared");
    }

    public void AfterPicking(String filePath) {
        EventDispatcher.dispatchEvent(this, "AfterPicking", filePath);
    }

    /**
     * Rounds to the nearest whole percent: 1 of 3 gives 33.33 and returns 33, 2 of 3 gives 66.67
     * and returns 67; a zero total logs and returns 0 instead of dividing.
     */
    public int CalculatePercentage(int value, int total) {
        if (total == 0) {
            Log.e("PDFViewer", "Total value cannot be zero.");
            return 0;
        }

        double percentage = ((double) value / total) * 100;
        return (int) Math.round(percentage);
    }

    /**
     * Linear range mapping in integer arithmetic, so the result truncates: 5 from 0..10 onto
     * 0..255 gives 5*255/10 = 127. Equal inMin and inMax divide by zero and throw
     * ArithmeticException, and very large ranges can overflow the intermediate product.
     */
    public long MapLong(long value, long inMin, long inMax, long outMin, long outMax) {
        return (value - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
    }

    /**
     * Same formula in float, so the example above gives 127.5; equal inMin and inMax give infinity
     * or NaN instead of throwing.
     */
    public float MapFloat(float value, float inMin, float inMax, float outMin, float outMax) {
        return (value - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
    }


    public void PickPdfFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        try {
            activity.startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            OnError("No application found to open PDF files.");
        }
    }

    @Override
    public void resultReturned(int requestCode, int resultCode, Intent data) {
        // The outcome is decided from resultCode alone: OK with a URI fires AfterPicking, while a
        // cancel, a missing URI or any other code fires OnError with its own message.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                AfterPicking(uri.toString());
            } else {
                OnError("Failed to obtain the file.");
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            OnError("File selection canceled by the user.");
        } else {
            OnError("Failed to select file.");
        }
    }

    /**
     * Rotates 90 degrees clockwise; createBitmap with the matrix sizes the output so width and
     * height swap, and the filter flag smooths the resampling. The result goes through saveBitmap,
     * so it replaces the last rendered page file rather than the source image.
     */
    public void RotateImageRight(String imagePath) {
        try {
            Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath);
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
            String absolutePath = saveBitmap(rotatedBitmap);
            rotatedBitmap.recycle();
            originalBitmap.recycle();

            OnRenderPage(absolutePath, "file:///" + absolutePath);

        } catch (Exception e) {
            Log.e("PDFViewer", "Error rotating image: " + e.getMessage(), e);
            OnError("Error rotating image: " + e.getMessage());
        }
    }


    /**
     * Same steps as RotateImageRight with -90 degrees, so the image turns counterclockwise and
     * overwrites the same output file.
     */
    public void RotateImageLeft(String imagePath) {
        try {
            Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath);
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);
            Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
            String absolutePath = saveBitmap(rotatedBitmap);
            rotatedBitmap.recycle();
            originalBitmap.recycle();

            OnRenderPage(absolutePath, "file:///" + absolutePath);

        } catch (Exception e) {
            Log.e("PDFViewer", "Error rotating image: " + e.getMessage(), e);
            OnError("Error rotating image: " + e.getMessage());
        }
    }

    public void RenderPage() {
        Log.i("PDFViewer", "RenderPage: Start");

        // Needs a page opened by OpenPDF or navigation; otherwise it reports OnError and draws
        // nothing.
        if (renderer == null || currentPage == null) {
            Log.i("PDFViewer", "RenderPage: PDF is not loaded or the current page is null.");
            OnError("PDF is not loaded or the current page is null.");
            return;
        }

        try {
            // Resolution multiplier
            int baseWidth = currentPage.getWidth() * resolutionFactor;
            int baseHeight = currentPage.getHeight() * resolutionFactor;

            // The longer side is fixed at 1440 px and the other keeps the ratio: a 612x792-point
            // page at factor 10 renders at 6120x7920, ratio 0.7727, so the portrait branch gives
            // 1440 tall by (int)(1440*0.7727) = 1112 wide. Square pages take the else branch.
            float aspectRatio = (float) baseWidth / baseHeight;

            int targetWidth, targetHeight;
            int maxDimension = 1440;

            if (baseWidth > baseHeight) {
                targetWidth = maxDimension;
                targetHeight = (int) (maxDimension / aspectRatio);
            } else {
                targetHeight = maxDimension;
                targetWidth = (int) (maxDimension * aspectRatio);
            }


            Bitmap finalBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas finalCanvas = new Canvas(finalBitmap);

            // ARGB_8888 costs 4 bytes per pixel, about 194 MB for the 6120x7920 example, so
            // OutOfMemoryError is caught below with exceptions and reaches OnError.
            Bitmap highQualityBitmap = Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.ARGB_8888);
            // Null clip and transform make the renderer fill the whole bitmap with the whole page.
            currentPage.render(highQualityBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

            // Filtered downscale to the target size; drawing it at 0,0 onto the equally sized
            // finalBitmap copies it exactly.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(highQualityBitmap, targetWidth, targetHeight, true);
            finalCanvas.drawBitmap(scaledBitmap, 0, 0, null);

            highQualityBitmap.recycle();
            scaledBitmap.recycle();

            Log.i("PDFViewer", "RenderPage: Page rendered with multiple resolutions");

            // Save the final Bitmap to a file
            String absolutePath = saveBitmap(finalBitmap);

            Log.i("PDFViewer", "RenderPage: Bitmap saved to file - " + absolutePath);

            // Safe to free only after saveBitmap, since compress has already written the pixels to
            // disk.
            finalBitmap.recycle();

            OnRenderPage(absolutePath, "file:///" + absolutePath);

        } catch (Exception | OutOfMemoryError e) {
            Log.e("PDFViewer", "RenderPage: Error processing the bitmap - " + e.getMessage(), e);
            OnError("Error processing the bitmap: " + e.getMessage());
        }
    }

    public void OnZoomChanged(float zoomFactor) {
        EventDispatcher.dispatchEvent(this, "OnZoomChanged", zoomFactor);
    }

    public void OpenPDF(String filePathOrUri) {
        // Releases any earlier document and resets pageIndex to 0, so openPage(pageIndex) below
        // opens the first page.
        CloseRenderer();

        try {
            ParcelFileDescriptor fileDescriptor;

            // Handle file path or content Uri
            if (filePathOrUri.startsWith("content://")) {
                Uri uri = Uri.parse(filePathOrUri);
                // openFileDescriptor may throw FileNotFoundException, an IOException, or
                // SecurityException; both reach the outer catch and OnError.
                fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            } else {
                File file = new File(filePathOrUri);
                if (file.exists() && file.canRead()) {
                    fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                } else {
                    OnError("Unable to read the file.");
                    return;
                }
            }

            if (fileDescriptor != null) {
                try {
                    renderer = new PdfRenderer(fileDescriptor);
                } catch (IOException | SecurityException e) {
                    // The renderer owns the descriptor only once it is made.
                    fileDescriptor.close();
                    // Rethrowing after the descriptor is closed hands the error to the outer
                    // catch, which reports it.
                    throw e;
                }
                openPage(pageIndex);
            } else {
                OnError("Failed to open PDF.");
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            OnError("Error opening PDF: " + e.getMessage());
        }
    }

    public void NextPage() {
        Log.i("PDFViewer", "Trying to go to the next page. Current page number: " + pageIndex);

        // With 3 pages (indices 0..2) at index 2, the check 2 < 2 fails, so only a log line is
        // written and no event fires.
        if (renderer != null && pageIndex < renderer.getPageCount() - 1) {
            // The open page must be closed first or the renderer refuses to open another.
            closeCurrentPage();
            openPage(++pageIndex);
        } else {
            Log.i("PDFViewer", "No next page available.");
        }
    }

    public void PreviousPage() {
        Log.i("PDFViewer", "Trying to go to the previous page. Current page number: " + pageIndex);

        // Stops at index 0 the same way: only a log line, no event.
        if (renderer != null && pageIndex > 0) {
            closeCurrentPage();
            openPage(--pageIndex);
        } else {
            Log.i("PDFViewer", "No previous page available.");
        }
    }

    /**
     * Size is in PDF points as PdfRenderer reports it; -1 means no page is open.
     */
    public int GetCurrentPageWidth() {
        if (currentPage != null) {
            return currentPage.getWidth();
        } else {
            Log.e("PDFViewer", "No current page loaded.");
            return -1;
        }
    }

    public int GetCurrentPageHeight() {
        if (currentPage != null) {
            return currentPage.getHeight();
        } else {
            Log.e("PDFViewer", "No current page loaded.");
            return -1;
        }
    }

    /**
     * 0 means no document is open.
     */
    public int GetTotalPages() {
        if (renderer != null) {
            return renderer.getPageCount();
        }
        return 0;
    }

    public void GoToLastPage() {
        // Unlike NextPage and PreviousPage, a missing document here is reported through OnError as
        // well as logged.
        if (renderer == null || renderer.getPageCount() <= 0) {
            Log.i("PDFViewer", "PDF is not loaded or there are no pages.");
            OnError("PDF is not loaded or there are no pages.");
            return;
        }

        Log.i("PDFViewer", "Going to the last page. Current page number: " + pageIndex);

        closeCurrentPage();

        pageIndex = renderer.getPageCount() - 1;

        openPage(pageIndex);
    }

    /**
     * The page is closed before the renderer because PdfRenderer requires it; closing the renderer
     * also closes the descriptor handed to it in OpenPDF.
     */
    public void CloseRenderer() {
        pageIndex = 0;

        if (currentPage != null) {
            currentPage.close();
            currentPage = null;
        }
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }

    }

    private void closeCurrentPage() {
        if (currentPage != null) {
            currentPage.close();
            currentPage = null;
        }
    }

    /**
     * Callers close the prior page first. On success it stores the page and index and fires
     * OnPageOpened with the zero-based index and total count; failures such as an out-of-range
     * index go to OnError with only the exception message.
     */
    private void openPage(int index) {
        if (renderer == null) return;

        try {
            currentPage = renderer.openPage(index);
            pageIndex = index;

            // Notify the event when the page is opened
            OnPageOpened(index, renderer.getPageCount());
        } catch (Exception e) {
            e.printStackTrace();
            OnError(e.getMessage());
        }
    }

    /**
     * Each call writes the same file name, so each render or rotation replaces the previous image;
     * it returns an empty string without writing when the directory cannot be created.
     */
    private String saveBitmap(Bitmap bitmap) throws IOException {
        if (!imageDir.exists()) {
            boolean created = imageDir.mkdirs();
            if (!created) {
                Log.e("PDFViewer", "Failed to create directory: " + imageDir.getAbsolutePath());
                return "";
            }
        }

        // The image is written inside the directory, not onto the directory path itself
        File imageFile = new File(imageDir, "rendered_page.jpeg");
        // try-with-resources closes the stream even if compress throws, and any IOException
        // propagates to the caller's catch.
        try (OutputStream jpegStream = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegStream);
        }
        return imageFile.getAbsolutePath();
    }

}
