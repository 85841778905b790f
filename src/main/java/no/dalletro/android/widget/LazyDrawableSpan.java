/*
 * Renders an image inline in text, keeping the drawable from getDrawable() behind a weak reference
 * so that draw and getSize reuse one instance until it is collected, after which it is rebuilt on
 * next use. getSize reports the drawable's right bound as the span width and copies the text
 * paint's font metrics, so the line height follows the text rather than the image. draw then
 * shifts the image vertically against those same metrics.
 */
package no.dalletro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class LazyDrawableSpan extends ImageSpan {

  /**
   * Weak so the cached drawable can be reclaimed; loadDrawable builds a new one whenever get()
   * returns null.
   */
  private WeakReference<Drawable> cachedDrawable;

  public LazyDrawableSpan(Context context, int resourceId) {
    super(context, resourceId);
  }

  /**
   * A helper that will load this image span's associated drawable from cache or
   * create it for the first time using #getDrawable().
   */
  private Drawable loadDrawable() {
    Drawable drawable = cachedDrawable != null ? cachedDrawable.get() : null;
    if (drawable == null) {
      drawable = getDrawable();
      cachedDrawable = new WeakReference<Drawable>(drawable);
    }
    return drawable;
  }

  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
      Paint paint) {
    Drawable b = loadDrawable();
    canvas.save();
    int fontDescent = paint.getFontMetricsInt().descent;
    int fontAscent = paint.getFontMetricsInt().ascent;
    // Intrinsic height minus the font's full height (descent minus ascent, ascent being negative);
    // e.g. a 60px image with ascent -30 and descent 10 gives 20.
    int adjustDown = b.getIntrinsicHeight() - fontDescent + fontAscent;
    // Puts the drawable's bounds bottom on the line bottom, then adds half the excess; with the 20
    // above, the image sits 10px lower than bottom alignment.
    int transY = bottom - b.getBounds().bottom + adjustDown / 2;
    canvas.translate(x, transY);
    b.draw(canvas); // b.getBounds() is the bounds of the drawable
    canvas.restore();
  }

  @Override
  public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    Drawable d = loadDrawable();
    Rect rect = d.getBounds();
    // fm is null when only the width is wanted; when given, the line metrics come from the text
    // paint so the image does not enlarge the line.
    if (fm != null) {
      Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
      fm.ascent = pfm.ascent;
      fm.descent = pfm.descent;

      fm.top = pfm.top;
      fm.bottom = pfm.bottom;
    }
    // The right edge of the bounds equals the width only when the bounds start at left 0.
    return rect.right;
  }

}
