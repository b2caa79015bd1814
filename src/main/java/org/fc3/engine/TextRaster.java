package org.fc3.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Anti-aliased text rasteriser: renders white text with a dark shadow at
 * {@code px} size and returns {@code [w, h, argb8888...]} packed as an int
 * array.
 */
public final class TextRaster {
    private TextRaster() {
    }

    public static int[] render(String text, float px, boolean bold) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(px);
        p.setColor(0xFFFFFFFF);
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL));
        // Dark drop shadow around the glyphs.
        p.setShadowLayer(px * 0.08f, px * 0.04f, px * 0.04f, 0xC0000000);
        Paint.FontMetrics fm = p.getFontMetrics();
        float width = p.measureText(text);
        // The 0.2*px padding leaves room for the shadow offset; at px 20 and text width 100 the
        // bitmap is 104 wide. max(1) keeps a valid bitmap for zero or negative sizes.
        int w = Math.max(1, (int) Math.ceil(width + px * 0.2f));
        int h = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent + px * 0.2f));
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Baseline at -ascent plus a 0.05*px inset, so the glyph tops start just inside the
        // bitmap.
        c.drawText(text, px * 0.05f, -fm.ascent + px * 0.05f, p);
        int[] out = new int[2 + w * h];
        out[0] = w;
        out[1] = h;
        // Pixels are written row-major from index 2 with stride w.
        bmp.getPixels(out, 2, w, 0, 0, w, h);
        // The pixels are already copied into out, so the bitmap can be freed.
        bmp.recycle();
        return out;
    }
}
