/*
 * Stands in for PdfDocument's native half under Robolectric. Creating a document empties a shared
 * page list, and each started page adds its width and height. Writing then emits a minimal PDF
 * with one empty page object per recorded size, in order. Only one document at a time is tracked,
 * since creating another drops the pages kept so far.
 */
package dalrotix.nemonicscan;

import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test host aid: Robolectric has no PDF engine (PdfDocument's native half answers 0, so startPage
 * fails). This keeps the document's pages (their sizes) and writes them as a plain PDF of empty
 * pages, so the app's save-as-PDF path runs and its page count and sizes can be checked.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocumentWriter {
    /**
     * Static because the page calls are static while the others run on the instance. The lock
     * covers pages started from worker threads.
     */
    private static final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        synchronized (pages) {
            pages.clear();
        }
        // Any non-zero handle will do; the PdfDocument calls fail when the native side answers 0.
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
                                          int left, int top, int right, int bottom) {
        synchronized (pages) {
            // Only the page size is kept; the content margins are not needed for empty pages.
            pages.add(new int[]{pageWidth, pageHeight});
        }
        return 1;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        // Object 1 is the catalog and object 2 the page tree, so pages are numbered from 3. Two
        // pages give Kids [3 0 R 4 0 R] and Count 2.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        StringBuilder kids = new StringBuilder();
        StringBuilder pageObjects = new StringBuilder();
        synchronized (pages) {
            for (int i = 0; i < pages.size(); i++) {
                kids.append(3 + i).append(" 0 R ");
                pageObjects.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ")
                        .append(pages.get(i)[0]).append(' ').append(pages.get(i)[1]).append("] >> endobj\n");
            }
            pdf.append("2 0 obj << /Type /Pages /Kids [").append(kids).append("] /Count ")
                    .append(pages.size()).append(" >> endobj\n");
        }
        pdf.append(pageObjects).append("%%EOF\n");
        // PDF keywords are ASCII, and the sizes are plain digits, so US-ASCII encodes the whole
        // text.
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long document) {
    }
}
