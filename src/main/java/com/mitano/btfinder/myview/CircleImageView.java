/*
 * Draws the ImageView's drawable as a disc with a ring around it, instead of the usual rectangle.
 * onDraw turns the current drawable into a Bitmap through getBitmap. It then maps the bitmap onto
 * a circle with a BitmapShader, whose matrix scales and centers the picture, and strokes the
 * border on top. The stroke width set in the constructor also reduces the radius of the picture,
 * so the ring stays inside the view.
 */
package com.mitano.btfinder.myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片, 带边框
 */
public class CircleImageView extends ImageView {

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.WHITE);
		// density converts 2dp to pixels; at a density of 3 the ring is 6 pixels wide.
		borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float border = borderPaint.getStrokeWidth();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// A stroke is centered on its path, so the disc gives up one full border width and the
		// ring drawn at radius + border/2 spans from radius to the view edge. For example, a
		// 100x80 view with a 6px border gives cx 50, cy 40 and radius 34, so the ring runs from 34
		// to 40.
		float radius = Math.min(cx, cy) - border;
		// A view too small for its border draws nothing, not even the ring.
		if (radius <= 0) {
			return;
		}
		Bitmap bitmap = getBitmap(getDrawable());
		if (bitmap != null) {
			// 按短边缩放到圆的直径, 居中裁剪
			float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
			shaderMatrix.setScale(scale, scale);
			// Moves the center of the scaled bitmap onto the view center. For example, a 200x100
			// bitmap with radius 34 scales by 0.68 to 136x68, so its sides beyond the circle are
			// cut off.
			shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
			// CLAMP only matters outside the bitmap, and the short-side scaling keeps that area
			// outside the circle.
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(shaderMatrix);
			bitmapPaint.setShader(shader);
			canvas.drawCircle(cx, cy, radius, bitmapPaint);
		}
		canvas.drawCircle(cx, cy, radius + border / 2, borderPaint);
	}

	private Bitmap getBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// A drawable without an intrinsic size, such as a plain color, is rendered at the view's
		// size. For drawables that are not BitmapDrawable, a new bitmap is allocated on every
		// draw.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
