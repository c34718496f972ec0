/*
 * Draws the image as a circle of the view's drawable, plus an optional ring, instead of
 * ImageView's own drawing; onDraw does not call super. The constructor reads the ring's width and
 * colour once. Each onDraw turns the current drawable into a bitmap, places it with a shader
 * matrix that centres and crops it to the circle, then strokes the ring on top.
 */
package me.solrelor.view;

import android.content.Context;
import android.content.res.TypedArray;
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

import me.solrelor.R;

/**
 * A round avatar: the image fills a circle (cropped to its centre), ringed by a border whose width
 * and colour come from the layout's border_width / border_color (no ring when the width is 0).
 */
public class CircleImageView extends ImageView {

	private final int mBorderWidth;
	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mShaderMatrix = new Matrix();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		// A missing attribute gives width 0, so no ring is drawn and the picture fills the whole
		// circle.
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		int borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
		// The TypedArray must be recycled after reading; the values are already copied out.
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(borderColor);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Padding is taken off, so the circle fits inside the padded box.
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		// Example: a 100 by 80 box with a border of 4 gives outer 40 and picture radius 36.
		float outer = Math.min(width, height) / 2f;
		float radius = outer - mBorderWidth;
		Bitmap bitmap = toBitmap(getDrawable(), width, height);
		// There is no picture without a drawable, or when the border is as wide as the radius.
		if (bitmap != null && radius > 0) {
			// Scale the picture so it covers the circle's square, centred on it.
			float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
			// Example: radius 36 needs a 72-pixel square. A 144 by 96 bitmap takes max(0.5, 0.75)
			// = 0.75, becoming 108 by 72, then is shifted so its centre sits on the circle's.
			mShaderMatrix.setScale(scale, scale);
			mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f,
					cy - bitmap.getHeight() * scale / 2f);
			// CLAMP repeats the edge pixels if the circle ever reaches past the bitmap.
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(mShaderMatrix);
			mBitmapPaint.setShader(shader);
			canvas.drawCircle(cx, cy, radius, mBitmapPaint);
		}
		if (mBorderWidth > 0) {
			// A stroke is centred on its path, so radius outer minus half the width fills the ring
			// from 36 to 40 in the example.
			canvas.drawCircle(cx, cy, outer - mBorderWidth / 2f, mBorderPaint);
		}
	}

	/** The drawable as a bitmap; one without a size of its own is drawn at the view's size. */
	private static Bitmap toBitmap(Drawable drawable, int width, int height) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			// A BitmapDrawable's own bitmap is used as it stands, whatever its size; the shader
			// scaling fits it.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// A drawable with no intrinsic size, which reports -1, is drawn at the view's content
		// size.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
		if (w <= 0 || h <= 0) {
			return null;
		}
		// Other drawables are rendered into a new ARGB_8888 bitmap on every draw.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
