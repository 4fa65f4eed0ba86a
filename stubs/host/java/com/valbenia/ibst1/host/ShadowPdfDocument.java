// Stand-in, written for this project: Android's PDF writer, which Robolectric lacks (tests and runs only).
package com.valbenia.ibst1.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import dalvik.system.CloseGuard;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's own PdfDocument is always "closed". A Robolectric shadow of PdfDocument: each
 * page is a canvas on a white ARGB bitmap of the page size, and writeTo hands the finished pages
 * to PDFBox, one image drawn over each whole page, so a real, readable PDF comes out. The real
 * writer keeps vector text; here the bitmap has SCALE pixels per page point (the canvas is scaled
 * to match), so the smallest text of a page (the tables' readings) stays sharp when the PDF is
 * zoomed or printed. Registered for every test through shadows= in robolectric.properties; needs
 * graphicsMode=NATIVE for the bitmaps to hold pixels.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    @RealObject
    private PdfDocument realDocument;

    /** Bitmap pixels per PDF point. */
    private static final int SCALE = 3;

    private final List<Bitmap> finishedPages = new ArrayList<>();
    private Bitmap currentBitmap;

    /**
     * Starting a page while one is open silently drops the open page here, where Android's
     * PdfDocument throws IllegalStateException.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        currentBitmap = Bitmap.createBitmap(pageInfo.getPageWidth() * SCALE, pageInfo.getPageHeight() * SCALE,
                Bitmap.Config.ARGB_8888);
        currentBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(currentBitmap);
        canvas.scale(SCALE, SCALE);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    /**
     * The page argument is ignored here, where Android's PdfDocument throws for a page that is not
     * the current one or is already finished.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (currentBitmap != null) {
            finishedPages.add(currentBitmap);
            currentBitmap = null;
        }
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        PDDocument pdf = new PDDocument();
        try {
            for (Bitmap bitmap : finishedPages) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);

                // The page keeps the size it was given in points; its image has SCALE pixels per point.
                PDPage page = new PDPage(new PDRectangle(width / SCALE, height / SCALE));
                pdf.addPage(page);
                PDImageXObject xObject = LosslessFactory.createFromImage(pdf, image);
                PDPageContentStream stream = new PDPageContentStream(pdf, page);
                stream.drawImage(xObject, 0, 0, width / SCALE, height / SCALE);
                stream.close();
            }
            pdf.save(out);
        } finally {
            pdf.close();
        }
    }

    @Implementation
    protected void close() {
        for (Bitmap bitmap : finishedPages) {
            bitmap.recycle();
        }
        finishedPages.clear();
        currentBitmap = null;
        // The real constructor opened its close guard; closing it keeps leak reports quiet.
        CloseGuard closeGuard = ReflectionHelpers.getField(realDocument, "mCloseGuard");
        closeGuard.close();
    }
}
