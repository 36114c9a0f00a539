package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

// Stands in for pdfium-android's PdfiumCore (native pdfium, Android-only): the calls of
// android-pdf-viewer's PDFView are handed on to Apache PDFBox, which reads, measures and draws the pages.
// Page sizes are in PDF points; PDFView only uses their proportions.
public class PdfiumCore {

    /**
     * The context is ignored here, whereas pdfium-android takes the screen density from it for its
     * page sizes.
     */
    public PdfiumCore(Context context) {
    }

    public synchronized PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        return new PdfDocument(PDDocument.load(new FileInputStream(fd.getFileDescriptor()), password == null ? "" : password), fd);
    }

    public synchronized PdfDocument newDocument(byte[] data, String password) throws IOException {
        return new PdfDocument(PDDocument.load(data, password == null ? "" : password), null);
    }

    public synchronized int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    /**
     * Returns the page index itself, not a native page handle as pdfium-android does.
     */
    public synchronized long openPage(PdfDocument doc, int pageIndex) {
        doc.document.getPage(pageIndex);
        return pageIndex;
    }

    public synchronized Size getPageSize(PdfDocument doc, int index) {
        PDPage page = doc.document.getPage(index);
        PDRectangle box = page.getCropBox();
        if (page.getRotation() % 180 != 0) return new Size(Math.round(box.getHeight()), Math.round(box.getWidth()));
        return new Size(Math.round(box.getWidth()), Math.round(box.getHeight()));
    }

    // Draws the page, scaled to sizeX x sizeY and shifted by startX/startY, into the bitmap.
    public synchronized void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                              int sizeX, int sizeY, boolean renderAnnot) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Size size = getPageSize(doc, pageIndex);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setBackground(Color.WHITE);
        g.translate(startX, startY);
        PDFRenderer renderer = new PDFRenderer(doc.document);
        if (!renderAnnot) renderer.setAnnotationsFilter(annotation -> false);
        try {
            renderer.renderPageToGraphics(pageIndex, g, (float) sizeX / size.getWidth(), (float) sizeY / size.getHeight());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            g.dispose();
        }
        bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }

    /**
     * Always an empty Meta, so no title or author reaches the caller, unlike pdfium-android.
     */
    public synchronized PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    /**
     * One empty Bookmark per top-level outline item: titles, pages and nested items are not read,
     * where pdfium-android fills them in.
     */
    public synchronized List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        List<PdfDocument.Bookmark> list = new ArrayList<>();
        PDDocumentOutline outline = doc.document.getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
            for (PDOutlineItem item : outline.children()) list.add(new PdfDocument.Bookmark());
        }
        return list;
    }

    // Link bounds are in page points (y up), as mapRectToDevice takes them.
    public synchronized List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        List<PdfDocument.Link> links = new ArrayList<>();
        try {
            for (PDAnnotation annotation : doc.document.getPage(pageIndex).getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) continue;
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDAction action = link.getAction();
                PDDestination dest = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
                PDRectangle r = link.getRectangle();
                links.add(new PdfDocument.Link(new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY()),
                        dest instanceof PDPageDestination ? ((PDPageDestination) dest).retrievePageNumber() : null,
                        action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return links;
    }

    /**
     * The rotate argument is ignored here, unlike pdfium-android. The rect is only scaled from
     * points to sizeX x sizeY, flipped so y runs down, and shifted by startX/startY.
     */
    public synchronized RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX, int sizeY,
                                              int rotate, RectF coords) {
        Size size = getPageSize(doc, pageIndex);
        float sx = (float) sizeX / size.getWidth();
        float sy = (float) sizeY / size.getHeight();
        return new RectF(startX + coords.left * sx, startY + (size.getHeight() - coords.top) * sy,
                startX + coords.right * sx, startY + (size.getHeight() - coords.bottom) * sy);
    }

    public synchronized void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
            if (doc.fd != null) doc.fd.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
