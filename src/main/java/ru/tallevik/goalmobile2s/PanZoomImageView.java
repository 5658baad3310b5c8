/*
 * Shows a bitmap through a hand-kept matrix so the user can pan it with one finger and pinch-zoom
 * it with two, keeping its edges against the view or centring it when it is smaller than the view.
 * The first bitmap is fitted by reset(), which fixes the full-image size and fit scale. After
 * that, mImageMatrix and mImageScreenCoords change together on each pan and zoom, so the tracked
 * on-screen bounds follow the matrix. Callers pass each JPEG through decodeImage, which returns
 * only the visible region while zoomed and idle, or a downsampled whole image otherwise. On
 * touch-down the bitmap from setFullImage is swapped back in with the zoom matrix, and
 * setImageBitmap drops bitmaps until touch-up.
 */
package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.IOException;

public class PanZoomImageView extends ImageView {
	/**
	 * Intrinsic size of the drawable when reset() ran; later bitmaps of this size are treated as
	 * the full image.
	 */
	private int miw, mih;
	/**
	 * Size of the region bitmap last fitted by resetPartial; it is zeroed on touch-up so the next
	 * region gets refitted.
	 */
	private int miwPartial, mihPartial; 
	/**
	 * Scale that fits the full image to the view; mScale is the user zoom multiplied on top of it.
	 */
	private float mInitScale; 
	private Matrix mImageMatrix;
	private Matrix mPartialImageMatrix;
	private ScaleGestureDetector mScaleDetector;
	private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener;
	private boolean mBitmapSet; 
	private boolean mPanOrZoomInProgress; 
	private int mPivotX, mPivotY;
	private float mScale;
	private boolean mZoomInProgress;
	/**
	 * Pointer position at the previous pan step, so each move applies only the change since then.
	 */
	private PointF mTranslate;
	private Bitmap mFullImage; 
	/**
	 * Screen-space bounds of the full image under mImageMatrix, used for edge clamping and by
	 * getSrcImageVisibleRect.
	 */
	private RectF mImageScreenCoords; 

	public PanZoomImageView(Context context) {
		super(context);
		init(context);
	}

	public PanZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PanZoomImageView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if(mZoomInProgress == false) {
					mZoomInProgress = true;  
				}

				float factor = detector.getScaleFactor();
				mScale *= factor; 
				float px = detector.getFocusX();
				float py = detector.getFocusY();
				// Scales the tracked bounds about the focus point the same way postScale scales
				// the matrix; e.g. factor 2 about x=540 turns left 0 and right 1080 into -540 and
				// 1620.
				mImageScreenCoords.left = (mImageScreenCoords.left - px)*factor + px;
				mImageScreenCoords.right = (mImageScreenCoords.right - px)*factor + px;
				mImageScreenCoords.top = (mImageScreenCoords.top - py)*factor + py;
				mImageScreenCoords.bottom = (mImageScreenCoords.bottom - py)*factor + py;

				// Zooming out past the fitted size snaps back to the fit; reset() rewrites both
				// the matrix and the bounds, so this pinch factor is not applied.
				if(mScale < 1f) {
					mScale = 1f;
					reset(); 
				}
				else {
					mImageMatrix.postScale(factor, factor, px, py); 
				}
				
				float dx = 0f;
				float dy = 0f;
				
				if(mImageScreenCoords.width() < getWidth()) {
					dx = getWidth()/2 - mImageScreenCoords.centerX(); 
				}
				
				if(mImageScreenCoords.height() < getHeight()) {
					dy = getHeight()/2 - mImageScreenCoords.centerY(); 
				}
				
				// An axis at least as large as the view is pulled back so that no gap shows inside
				// its leading or trailing edge.
				if(mImageScreenCoords.left > 0 && mImageScreenCoords.width() >= getWidth()) {
					dx += (-mImageScreenCoords.left);
				}
				else if (mImageScreenCoords.right < getWidth() && mImageScreenCoords.width() >= getWidth()) {
					dx += (getWidth() - mImageScreenCoords.right);
				}
				
				if(mImageScreenCoords.top > 0 && mImageScreenCoords.height() >= getHeight()) {
					dy += (-mImageScreenCoords.top);
				}
				else if (mImageScreenCoords.bottom < getHeight() && mImageScreenCoords.height() >= getHeight()) {
					dy += (getHeight() - mImageScreenCoords.bottom);
				}
				
				// The correction is applied to both the bounds and the matrix to keep them in
				// step.
				mImageScreenCoords.offset(dx, dy);
				mImageMatrix.postTranslate(dx, dy);
				setImageMatrix(mImageMatrix); 

				return true; 
			}
		};

		mScaleDetector = new ScaleGestureDetector(context, mScaleListener);  

		// MATRIX scale type makes ImageView draw using the matrix given to setImageMatrix.
		setScaleType(ImageView.ScaleType.MATRIX); 

		mImageMatrix = new Matrix();
		mPartialImageMatrix = new Matrix();
		mBitmapSet = false;
		mPanOrZoomInProgress = false;
		mZoomInProgress = false;
		mScale = 1f; 
		mTranslate = new PointF();
		mFullImage = null;
		mImageScreenCoords = new RectF(); 
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Bitmaps that arrive during a gesture are dropped, so the image being dragged is not
		// replaced under the finger.
		if(mPanOrZoomInProgress) {
			return; 
		}
		super.setImageBitmap(bm); 
		if(bm != null) {
			// Only the first non-null bitmap runs reset(). Later bitmaps of the full size keep the
			// current matrix, and those matching neither that size nor the last region size are
			// fitted by resetPartial.
			if(mBitmapSet == false) {
				reset();
				mBitmapSet = true; 
			}
			else if ((miw != bm.getWidth() || mih != bm.getHeight()) && (miwPartial != bm.getWidth() || mihPartial != bm.getHeight())) {
				resetPartial(bm.getWidth(), bm.getHeight()); 
			}
		}
	}

	public void setFullImage(Bitmap bm) {
		mFullImage = bm; 
	}

	private void reset() {
		mPivotX = getWidth()/2;
		mPivotY = getHeight()/2;

		// Needs a drawable and a laid-out view; a zero view or image size would make the fit scale
		// zero or infinite.
		miw = getDrawable().getIntrinsicWidth();
		mih = getDrawable().getIntrinsicHeight();

		int widthSpaceLeft = 0;
		int heightSpaceLeft = 0;
		// A landscape view fits the image to its height and centres it horizontally; otherwise the
		// image fits the width and is centred vertically. E.g. a 1080x1920 view with a 4000x3000
		// image gives scale 0.27 and a top offset of 555, so the bounds are (0,555,1080,1365).
		if(getWidth() > getHeight()) {
			mInitScale = (float)getHeight()/mih; 
			widthSpaceLeft = (int)(Math.abs(getWidth() - (miw*mInitScale))/2f); 
		}
		else {
			mInitScale = (float)getWidth()/miw; 
			heightSpaceLeft = (int)(Math.abs(getHeight() - (mih*mInitScale))/2f); 
		}

		mImageMatrix.reset(); 
		mImageMatrix.setScale(mInitScale, mInitScale);
		mImageMatrix.postTranslate(widthSpaceLeft, heightSpaceLeft); 
		setImageMatrix(mImageMatrix); 

		mImageScreenCoords.set(widthSpaceLeft, heightSpaceLeft, widthSpaceLeft + miw*mInitScale, heightSpaceLeft + mih*mInitScale); 
	}

	/**
	 * Fits a region bitmap with the same rule as reset(), but through mPartialImageMatrix. This
	 * leaves mImageMatrix and the tracked bounds untouched, so touch-down can restore the zoom.
	 */
	private void resetPartial(int w, int h) {
		miwPartial = w;
		mihPartial = h; 
		float scale = 1f;
		int widthSpaceLeft = 0;
		int heightSpaceLeft = 0;
		if(getWidth() > getHeight()) {
			scale = (float)getHeight()/mihPartial; 
			widthSpaceLeft = (int)(Math.abs(getWidth() - (miwPartial*scale))/2f); 
		}
		else {
			scale = (float)getWidth()/miwPartial; 
			heightSpaceLeft = (int)(Math.abs(getHeight() - (mihPartial*scale))/2f); 
		}

		mPartialImageMatrix.reset(); 
		mPartialImageMatrix.setScale(scale, scale);
		mPartialImageMatrix.postTranslate(widthSpaceLeft, heightSpaceLeft); 
		setImageMatrix(mPartialImageMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if(mFullImage == null) {
			super.onTouchEvent(event); 
		}

		Log.d("test", "action = " + event.getAction()); 

		int pointerCount = event.getPointerCount();

		//handle initialization
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// When zoomed, the full image replaces the region bitmap and the zoom matrix is
			// restored. This must come before the flag below is set, because setImageBitmap
			// ignores bitmaps while that flag is true.
			if(mScale > 1f) {
				setImageBitmap(mFullImage); 
				setImageMatrix(mImageMatrix); 
			}
			mPanOrZoomInProgress = true; 
			if(pointerCount == 1) {
				mTranslate.set(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
			mPanOrZoomInProgress = false; 
			mZoomInProgress = false; 
			// Clearing the region size sends the next region bitmap, whatever its size, through
			// resetPartial.
			miwPartial = 0;
			mihPartial = 0; 
			break;
		}

		//Pan with one pointer, zoom with two, while a gesture is in progress
		if(mPanOrZoomInProgress) {

			switch(pointerCount) {
			case 1:
				// Once a pinch has started, single-pointer moves are ignored until touch-up.
				if (!mZoomInProgress) { //only handle if not zooming
					float dx = 0f;

					float dy = 0f;

					// Panning on an axis is allowed only when the zoomed image is larger than the
					// view on that axis.
					if (miw * mScale * mInitScale > getWidth()) {
						dx = event.getX() - mTranslate.x;
					}

					if (mih * mScale * mInitScale > getHeight()) {
						dy = event.getY() - mTranslate.y;
					}

					// Clamps the move so that no edge is dragged inside the view; e.g. with left
					// at -100, a 150-pixel drag right becomes 100 and stops left at 0.
					if(dx > 0) {
						if(mImageScreenCoords.left + dx > 0) {
							dx = -mImageScreenCoords.left; 
						}
					}
					else if (dx < 0) {
						if(mImageScreenCoords.right + dx < getWidth()) {
							dx = getWidth() - mImageScreenCoords.right; 
						}
					}

					if(dy > 0) {
						if(mImageScreenCoords.top + dy > 0) {
							dy = -mImageScreenCoords.top; 
						}
					}
					else if (dy < 0) {
						if(mImageScreenCoords.bottom + dy < getHeight()) {
							dy = getHeight() - mImageScreenCoords.bottom; 
						}
					}

					mImageScreenCoords.offset(dx, dy);
					mImageMatrix.postTranslate(dx, dy);
					mTranslate.set(event.getX(), event.getY());
					setImageMatrix(mImageMatrix);
				}
				break;
			case 2: //zoom
				// Two-pointer events go only to the scale detector and skip the ImageView handling
				// below.
				return mScaleDetector.onTouchEvent(event); 
			}
		}

		return super.onTouchEvent(event); 
	}

	public float getScale() {
		return mScale; 
	}

	public float getTotalScale() {
		// Screen pixels per source pixel of the full image.
		return mInitScale*mScale; 
	}

	public boolean getPanZoomInProgress() {
		return mPanOrZoomInProgress; 
	}

	public RectF getSrcImageVisibleRect() {

		float left = 0f;
		float right = 0f;
		float top  = 0f;
		float bottom = 0f; 

		RectF rect = new RectF(); 

		// At the fitted zoom the whole image is returned in source pixels; the zoomed branch
		// returns fractions of the image size instead.
		if(mScale == 1.0f) {
			rect.set(0f, 0f, miw, mih);
		}
		else {
			// Visible span inside the scaled image, in screen pixels, leaving out whatever each
			// view edge cuts off.
			if(mImageScreenCoords.left < 0) {
				left = -mImageScreenCoords.left;
			}
			if(mImageScreenCoords.right > getWidth()) {
				right = mImageScreenCoords.width() - (mImageScreenCoords.right - getWidth()); 
			}
			else {
				right = mImageScreenCoords.width() - 1;
			}
			if(mImageScreenCoords.top < 0) {
				top = -mImageScreenCoords.top; 
			}
			if(mImageScreenCoords.bottom > getHeight()) {
				bottom = mImageScreenCoords.height() - (mImageScreenCoords.bottom - getHeight()); 
			}
			else {
				bottom = mImageScreenCoords.height() - 1;
			}

			//Convert to fractions of the original image size
			left /= mScale; 
			right /= mScale; 
			top /= mScale; 
			bottom /= mScale; 

			left /= (mInitScale);
			right /= (mInitScale); 
			top /= (mInitScale); 
			bottom /= (mInitScale); 

			left /= miw; 
			right /= miw; 
			top /= mih; 
			bottom /= mih; 

			// Dividing by both scales and then by the image size gives fractions; e.g. miw 4000,
			// mInitScale 0.27, mScale 2 and bounds -540..1620 give left 540/2/0.27/4000 = 0.25 and
			// right 0.75.
			rect.set(left, top, right, bottom);
		}

		return rect; 
	}

	public Bitmap decodeImage(byte[] jpeg, int offset) {
		// Regions are decoded only when zoomed and idle, since setImageBitmap drops bitmaps
		// mid-gesture and touch-down swaps the full image back in.
		if(!getPanZoomInProgress() && getScale() > 1f) {
			return decodePartialImage(jpeg, offset); 
		}
		else {
			return decodeFullImage(jpeg, offset); 
		}
	}

	private Bitmap decodePartialImage(byte[] jpeg, int offset) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The bounds-only pass reads the JPEG size without allocating pixels; -1 means the data
		// could not be decoded.
		BitmapFactory.decodeByteArray(jpeg, offset, jpeg.length - offset, options); 

		if(options.outWidth == -1 || options.outHeight == -1) {
			return null; 
		}

		RectF r = getSrcImageVisibleRect(); 

		Rect rect = new Rect(); 
		// The fractions are scaled to this JPEG's own pixel size, so the region lines up even if
		// the JPEG's size differs from the displayed full image.
		rect.left = (int) (options.outWidth*r.left);
		rect.right = (int) (options.outWidth*r.right);
		rect.top = (int) (options.outHeight*r.top);
		rect.bottom = (int) (options.outHeight*r.bottom);

		//sample down so the longest side of the region fits the view width
		int largestWidth;
		if(rect.height() > rect.width()) {
			largestWidth = rect.height(); 
		} else {
			largestWidth = rect.width();
		}

		double sampleRatio = 1.0;
		// The ratio is the longest region side over the view width; e.g. a 3000-pixel side on a
		// 1080-pixel view gives about 2.78, which JpegViewActivity.getPowerOfTwoForSampleRatio
		// turns into inSampleSize.
		if(largestWidth > getWidth()) {
			sampleRatio = (double) largestWidth/getWidth();
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();

		BitmapRegionDecoder decoder = null; 
		try {
			decoder = BitmapRegionDecoder.newInstance(jpeg, offset, jpeg.length - offset, false);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		opts.inSampleSize = JpegViewActivity.getPowerOfTwoForSampleRatio(sampleRatio);

		Bitmap bm = null; 

		// An out-of-memory decode leaves bm null, which falls back to the whole downsampled image;
		// recycle releases the decoder's native resources.
		try {
			bm = decoder.decodeRegion(rect, opts);
		} catch (OutOfMemoryError e) {
			e.printStackTrace(); 
		}
		decoder.recycle();

		if(bm == null) {
			bm = decodeFullImage(jpeg, offset);
		}

		return bm; 
	}

	public Bitmap decodeFullImage(byte[] jpeg, int offset) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		// These options serve only the bounds pass; the pixel decode below starts from fresh
		// defaults.
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;   
		BitmapFactory.decodeByteArray(jpeg, offset, jpeg.length - offset, options);  

		if(options.outWidth == -1 || options.outHeight == -1) {
			return null; 
		}

		//sample down so the longest side is about 512 pixels
		int largestWidth;
		if(options.outHeight > options.outWidth) {
			largestWidth = options.outHeight; 
		} else {
			largestWidth = options.outWidth;
		}

		double sampleRatio = 1.0;
		if(largestWidth > 512) {
			sampleRatio = (double) largestWidth/512.0;
		}

		options = new BitmapFactory.Options();
		options.inSampleSize = JpegViewActivity.getPowerOfTwoForSampleRatio(sampleRatio);

		Bitmap bm = null; 
		
		//retry with stronger subsampling if memory runs out
		while(bm == null && options.inSampleSize < 32) {
			try {
				bm = BitmapFactory.decodeByteArray(jpeg, offset, jpeg.length - offset, options); 
			} catch (OutOfMemoryError e) {
				e.printStackTrace(); 
			}

			options.inSampleSize *= 2; 
		}

		return bm; 
	}
}
