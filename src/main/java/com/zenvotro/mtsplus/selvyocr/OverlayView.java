package com.zenvotro.mtsplus.selvyocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

/**
 * A view drawn above the camera preview that dims the area outside the guide
 * and draws the guide frame.
 */
class OverlayView extends View {

	/**
	 * Offscreen cache of the guide drawing. onDraw only copies it, so drawOverlay output appears
	 * on this view's next redraw.
	 */
	private Bitmap bitmap;
	private Canvas overlayCanvas;
	private Matrix matrix;
    private Rect clipRect;
    private Rect frameRect;
    private Rect innerRect;
    private boolean showBorder = false;

    // for screen guide
    private Paint clearPaint;
    private Paint borderPaint;
    private Paint fillPaint;
    private Paint dashPaint;
    private boolean guideFilled = false;

    public OverlayView(Context context) {
        super(context);

        // default paint
        clearPaint = new Paint();
        clearPaint.setStyle(Style.FILL);
        clearPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));

        // paints for yellow guide border
        borderPaint = new Paint();
        borderPaint.setColor(0xFFFFFF00);
        borderPaint.setStrokeWidth(7);
        borderPaint.setStyle(Style.STROKE);

        // dash paint
        dashPaint = new Paint();
        dashPaint.setColor(0xFFFFFFFF);
        dashPaint.setAlpha(200);
        dashPaint.setStrokeWidth(7);
        dashPaint.setStyle(Style.STROKE);
        // Dashes are 20 px with 10 px gaps, starting 1 px into the pattern.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{20.0f, 10.0f}, 1.0f));

        // paints for fill annotation area
        fillPaint = new Paint();
        fillPaint.setStyle(Style.FILL);
        fillPaint.setColor(Color.argb(50, 0, 255, 0));
    }

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// The canvas is detached from the bitmap before the bitmap is recycled.
		if (overlayCanvas != null) {
			overlayCanvas.setBitmap(null);
			overlayCanvas = null;
		}
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null && !bitmap.isRecycled()) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// If this view has changed size, we need to re-allocate the cache
		if (changed) {
			if (overlayCanvas != null) {
				overlayCanvas.setBitmap(null);
				overlayCanvas = null;
			}
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}

			// The bitmap is sized to this view. ARGB_8888 keeps alpha, so cleared pixels let the
			// preview show through.
			int width = right - left;
			int height = bottom - top;
			if (width > 0 && height > 0) {
				bitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				overlayCanvas = new Canvas(bitmap);
			}
		}
	}

	/**
	 * Draw order matters: clear, dim everything to black at alpha 200, then punch frameRect fully
	 * transparent with the CLEAR paint. The dashed inner frame, the optional fill and the border
	 * are drawn on top. clipRect must be set whenever frameRect is, and save/restore undoes the
	 * clip.
	 */
	public void drawOverlay() {
		if (overlayCanvas != null) {
            if (frameRect == null) {
                overlayCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
            } else {
                overlayCanvas.save();
                overlayCanvas.clipRect(clipRect);

                overlayCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
                overlayCanvas.drawARGB(200, 0, 0, 0);
                overlayCanvas.drawRect(frameRect, clearPaint);
                overlayCanvas.drawRect(innerRect, dashPaint);
                if (guideFilled) {
                    overlayCanvas.drawRect(innerRect, fillPaint);
                }
                if (showBorder) {
                    overlayCanvas.drawRect(frameRect, borderPaint);
                }


                overlayCanvas.restore();
            }
		}
	}

	public Matrix getOverlayMatrix() {
		return matrix;
	}

	public Canvas getCanvas() {
		return overlayCanvas;
	}

    /**
     * The overlay is redrawn at once, and the view after it, only when a frame has been set.
     */
    void setGuideFilled(boolean isFill) {
        this.guideFilled = isFill;

        if (frameRect != null) {
            this.drawOverlay();
            invalidate();
        }
    }

	/**
	 * The matrix is ignored until a canvas exists, so getOverlayMatrix stays null before the first
	 * layout. Each new matrix places the guide again and draws it.
	 */
	public void setMatrix(Matrix matrix) {
		if (overlayCanvas != null) {
			this.matrix = matrix;
			overlayCanvas.setMatrix(matrix);
			placeGuide();
			drawOverlay();
		}
	}

	/**
	 * The guide is a card-shaped frame (an ID card's 85.6 x 54 mm) centred at 80% of the video's
	 * width or height, whichever fits, with the dashed inner frame 10 px inside it. The rects are
	 * in video coordinates, which the canvas matrix maps onto this view.
	 */
	private void placeGuide() {
		float[] values = new float[9];
		matrix.getValues(values);
		int width = (int) (getWidth() / values[Matrix.MSCALE_X]);
		int height = (int) (getHeight() / values[Matrix.MSCALE_Y]);
		int frameWidth = Math.min(width * 8 / 10, (int) (height * 8 / 10 * 85.6f / 54f));
		int frameHeight = (int) (frameWidth * 54f / 85.6f);
		int left = (width - frameWidth) / 2;
		int top = (height - frameHeight) / 2;
		clipRect = new Rect(0, 0, width, height);
		frameRect = new Rect(left, top, left + frameWidth, top + frameHeight);
		innerRect = new Rect(frameRect);
		innerRect.inset(10, 10);
	}

}
