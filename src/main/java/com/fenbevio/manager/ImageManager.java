package com.fenbevio.manager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Keeps one shared instance that holds Resources for decoding drawables; overlayImage never
 * modifies the bitmap it is given.
 */
public class ImageManager {
	/*
	 * singleton
	 */
	private static ImageManager instance= null;
	/*
	 * attributes
	 */
	private Resources resources;
	
	/**
	 * Only the Resources from the first call are kept; later arguments are ignored, and there is
	 * no locking, so two threads can each build an instance.
	 */
	public static ImageManager getInstance(Resources resources) {
		if(instance == null) {
			instance= new ImageManager(resources);
	   }
		return instance;
	}
	
	/*
	 * constructor
	 */
	private ImageManager(Resources resources) {
		this.resources= resources;
	}
	
	public Bitmap overlayImage(Bitmap sourceBitmap, int drawableId) {
		/*
		 * copy source bitmap
		 */
		Bitmap sourceCopyBitmap= sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
		/*
		 * calculate margin to current image size
		 */
		float margin= 0.025f*Math.min(sourceCopyBitmap.getWidth(), sourceCopyBitmap.getHeight());
		/*
		 * resize overlay image to current image size
		 */
		Bitmap overlayBitmap= BitmapFactory.decodeResource(resources, drawableId);
		// Badge edge is 15% of the shorter side, never larger than the drawable's own width; for
		// an 800x600 source the edge is at most 90 px.
		float maxSize= 0.15f*Math.min(sourceCopyBitmap.getWidth(), sourceCopyBitmap.getHeight());
		float minSize= Math.min(maxSize, overlayBitmap.getWidth());
		// Width is used for both dimensions, so a non-square drawable is squashed into a square.
		overlayBitmap= Bitmap.createScaledBitmap(overlayBitmap, (int)minSize, (int)minSize, true);
	    /*
		 * paint for overlay image
		 */
		Paint paint= new Paint();
		// 192 of 255 leaves the badge about 75% opaque.
		paint.setAlpha(192);
		/*
		 * create alpha channel for glow
		 */
        Bitmap shadowBitmap= overlayBitmap.extractAlpha();
		/*
		 * paint for white outer glow
		 */
		Paint shadowPain = new Paint();
		shadowPain.setColor(Color.WHITE);
		// The blur radius is half the margin, so the glow stays inside the 2.5% border around the
		// badge.
		shadowPain.setMaskFilter(new BlurMaskFilter(margin/2f, Blur.OUTER));
		/*
		 * create canvas on source image
		 */
	    Canvas canvas= new Canvas(sourceCopyBitmap);
		/*
		 * overlay image with glow
		 */
	    canvas.drawBitmap(shadowBitmap, sourceCopyBitmap.getWidth()-(minSize+margin), margin, shadowPain);
		// Drawn after the glow so the badge lies on top of it; the x position keeps one margin
		// between the badge and the right edge.
		canvas.drawBitmap(overlayBitmap, sourceCopyBitmap.getWidth()-(minSize+margin), margin, paint);

	    canvas.save();
	    
		return sourceCopyBitmap; 
	}

}
