// Stand-in for Android's PDF renderer, which Robolectric lacks (pdfium is native): a shadow of the
// class that PdfRenderer and its Page hand on to, rendering with PDFBox. Only what the MT31 job calls.
package com.mirorix.android.ane;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class ShadowPdfProcessor {

	private PDDocument document;

	/** Loads the document from the descriptor, which the renderer closes itself. */
	@Implementation
	protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
		// The whole file is read into memory before PDFBox parses it.
		document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
	}

	@Implementation
	protected int getNumPages() {
		return document.getNumberOfPages();
	}

	/** The page's media box width in points. */
	@Implementation
	protected int getPageWidth(int page) {
		// Truncated to whole points: 200.5 gives 200.
		return (int) mediaBox(page).getWidth();
	}

	@Implementation
	protected int getPageHeight(int page) {
		return (int) mediaBox(page).getHeight();
	}

	private PDRectangle mediaBox(int page) {
		return document.getPage(page).getMediaBox();
	}

	/** Renders the page at the scale of the bitmap's width and copies its pixels into the bitmap. */
	@Implementation
	protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forPrinting) throws IOException {
		// Example: a 400-pixel bitmap over a 200-point page gives scale 2, so a 200 x 100 page
		// renders at 400 x 200.
		float scale = bitmap.getWidth() / mediaBox(page).getWidth();
		BufferedImage image = new PDFRenderer(document).renderImage(page, scale);
		// Only the overlap of the render and the bitmap is copied, from the top left.
		int width = Math.min(image.getWidth(), bitmap.getWidth());
		int height = Math.min(image.getHeight(), bitmap.getHeight());
		// getRGB returns ARGB ints with a row stride of width, the layout setPixels takes.
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	/**
	 * The document stays open for every page, so nothing is held or freed per page.
	 */
	@Implementation
	protected void retainPage(int page) {
	}

	@Implementation
	protected void releasePage(int page) {
	}

	@Implementation
	protected void ensurePdfDestroyed() throws IOException {
		// document is null when create never ran.
		if (document != null)
			document.close();
	}
}
