/*
 * Sizes an ImageView so its drawable keeps its intrinsic proportions along the axes picked in XML.
 * The constructor reads a constrain bit mask and an optional ancestor id with width and height
 * ratios. onMeasure takes the offered size less padding, may shrink it to a fraction of that
 * ancestor's size, then derives exact specs from the drawable and hands them to ImageView's own
 * measuring. With no drawable, no constraint or a non-positive intrinsic size, the incoming specs
 * pass through unchanged.
 */
package com.garvevik.booing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean fitWidth, fitHeight;
	private final int parentId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of constrain fixes width and bit 2 fixes height, so a value of 3 sets both flags.
		this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 1) == 1;
		this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 2) == 2;
		// NO_ID means no ancestor cap, and the ancestor walk below is then skipped.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1, and when both stay 1 the ancestor cap is skipped even if an id
		// is given.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// measure padding
		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		
		// The spec mode is ignored, so only the size less padding is used as the available space.
		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// is a parent given and the dimensions should be measured differently?
		if (this.parentId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
			View v = (getParent() instanceof View) ? (View)getParent() : null;
			// Stops at the first ancestor with the matching id, even if that ancestor has no
			// layout params, or at the root of the hierarchy, whose parent is not a View.
			while (v != null) {
				if (v.getId() == parentId) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null) {
						// parent width
						double parentWidth = (params.width > 0) ? params.width : v.getMeasuredWidth();
						
						// my new "maximum" width
						double pw = parentWidth * this.widthRatio - paddingWidth;
						
						// parent height
						double parentHeight;
						
						if (params.height > 0) {
							parentHeight = params.height * this.heightRatio;
						}
						else {
							// the parent's height is measured, it doesn't give us what we need directly
							parentHeight = v.getMeasuredHeight() * this.heightRatio;
						}
						
						// my new "maximum" height
						double pheight = parentHeight - paddingHeight;
						
						// The cap can only lower the size, and a zero or negative cap, such as
						// from an unmeasured ancestor, is ignored.
						if (pw > 0 && width > pw) {
							width = pw;
						}
						
						if (pheight > 0 && height > pheight) {
							height = pheight;
						}
					}

					break;
				}
			
				v = (v.getParent() instanceof View) ? (View)v.getParent() : null;
			}			
		}
		
		Drawable d = this.getDrawable();
		
		if (d != null) {
			if (this.fitWidth && this.fitHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();

				if (dw > 0d && dh > 0d) {
					// The smaller scale lets the drawable fit inside the box: with 400 x 300
					// available and a 200 x 100 drawable, scales 2 and 3 give 2, so the result is
					// 400 x 200.
					double scale = Math.abs(width / dw);
					scale = Math.min(scale, Math.abs(height / dh));
					
					// Adding 0.5 before the cast rounds positive values to the nearest pixel.
					int finalWidth = (int)(scale * dw + .5d);
					int finalHeight = (int)(scale * dh + .5d);

					// Padding is added back because measure specs include it, and EXACTLY makes
					// the view take these sizes.
					super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(finalHeight + paddingHeight, MeasureSpec.EXACTLY));
				}
				else {
					// Drawables without an intrinsic size report -1, which lands here.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.fitWidth) {
				double dw = d.getIntrinsicWidth();
				
				if (dw > 0d) {
					double dh = d.getIntrinsicHeight();
					// Height follows width: 300 px available with a 200 x 100 drawable gives 150.
					int finalHeight = (int)(((width * dh) / dw) + .5d); 
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalHeight + paddingHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.fitHeight) {
				double dh = d.getIntrinsicHeight();

				if (dh > 0d) {
					double dw = d.getIntrinsicWidth();
					// Width follows height: 150 px available with a 200 x 100 drawable gives 300.
					int finalWidth = (int)(((height * dw) / dh) + .5d);
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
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
