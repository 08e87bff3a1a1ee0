/*
 * Draws a horizontal gauge: a nine-patch background stretched over the drawable, then a rounded
 * bar filled with a tiled bitmap whose width follows a progress value from 0 to 100.
 * onBoundsChange and applyProgress compute clipRect, and drawProgress turns it into the bar on
 * each draw. setProgress can animate the value through ProgressEvaluator, which calls
 * applyProgress for every evaluated step. When an animation ends at 100, startFrameAnimation
 * builds horizontally shifted copies of the fill bitmap, and a Timer drives frameHandler to cycle
 * them so the fill appears to scroll. stopAnimation halts both and recycles those copies.
 */
package com.pelvador.icare.calendar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GaugeDrawable extends Drawable
{
	/**
	 * Only read to get the screen density that sets the frame interval.
	 */
	private Context context = null;
	
    /**
     * Drawable size placed at the origin, so all drawing uses local coordinates from (0,0).
     */
    private final RectF bounds = new RectF();
    
    /**
     * Filled part of the bar, inset 2 pixels from each edge; set by applyProgress and read by
     * drawProgress.
     */
    private RectF clipRect = new RectF();
    /**
     * Rectangle actually drawn: a copy of clipRect, made shorter when the bar is narrower than the
     * corner radius.
     */
    private RectF roundRect = new RectF();
    
    private final Paint strokePaint;
	private Paint fillPaint;
    
    private final NinePatchDrawable background;
    
    private final Bitmap sourceBitmap;
    
    private final float cornerRadius;
    
    private Timer frameTimer;
    
    private BitmapShader shader;
    
    /**
     * Current value, held between 0 and 100 by applyProgress.
     */
    private float progress = 0.0f;
    
    private ArrayList<Bitmap> frames;
    
    /**
     * Index into frames used by the next draw; -1 means the plain source bitmap shader is used.
     */
    private int frameIndex = -1;
    
    /**
     * Rotates the bitmap left by delta pixels with wrap-around: for width 10 and delta 3, source
     * columns 3-9 land at 0-6 and columns 0-2 land at 7-9. buildFrames passes deltas from 0 to
     * width-1.
     */
    private Bitmap shiftBitmap(Bitmap source, int delta)
	{	
		Bitmap combined = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
		
		Canvas canvas = new Canvas(combined);
		
		// Draw the first half image
		Rect srcRectA = new Rect(delta, 0, source.getWidth(), source.getHeight());
		Rect dstRectA = new Rect(srcRectA);
		dstRectA.offset(-delta, 0);
		
		canvas.drawBitmap(source, srcRectA, dstRectA, null);
		
		// Draw the other half image
		Rect srcRectB = new Rect(0, 0, delta, source.getHeight());
		Rect dstRectB = new Rect(srcRectB);
		dstRectB.offset(source.getWidth() - delta, 0);
		
		canvas.drawBitmap(source, srcRectB, dstRectB, null);
		
		return combined;
	}
    
    /**
     * Int evaluator with a side effect: each value the animator computes is also pushed into the
     * owner's applyProgress, which is how the tween moves the bar.
     */
    private class ProgressEvaluator extends IntEvaluator
	{
		/** Debugging tag. */
	    private final String tag = ProgressEvaluator.class.getSimpleName();
	    
	    private final GaugeDrawable owner;
	    
	    public ProgressEvaluator(GaugeDrawable owner)
	    {
	    	this.owner = owner;
	    }
	    
		@Override
		public Integer evaluate(float fraction, Integer startValue, Integer endValue)
		{
			int value = super.evaluate(fraction, startValue, endValue);
			
			owner.applyProgress((float)value);
			
			return value;
		}
	}
    
    private void applyProgress(float progress)
    {
    	// The bar may span the width minus a 2-pixel inset on each side.
    	float workBounds = bounds.width() - 4.0f;
    	
    	if (progress >= 100.0f)
    		progress = 100.0f;
    	
    	if (progress <= 0.0f)
    		progress = 0.0f;
    	
    	this.progress = progress;
		
    	// Unfilled width: a width of 104 gives workBounds 100, and progress 40 leaves 60, so
    	// clipRect runs from x 2 to 42.
    	float spaceWidth = workBounds - (progress / 100.0f) * workBounds;
    	clipRect.set(bounds.left + 2.0f, bounds.top + 2.0f, bounds.right - spaceWidth - 2.0f, bounds.bottom - 2.0f);
    	
    	invalidateSelf();
    }
	
	@Override
	public void setAlpha(int alpha)
	{
		fillPaint.setAlpha(alpha);
		strokePaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		fillPaint.setColorFilter(cf);
		strokePaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
	
	private void drawProgress(Canvas canvas)
	{	
		// While the frame animation runs, the shader is rebuilt from the current frame on every
		// draw.
		if (frameIndex >= 0)
			updateShader();
		
		roundRect.set(clipRect);
		
		// When the bar is narrower than the corner radius, its height is cut to a chord of the
		// corner circle: radius 10 and width 4 give subRadius 6, sqrt(100-36)-4 = 4, so height 8,
		// centred vertically. At width 0 the height becomes 0.
		if (clipRect.width() < cornerRadius)
		{
			float modWidth = 0;
			float modHeight = 0;
			
			double subRadius = cornerRadius - clipRect.width();
			double subResult = 0.0f;
			
			subResult = Math.sqrt(Math.pow(cornerRadius, 2) - Math.pow(subRadius, 2)) - 4;
			if (subResult < 0)
				subResult = 0;
			
			modWidth = (float)(subResult * 2);
			
			modHeight = modWidth;
			
			roundRect.top = bounds.centerY() - modHeight / 2.0f;
			roundRect.bottom = roundRect.top + modHeight;
		}
		
		// Draw the background first
		background.setBounds(0, 0, (int)(bounds.width()), (int)(bounds.height()));
		background.draw(canvas);
    	
		canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, fillPaint);
		
		canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, strokePaint);
	}
	
	/**
	 * Builds frames on first use, then replaces fillPaint with a new anti-aliased paint whose
	 * repeating shader uses the frame at frameIndex.
	 */
	private void updateShader()
    {
		if (frames == null)
			buildFrames();
		
		Bitmap frameBmp = frames.get(frameIndex);
		
    	shader = new BitmapShader(frameBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    	
    	fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
        fillPaint.setShader(shader);
    }
	
	@Override
	public void draw(Canvas canvas)
	{
		drawProgress(canvas);
	}
	
	public GaugeDrawable(Context context, Bitmap fillBitmap, NinePatchDrawable backgroundBitmap, float radius)
	{
		this.context = context;
		this.sourceBitmap = fillBitmap;
		
		this.background = backgroundBitmap;
		
		cornerRadius = radius;
		
		shader = new BitmapShader(fillBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
        fillPaint.setShader(shader);
        
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.parseColor("#5F5F5F"));
	}
	
	@Override
	protected void onBoundsChange(Rect bounds)
	{
		super.onBoundsChange(bounds);
		
		this.bounds.set(0.0f, 0.0f, bounds.width(), bounds.height());
		
		// Recomputes clipRect so the bar keeps its proportion after a size change.
		applyProgress(progress);
	}
	
	private AnimatorSet progressAnimator;
	
	/**
	 * Cancels the progress tween and the frame timer and frees the shifted frames; each part is
	 * null-checked, so it can be called when nothing is running.
	 */
	public void stopAnimation()
	{
		if (progressAnimator != null)
		{
			progressAnimator.cancel();
			progressAnimator = null;
		}
		
		if (frameTimer != null)
		{
			frameTimer.cancel();
			frameTimer = null;
		}
		
		// This stops per-draw shader swaps; fillPaint goes back to the source bitmap's shader.
		frameIndex = -1;
		
		// Recycle the bitmap
		if (frames != null)
		{
			// The paint is pointed back at the source bitmap before the frames are recycled, so it
			// no longer references a frame that is about to be recycled.
			shader = new BitmapShader(sourceBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			fillPaint.setShader(shader);
			
			for(int i = 0; i < frames.size(); i++)
			{
				Bitmap bitmap = frames.get(i);
				
				if (bitmap != null)
					bitmap.recycle();
			}
			
			frames = null;
			
			System.gc();
		}
	}
	
	public void setProgress(float progress, boolean animated)
	{
		// A direct set does not cancel a running tween or frame animation.
		if (!animated)
			applyProgress(progress);
		
		else
		{
			// Any running tween or frame scroll is stopped first; the new tween starts from the
			// current value.
			stopAnimation();
			
			// Only the upper bound is clamped here; values below 0 are clamped by applyProgress as
			// the tween runs. Both ends are cast to int, so the bar moves in whole-percent steps.
			if (progress >= 100)
				progress = 100;
			
			ValueAnimator progressAnimation = ValueAnimator.ofObject(new ProgressEvaluator(this), (int)this.progress, (int)progress);
			
			progressAnimator = new AnimatorSet();
			progressAnimator.setDuration(600);
			progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			progressAnimator.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					
				}
				
				@Override
				public void onAnimationRepeat(Animator animation)
				{
					
				}
				
				@Override
				public void onAnimationEnd(Animator animation)
				{
					// Reaching full starts the scrolling fill.
					if (GaugeDrawable.this.progress >= 100)
						startFrameAnimation();
				}
				
				@Override
				public void onAnimationCancel(Animator animation)
				{
					
				}
			});
			
			progressAnimator.play(progressAnimation);
			progressAnimator.start();
		}
	}
	
	private Handler frameHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		// Runs on the thread that created the drawable. Messages can still arrive after
    		// stopAnimation cancels the timer, so a null frames list ends handling.
    		if (msg.what == 1)
    		{	
    			if (frames == null)
    				return;
    			
    			invalidateSelf();
    			
    			// Advances to the next shifted frame, wrapping to 0 after the last.
    			frameIndex++;
    			
    			if (frameIndex >= frames.size())
    				frameIndex = 0;
    		}
    	}
    };
	
	/**
	 * One frame per pixel of source width, frame i shifted by i pixels, so cycling them scrolls
	 * the fill one pixel per tick and then loops back to the start.
	 */
	private void buildFrames()
	{
		if (frames == null)
		{
			frames = new ArrayList<Bitmap>();
			
			for(int i = 0; i < sourceBitmap.getWidth(); i++)
			{
				Bitmap frameBmp = shiftBitmap(sourceBitmap, 1 * i);
			
				frames.add(frameBmp);
			}
		}
	}
	
	/**
	 * 25 ms per frame for extra-high density and the 480 and 640 dpi cases, 50 ms otherwise.
	 */
	private int frameIntervalMs()
	{
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		
		switch(dpi)
		{
		case DisplayMetrics.DENSITY_HIGH:
			return 50;
		
		case DisplayMetrics.DENSITY_LOW:
			return 50;
			
		case DisplayMetrics.DENSITY_MEDIUM:
			return 50;
			
		case DisplayMetrics.DENSITY_XHIGH:
			return 25;
			
		case 480:
			return 25;
		
		case 640:
			return 25;
		
		default:
			return 50;     
		}
	}
	
	/**
	 * The Timer thread only posts messages; frameHandler does the frame stepping and invalidation.
	 * The first tick is immediate.
	 */
	public void startFrameAnimation()
	{
		buildFrames();
		
		frameIndex = 0;
		
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				Message message = new Message();
				message.what = 1;
				
				frameHandler.sendMessage(message);
			}
		};
		
		frameTimer = new Timer();
		frameTimer.schedule(task, 0, frameIntervalMs());
	}
}
