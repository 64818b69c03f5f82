/*
 * Draws a solid ARGB color over an optional gray checkerboard, so a translucent color shows the
 * checks through it. A 2x2 checker tile is made once at construction. The full-size checker bitmap
 * is rebuilt from that tile whenever the size changes while the pattern is enabled. onDraw clears
 * the canvas, copies that bitmap and paints the color on top.
 */
package com.rallebex.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ColorView extends View {

    private Paint paint;

    private Bitmap checkerBitmap;

    private BitmapShader checkerShader;

    /**
     * Opaque black by default; the top byte is alpha, which setAlpha rewrites.
     */
    private int color = 0xFF000000;

    private Bitmap patternBitmap;

    private boolean patternEnabled = true;

    private int cellSize;

    private int width, height;

    public ColorView(Context context) {
        this(context, null);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPattern(context);
    }

    public ColorView(Context context, AttributeSet attrs,
                     int defStyle) {
        super(context, attrs, defStyle);
        initPattern(context);
    }

    /**
     * Builds a 2x2 light/dark tile that the shader repeats, so a rect filled with paint gets one
     * pixel per checker cell. cellSize is 7 dp in pixels, rounded: density 2 gives 14.5, truncated
     * to 14.
     */
    private void initPattern(Context context) {
        checkerBitmap = Bitmap.createBitmap(2, 2,
                Bitmap.Config.ARGB_8888);
        checkerBitmap.setPixel(0, 0, 0xffc0c0c0);
        checkerBitmap.setPixel(0, 1, 0xff707070);
        checkerBitmap.setPixel(1, 0, 0xff707070);
        checkerBitmap.setPixel(1, 1, 0xffc0c0c0);

        checkerShader = new BitmapShader(checkerBitmap, Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT);

        paint = new Paint();
        paint.setShader(checkerShader);

        cellSize = (int) (7 * context.getResources().getDisplayMetrics().density
            + 0.5);
    }

    private void buildPattern() {
        // The cell count is rounded to an even number of cells, e.g. width 100 with 14 px cells
        // gives 4 cells, so the 2x2 checker tile ends cleanly and is then scaled to fit. A view
        // smaller than a cell still gets one 2x2 tile.
        int numCellsX = Math.max(1, (int) (width / (float)cellSize / 2 + 0.5f));
        int numCellsY = Math.max(1, (int) (height / (float) cellSize / 2 + 0.5f));

        Bitmap patternBitmapTemp = Bitmap.createBitmap(numCellsX << 1,
                numCellsY << 1, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(patternBitmapTemp);

        tempCanvas.drawRect(0, 0, tempCanvas.getWidth(),
                tempCanvas.getHeight(), paint);

        patternBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(patternBitmap);

        // Scales the one-pixel-per-cell bitmap up to the view: 100 px wide with 8 pixels gives
        // 12.5 px per cell.
        canvas.scale(width / (float) (numCellsX << 1), height/ (float) (numCellsY << 1));
        canvas.drawBitmap(patternBitmapTemp, 0, 0, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        // width and height must be stored first, because buildPattern reads them.
        if (patternEnabled)
            buildPattern();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        if (patternEnabled)
            canvas.drawBitmap(patternBitmap, 0, 0, null);

        // drawColor blends over the checker, so only an opaque color hides it fully.
        canvas.drawColor(this.color);
    }

    public final void setColor(int color) {
        this.color = color;
        this.invalidate();
    }

    @Override
    public void setAlpha(float alpha) {
        // Clamps alpha to 0..1 and scales it to 0..255 by truncation, so 0.5 gives 127. It then
        // replaces only the color's alpha byte; the view's own alpha is not changed here.
        int intAlpha = (int) ((alpha < 0f ? 0f : (alpha > 1f ? 1f : alpha))
            * 255);

        this.color = (intAlpha << 24) | (this.color & 0xffffff);

        this.invalidate();
    }

    public final void setPatternEnabled(boolean patternEnabled) {
        // Rebuilds only on a false-to-true switch, because the bitmap is not refreshed while the
        // pattern is off; no invalidate is done.
        if (!this.patternEnabled && patternEnabled) {
            buildPattern();
        }

        this.patternEnabled = patternEnabled;
    }
}
