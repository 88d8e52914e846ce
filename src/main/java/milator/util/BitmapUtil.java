/*
 * Combines, scales and generates Android bitmaps. mergeBitmapToFile loads an image file into a
 * mutable ARGB_8888 copy and fills its fully transparent pixels from a same-sized overlay. It
 * rewrites the file as PNG only when a pixel changed. The other helpers do three jobs: they double
 * a half-size region, draw one bitmap over a copy of another, and build fill, tile or line images.
 * A shared scale Matrix and drawing Paint are created on first use.
 */
package milator.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import milator.map.BitmapFromFile;

public class BitmapUtil {

    // Alpha value of a fully transparent pixel
    private static final int TRANSPARENT_ALPHA = 0;

    private static Matrix s_scaleMatrix;

	/**
	 * Works row by row, reading one line of each bitmap into reusable buffers. It returns true
	 * only if some left pixel was replaced. Bitmaps of different sizes give false, so nothing is
	 * saved.
	 */
	private static boolean mergeBitmap(Bitmap left, Bitmap right) throws IOException {
		try {
			int leftHeight = left.getHeight();
			int leftWidth = left.getWidth();
			int rightHeight = right.getHeight();
			int rightWidth = right.getWidth();

			if (leftHeight != rightHeight || leftWidth != rightWidth)
				return false;

			boolean leftModified = false;
			int[] leftRow = new int[leftWidth];
			int[] rightRow = new int[rightWidth];

			for (int y = 0; y < leftHeight; y++) {
				left.getPixels(leftRow, 0, leftWidth, 0, y, leftWidth, 1);
				right.getPixels(rightRow, 0, rightWidth, 0, y, rightWidth, 1);

				boolean leftRowModified = false;
				for (int x = 0; x < leftWidth; x++) {
					int leftPixel = leftRow[x];
					// Alpha is the top byte of the ARGB int. Masking with 0xFF drops the sign bits
					// that >> copies in, so 0x80FF0000 yields 0x80.
					int leftAlphaByte = (leftPixel >> 24) & 0xFF;

					int rightPixel = rightRow[x];
					int rightAlphaByte = (rightPixel >> 24) & 0xFF;

					// Only replace transparent pixels
					if (leftAlphaByte == TRANSPARENT_ALPHA &&
                        rightAlphaByte != TRANSPARENT_ALPHA)
					{
						// The whole right pixel is taken, colour and alpha. Left pixels with any
						// alpha above 0 are never touched.
						leftRow[x] = rightRow[x];
						leftRowModified = true;
					}
				}

				if (leftRowModified) {
					// copy modified row
					left.setPixels(leftRow, 0, leftWidth, 0, y, leftWidth, 1);
					leftModified = true;
				}
			}
			return leftModified;
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

    public static void mergeBitmapToFile(String fileName, Bitmap rightImage) throws IOException {
        try {

            // Load current image as mutable bitmap that we can write to.
            Bitmap outputImage = BitmapFromFile.createBitmapFromFile(fileName);
            // setPixels needs a mutable bitmap, so the decoded image is copied into a mutable
            // ARGB_8888 one before merging.
            outputImage = outputImage.copy(Bitmap.Config.ARGB_8888, true);

            if (!mergeBitmap(outputImage, rightImage))
                return;    // No need to save file

            // Save modified bitmap to file
            if (!writeBitmapToFile(outputImage, fileName))
                throw new IOException("Could not write bitmap to " + fileName);

        } catch (IOException ioe) {
            // IOExceptions, including the write failure above, pass through unchanged; any other
            // exception is wrapped with only its text.
            throw ioe;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    private static boolean writeBitmapToFile(Bitmap outputImage, String fileName) {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            File outputFile = new File(fileName);
            fos = new FileOutputStream(outputFile);
            // The result is whatever compress reports. PNG is lossless, so the quality argument
            // has no effect.
            result = outputImage.compress(Bitmap.CompressFormat.PNG, 50 /*quality*/, fos);
        } catch (Exception e) {
            return false;
        } finally {
            // The stream is closed on every path. A failure while closing is ignored, so it cannot
            // turn a successful compress into false.
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    public static void testBitmapMerge()
	{
		// Merges two fixed sample files and swallows every exception, so nothing is reported to
		// the caller.
		try {

			String leftImageFileName = "/sdcard/left.png";

			// Load overlay
			String rightImageFileName = "/sdcard/right.png";
            Bitmap rightImage = BitmapFromFile.createBitmapFromFile(rightImageFileName);

			// Merge overlay onto current image
			mergeBitmapToFile(leftImageFileName, rightImage);
		} catch (Exception ex) {
		}
    }

    private static Matrix getScaleTwiceMatrix()
    {
        // Built on first call and then reused. The shared instance must stay unchanged, since
        // every scaleTwiceWithCopy call depends on its 2x scale.
        if (s_scaleMatrix == null) {
			s_scaleMatrix = new Matrix();
    		s_scaleMatrix.setScale(2,2);
        }
        return s_scaleMatrix;
    }

	public static Bitmap scaleTwiceWithCopy(Bitmap rugBitmap, final int x, final int y)
	{
		try {
			// Crops a region half the source's width and height starting at (x, y), then doubles
			// it with filtering. For example, a 256x256 source with x = y = 64 yields the 128x128
			// area from (64,64) scaled to 256x256. A region past the source edge makes
			// createBitmap throw, and null is returned.
			return Bitmap.createBitmap(rugBitmap, x, y, rugBitmap.getWidth() >> 1, rugBitmap.getHeight() >> 1, getScaleTwiceMatrix(), true);
		} catch (Exception e) {
			return null;
		}
	}

	
	private static Paint _paint;

    private static Paint getDrawPaint() {
		if (_paint != null)
			return _paint;
		_paint = new Paint();
		_paint.setFilterBitmap(true);
		return _paint;
    }

	// Code to composite two bitmaps.
	public static Bitmap compositeBitmaps(Bitmap image, Bitmap overlay) {
		// The input image is left unchanged. The overlay is drawn with its alpha at the top-left
		// of a mutable copy with the same config.
		Bitmap mutableBitmap = image.copy(image.getConfig(), true);
		Canvas canvas = new Canvas(mutableBitmap);
		canvas.drawBitmap(overlay, 0, 0, getDrawPaint());
		return mutableBitmap;
	}

    public static Bitmap createImage(int width, int height, boolean fillBackground, int backColor, Bitmap tileBitmap) {

        // Create solid background image
        Bitmap backBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The optional tile is drawn after the fill, so transparent parts of the tile let
        // backColor show through.
        Canvas canvas = new Canvas(backBitmap);
        if (fillBackground) {
            Paint paint = new Paint();
            paint.setColor(backColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, width, height, paint);
        }

        // Tile the image with the given bitmap
        if (tileBitmap != null) {
            BitmapShader wallpaperShader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(wallpaperShader);
            canvas.drawRect(0, 0, width, height, paint);
        }

        return backBitmap;
    }

    public static Bitmap imageForLine(int backgroundColor,
                                      final int cx, final int cy,
                                      int lineColor,
                                      float lineWidth,
                                      boolean dashedLine, float onWidth, float offWidth) {

        // Create solid line image
        Bitmap lineBitmap = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(lineBitmap);
        Paint paint = new Paint();
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, cx, cy, paint);
        Paint p = new Paint();
        p.setColor(lineColor);
        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);
        p.setStrokeWidth(lineWidth);
        if (dashedLine) {
            DashPathEffect pathEffect = new DashPathEffect(new float[]{onWidth, offWidth}, 0);
            p.setPathEffect(pathEffect);
        }
        // The line runs across the vertical middle. cy/2 is integer division, so cy = 5 draws at y
        // = 2.
        canvas.drawLine(0, cy / 2, cx - 1, cy / 2, p);

        return lineBitmap;
    }

}
