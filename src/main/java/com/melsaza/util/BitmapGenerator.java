/*
 * Renders text, upper-cased, on one line into a new ARGB bitmap sized to fit it. A single static
 * Paint is shared, and each call overwrites its size and colour.
 */
package com.melsaza.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapGenerator {

  private static Paint paint = new Paint();

  public static Bitmap getTextAsBitmap(String text, float textSize,
      int textColor) {
    text = text.toUpperCase();
    paint.setTextSize(textSize);
    paint.setColor(textColor);
    paint.setTextAlign(Paint.Align.LEFT);
    // ascent is negative, so this is the positive distance from the top edge to the baseline.
    float baseline = -paint.ascent();
    // Width is rounded to the nearest pixel, and height adds 25.5 spare pixels below the descent.
    // For ascent -20 and descent 5 the height is (int)(20+5+25.5) = 50.
    Bitmap image = Bitmap.createBitmap((int) (paint.measureText(text) + 0.5f),
        (int) (baseline + paint.descent() + 25.5f), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(image);
    canvas.drawText(text, 0, baseline, paint);
    return image;
  }
}
