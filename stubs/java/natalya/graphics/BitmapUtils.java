/*
 * Stand-in for the image library's BitmapUtils (natalya.graphics), which can't be had here.
 */
package natalya.graphics;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * @return the drawable's own bitmap, or the drawable drawn at its intrinsic size
	 */
	public static Bitmap getBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Draws the bitmap over a soft shadow of its shape that reaches size pixels beyond it, so the
	 * result is 2 * size pixels wider and higher than the bitmap.
	 */
	public static Bitmap drawShadow(Bitmap bitmap, int size) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + 2 * size, bitmap.getHeight() + 2 * size,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint blur = new Paint();
		blur.setMaskFilter(new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL));
		int[] offset = new int[2];
		Bitmap shadow = bitmap.extractAlpha(blur, offset);
		Paint shadowPaint = new Paint();
		shadowPaint.setColor(0x88000000);
		canvas.drawBitmap(shadow, size + offset[0], size + offset[1], shadowPaint);
		shadow.recycle();
		canvas.drawBitmap(bitmap, size, size, null);
		return result;
	}
}
