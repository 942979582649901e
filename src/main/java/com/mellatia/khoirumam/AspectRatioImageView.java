package com.mellatia.khoirumam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that calculates its height based on its width AND/OR vice versa,
 * keeping the aspect ratio of its drawable.
 * 
 * <p>
 * If height is calculated from width and width from height at the same time,
 * the smaller of the two scale factors is used for both width and height.
 * 
 * <p>
 * A reference view somewhere up the view tree can optionally set a "cap" for
 * width/height; the width and height ratios set the allowed size relative to
 * the reference view's width and height (i.e. 1.0 if picture width/height may
 * be equal to the reference view's width/height).
 */
public class AspectRatioImageView extends ImageView { 

	/**
	 * Whether height should be resized to width (see class for details).
	 */
	private final boolean heightFromWidth;

	/**
	 * Whether width should be resized to height (see class for details).
	 */
	private final boolean widthFromHeight;

	/**
	 * A reference view, meant to be somewhere up the view tree for which
	 * image height/width should be resized to.
	 */
	private final int referenceViewId;
	
	/**
	 * If a reference view is specified, this sets the ratio of
	 * picture width to that of the reference view width.
	 */
	private final double widthRatio;
	
	/**
	 * If a reference view is specified, this sets the ratio of
	 * picture height to that of the reference view height.
	 */
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// get custom attributes
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of this attribute enables heightFromWidth and bit 2 enables widthFromHeight, so a
		// value of 3 enables both and the smaller scale factor wins.
		heightFromWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_resize, 0) & 1) == 1;
		widthFromHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_resize, 0) & 2) == 2;
		referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		typedArray.recycle();
	}

	/**
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int w;
		int h;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
	    
    	 	final int horizontalPaddings = getPaddingLeft() + getPaddingRight();
    	 	final int verticalPaddings = getPaddingTop() + getPaddingBottom();
	    	
	    	double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddings;
	    	double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPaddings;
	    	
	    	// get size bounds from reference view, if any
	    	if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
	    	
		    	View parent = (View) getParent();
		    	double maxWidth;
		    	double maxHeight;
		    	double size;
		    	
		    	// Walks up the ancestors until it reaches the one with referenceViewId; if none
		    	// matches, the spec sizes stay uncapped.
		    	while (parent != null) {
		    		
		    		if (parent.getId() == referenceViewId) {
		    			
		    			// must be a LayoutParams with values
		    			final ViewGroup.LayoutParams lp = parent.getLayoutParams();
		    			if (lp != null) {
		    				
		    				// A positive layout size wins, while MATCH_PARENT and WRAP_CONTENT are
		    				// negative and fall back to the measured size. Example: lp.width 600,
		    				// widthRatio 0.5 and horizontalPaddings 20 give maxWidth 280.
		    				size = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
		    				maxWidth = size * widthRatio - horizontalPaddings;
		    				
		    				size = lp.height > 0 ? lp.height : parent.getMeasuredHeight();
		    				maxHeight = size * heightRatio - verticalPaddings;
		    				
		    				// A cap of zero or less, as from an ancestor not measured yet, is
		    				// ignored.
		    				if (maxWidth > 0 && width > maxWidth) {
		    					width = maxWidth;
		    				}
		    				
		    				if (maxHeight > 0 && height > maxHeight) {
		    					height = maxHeight;
		    				}
		    			}
		    			
		    			break; // we are done
		    		}
		    		
		    		parent = (View) parent.getParent();
		    	}
	    	
	    	}
	    	
	    	final Drawable drawable = getDrawable();
	    	
	        if (drawable != null) {
	            if (heightFromWidth && widthFromHeight) {
	            	
	            	final double bw = drawable.getIntrinsicWidth();
	            	final double bh = drawable.getIntrinsicHeight();
	            	
	            	// Drawables without an intrinsic size report -1 and fall through to the
	            	// default measure.
	            	if (bw > 0 && bh > 0) {
	            	
		    			// The smaller factor keeps the image inside both bounds. Example: 400 by
		    			// 300 available and a 200 by 100 drawable give factors 2 and 3, so the
		    			// result is 400 by 200 plus paddings.
		    			double s = Math.min(Math.abs(width / bw), Math.abs(height / bh));
		    			
		    			// Adding 0.5 before the int cast rounds to the nearest pixel.
		    			w = horizontalPaddings + (int) ((bw * s) + 0.5);
		    			h = verticalPaddings + (int) ((bh * s) + 0.5);
		    			
		    			super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		    			
		    			return;
		    			
	            	}
	            	
	            } else if (heightFromWidth) {
        		
        			double w2 = drawable.getIntrinsicWidth();
	                if (w2 > 0) {
	                	
	                		// Only the height is forced and the width spec passes through
	                		// unchanged. Example: width 300 and a 200 by 100 drawable give 150
	                		// plus verticalPaddings.
	                		h = verticalPaddings + (int) (0.5 + (width * drawable.getIntrinsicHeight() / w2));
		                	
	                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	                        return;
	                }
				} else if (widthFromHeight) {
					
        			double h2 = drawable.getIntrinsicHeight();
                        if (h2 > 0) {
                        	
                        	int w2 = horizontalPaddings + (int) (0.5 + (height * drawable.getIntrinsicWidth() / h2));
					        
					        super.onMeasure(MeasureSpec.makeMeasureSpec(w2, MeasureSpec.EXACTLY), heightMeasureSpec);
                            return;
                        }
        			}
	            
            }
	        
	        // Reached when there is no drawable, no flag is set, or the drawable has no intrinsic
	        // size.
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
