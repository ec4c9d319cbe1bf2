/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size. The constructor reads the styled attributes once into
 * final fields, and every onMeasure pass uses them. Measuring first takes the content box (spec
 * size minus padding) and shrinks it to the ancestor cap. It then sets the dimension or dimensions
 * selected by the adjust flags from the drawable's intrinsic proportions. With no drawable, no
 * adjust flag, or a non-positive intrinsic size, it measures exactly as a plain ImageView.
 */
package com.torbero.JustinBieber.SongMusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int ratioViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// adjust is a bit set: 0x1 adjusts the width, 0x2 the height, and 3 fits both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x0) & 0x1) == 0x1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x0) & 0x2) == 0x2;
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		// The TypedArray must be recycled only after all five values have been read from it.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		double width = widthSize - horizontalPadding;
		double height = heightSize - verticalPadding;

		// Use the width & height of an ancestor view to constrain the width & height of this one
		if (ratioViewId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent curView = this.getParent();
			while (curView != null) {
				if (curView instanceof View) {
					if (((View)curView).getId() == ratioViewId) {
						ViewGroup.LayoutParams ratioViewParams = ((View)curView).getLayoutParams();
						if (ratioViewParams != null) {
							// Apply a limiter for the X dimension (width):
							double widthLimiter = ratioViewParams.width > 0 ? ratioViewParams.width : ((View)curView).getMeasuredWidth();
							widthLimiter *= widthRatio;
							widthLimiter -= horizontalPadding;
							// Apply a limiter for the Y dimension (height):
							double heightLimiter = ratioViewParams.height > 0 ? ratioViewParams.height : ((View)curView).getMeasuredHeight();
							heightLimiter *= heightRatio;
							heightLimiter -= verticalPadding;							
							// Only apply the limits if they are the smaller value
							if (widthLimiter > 0.0 && width > widthLimiter) width = widthLimiter;
							if (heightLimiter > 0.0 && height > heightLimiter) height = heightLimiter;
						}
						// Only the nearest ancestor with the matching id is used, and the walk
						// also ends at the first parent that is not a View.
						break;
					}
					curView = ((View)curView).getParent();
				} else {
					break;
				}
			}
		}
		
		// Do the actual measuring:
		final Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth <= 0.0 || intrinsicHeight <= 0.0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// The smaller scale fits the drawable inside both bounds. Example: intrinsic
				// 200x100 in a 400x400 box gives min(2, 4) = 2, so the view is 400x200 plus
				// padding, both EXACTLY.
				double scale = Math.min(Math.abs(width / intrinsicWidth), Math.abs(height / intrinsicHeight));
				super.onMeasure(
					MeasureSpec.makeMeasureSpec((int)((intrinsicWidth * scale) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int)((intrinsicHeight * scale) + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
				);
			}
			else if (adjustWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth <= 0.0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// Example: content width 300 and a 150x100 drawable give a height of 200; the
				// width spec is passed through unchanged.
				double desiredHeight = width * d.getIntrinsicHeight() / intrinsicWidth;
				super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec((int)(desiredHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
				);
			}
            else if (adjustHeight) {
    			double intrinsicHeight = d.getIntrinsicHeight();
    			if (intrinsicHeight <= 0.0) {
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    				return;
    			}
    			// Mirrors the adjustWidth case: the height spec is kept and the width follows from
    			// it.
    			double desiredWidth = height * d.getIntrinsicWidth() / intrinsicHeight;
    			super.onMeasure(
    				MeasureSpec.makeMeasureSpec((int)(desiredWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),              
    				heightMeasureSpec
    			);
            }
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}
	
}
