/*
 * An ImageView shows a base picture with a transparent overlay bitmap on top that the user draws
 * on by touch. A stroke builds up in mPath during a gesture and is painted into the overlay when
 * the finger lifts, or one segment at a time in eraser mode. getDrawedBitmap merges the overlay
 * with the base through Utils.combineImages. showDrawingDialog places the view in a non-cancelable
 * dialog with tool buttons and a stroke-width seek bar. setDrawingBitmap must be called before the
 * view is laid out, because onSizeChanged reads the base bitmap's size.
 */
package com.galmelio.AppManagement;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.galmelio.R;

public class DrawingView extends ImageView {

	/**
	 * Set to true only by setCancellino and set back to false by the colour setters. setSfumino
	 * leaves it unchanged.
	 */
	private boolean eraserSelected = false;
	/**
	 * This paint and the path below draw a 30 px circle that follows the finger during a move and
	 * is cleared when the finger lifts.
	 */
	private Paint circlePaint;
    private Path circlePath;
	
    /**
     * The base image. It is only read, never painted into.
     */
    private Bitmap originalBitmap;
	/**
	 * The overlay bitmap. It has the base image's pixel size, not the view's size, and uses
	 * ARGB_8888 so that cleared pixels become transparent.
	 */
	private Bitmap mBitmap;
    private Canvas mCanvas;
    private Paint mPaint;
    private Paint mBitmapPaint;	
    private Path mPath;
    /**
     * The last accepted touch point. It becomes the control point of the next curve segment.
     */
    private float mX, mY;
    /**
     * A move is ignored unless it covers at least 4 px on the x or the y axis.
     */
    private static final float TOUCH_TOLERANCE = 4;
    Context context;
	public int width;
	public int height;
    
    public DrawingView(Context c) {
		super(c);
		context=c;
	    
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.GREEN);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// The default width. The seek bar replaces it with its progress value.
		mPaint.setStrokeWidth(15);
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		circlePaint = new Paint(); 
		circlePath = new Path(); 
		circlePaint.setAntiAlias(true); 
		circlePaint.setColor(Color.BLUE); 
		circlePaint.setStyle(Paint.Style.STROKE); 
		circlePaint.setStrokeJoin(Paint.Join.MITER); 
		circlePaint.setStrokeWidth(4f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Each size change creates a fresh, empty overlay, so strokes already drawn are dropped.
		this.mBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		// The stroke in progress is drawn live but is not in the overlay until it is committed.
		canvas.drawPath(mPath, mPaint);
		canvas.drawPath(circlePath, circlePaint);
	}

	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		// A move of dx 3 and dy 3 is skipped and keeps accumulating from the old point, while dx 4
		// is accepted.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Curves through the midpoint with the previous point as control. Going from (0,0) to
			// (10,0) adds a curve ending at (5,0), which smooths the stroke.
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
			
			// in eraser mode each segment is applied to the canvas right away
			if (eraserSelected) {
		    	mPath.lineTo(mX, mY);
		        mCanvas.drawPath(mPath, mPaint);
		        mPath.reset();
		        mPath.moveTo(mX, mY);
			}
			
			circlePath.reset(); 
			circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
		}
	}

	private void touch_up() {
		mPath.lineTo(mX, mY);
		circlePath.reset();
		
		// Commits the finished stroke to the overlay with the current paint. With CLEAR, this
		// erases overlay pixels and never the base image.
		mCanvas.drawPath(mPath, mPaint);
		mPath.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// Actions other than down, move and up, such as cancel, leave the path as it is.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		}
		// Returning true consumes the gesture, so the later MOVE and UP events arrive here.
		return true;
	}

	public void setDrawingBitmap(Bitmap bm) {
		originalBitmap = bm;
		this.setImageBitmap(bm);
	}
	
	public void resetDrawing() {
		// Clears only the overlay. The paint colour, alpha and mode stay as they were.
		mBitmap.eraseColor(Color.TRANSPARENT);
		invalidate();
	}
	
	public void setSfumino() {
		mPaint.setXfermode(null);
		// Alpha 0x91 is 145/255, about 57% opacity. eraserSelected is left unchanged.
		mPaint.setAlpha(0x91);
	    invalidate();
	}
	
	public void setCancellino() {
		eraserSelected = true;
		// The alpha is forced to opaque so that CLEAR erases fully, not partly.
		mPaint.setAlpha(0xFF);
		// CLEAR turns the touched overlay pixels transparent, which reveals the base image when
		// the two are combined.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		invalidate();
	}

	public void setYellowColor() {
		eraserSelected = false;
		// The colour setters remove the eraser mode but keep the current alpha, so after
		// setSfumino strokes stay translucent.
		mPaint.setXfermode(null);
		mPaint.setColor(Color.YELLOW);
		invalidate();
	}
	
	public void setGreenColor() {
		eraserSelected = false;
		mPaint.setXfermode(null);
		mPaint.setColor(Color.GREEN);
		invalidate();
	}
	
	public void setRedColor() {
		eraserSelected = false;
		mPaint.setXfermode(null);
		mPaint.setColor(Color.RED);
		invalidate();
	}
	
	/**
	 * Maps a button's tag string to a tool setter. A tag that no case matches does nothing.
	 */
	private class SelectDrawingTool implements View.OnClickListener {
		private String type;
		
		public SelectDrawingTool(String t) {
			type = t;
		}

		@Override
		public void onClick(View v) {
			switch (type) {
			case "reset":
				resetDrawing();
				break;
			case "cancella":
				setCancellino();
				break;
			case "sfumino":
				setSfumino();
				break;
			case "rosso":
				setRedColor();
				break;
			case "giallo":
				setYellowColor();
				break;
			case "verde":
				setGreenColor();
				break;
			}
		}
	}

	public Dialog showDrawingDialog(Context c, View.OnClickListener actionDrawingOK, View.OnClickListener actionDrawingCancel) {
		LayoutInflater li = LayoutInflater.from(c);
		View lf = li.inflate(R.layout.popup, null);
		LinearLayout l = (LinearLayout) lf
				.findViewById(R.id.layout_paint);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		// A View can have only one parent, so this adds the view to the dialog layout once, and a
		// second call needs it removed first.
		l.addView(this, 0, layoutParams);
		Dialog d = new Dialog(c);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog cannot be closed with back or an outside touch. The caller's OK and cancel
		// listeners must dismiss the returned Dialog.
		d.setCancelable(false);
		d.setCanceledOnTouchOutside(false);

		d.setContentView(lf);
		d.show();

		FrameLayout invia = (FrameLayout) lf
				.findViewById(R.id.FrameLayout_invia);
		FrameLayout annulla = (FrameLayout) lf
				.findViewById(R.id.FrameLayout_annulla);

		FrameLayout reset = (FrameLayout) lf.findViewById(R.id.strumento_reset);
		FrameLayout cancella = (FrameLayout) lf
				.findViewById(R.id.strumento_cancella);
		FrameLayout rosso = (FrameLayout) lf.findViewById(R.id.strumento_rosso);
		FrameLayout verde = (FrameLayout) lf.findViewById(R.id.strumento_verde);
		FrameLayout giallo = (FrameLayout) lf
				.findViewById(R.id.strumento_giallo);

		SeekBar stroke = (SeekBar) lf.findViewById(R.id.seekBar_stroke);

		invia.setOnClickListener(actionDrawingOK);
		annulla.setOnClickListener(actionDrawingCancel);
		
		reset.setOnClickListener(new SelectDrawingTool("reset"));
		cancella.setOnClickListener(new SelectDrawingTool("cancella"));
		rosso.setOnClickListener(new SelectDrawingTool("rosso"));
		giallo.setOnClickListener(new SelectDrawingTool("giallo"));
		verde.setOnClickListener(new SelectDrawingTool("verde"));
		
		stroke.setOnSeekBarChangeListener(progressBarLevelListener);
		return d;
	}

	private SeekBar.OnSeekBarChangeListener progressBarLevelListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// The progress value is used directly as the stroke width in pixels. A value of 0
			// gives a one-pixel hairline.
			mPaint.setStrokeWidth(progress);
		}
	};
	
	public Bitmap getDrawedBitmap() {
		// Stacks the overlay on the base image into the bitmap the caller sends.
		return Utils.combineImages(originalBitmap, mBitmap);
	}
}
