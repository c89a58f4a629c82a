package com.velvalin.ringtonessamsung;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's intrinsic aspect ratio, optionally capped to a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
		// fitMode is a bit field: 1 keeps the width, 2 keeps the height, 3 keeps both.
		// The default 0 sets neither, so the view measures like a plain ImageView.
		this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
		this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
		// -1 means no ancestor is chosen, and onMeasure then skips the ancestor search.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Both ratios default to 1.0. When both are 1.0, the ancestor cap is skipped even if an id
		// is set.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The actual width and height supplied by the parent container
		// (allowing for padding).
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Space left for content after padding. It can be negative when the padding exceeds the
		// spec size.
		double maximumHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		double maximumWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double targetWidth = -1;
		double targetHeight = -1;

		// If a parent container id is set and a ratio differs from 1, limit
		// the available size to that fraction of the container's size.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {

			// Isolate the parent container (search up the view hierarchy).
			View parentContainer = (View)getParent();
			// Walks up to the first ancestor with the matching id. If none matches, the maxima
			// stay as the spec gave them.
			while (parentContainer != null) {
				if (parentContainer.getId() == parentId) {

					// Examine the LayoutParams of the parent container.
					ViewGroup.LayoutParams layoutParams = parentContainer.getLayoutParams();
					if (layoutParams != null) {

						// If the parent view requested concrete values, we can apply
						// the desired ratios directly.
						if (layoutParams.width > 0) {
							// Example: ancestor width 400, ratio 0.5 and padding 20 give a target
							// of 180.
							targetWidth = layoutParams.width * widthRatio - horizontalPadding;
						} else {
							// Use the measured sizes of the parent container to
							// apply the ratios to this view.
							targetWidth = parentContainer.getMeasuredWidth() * widthRatio - horizontalPadding;
						}

						if (layoutParams.height > 0) {
							targetHeight = layoutParams.height * heightRatio - verticalPadding;
						} else {
							targetHeight = parentContainer.getMeasuredHeight() * heightRatio - verticalPadding;
						}

						// Ensure we don't take more than the maximum width or height.
						if (targetHeight > 0 && maximumHeight > targetHeight)
							maximumHeight = targetHeight;
						if (targetWidth > 0 && maximumWidth > targetWidth)
							maximumWidth = targetWidth;
					}
					break;
				}
				parentContainer = parentContainer.getParent() instanceof View ? (View)parentContainer.getParent() : null;
			}
		}

		Drawable d = getDrawable();
		// Calculate the appropriate width and height taking into account the
		// maximum possible width or height applied by any relevant parent
		// container.
		if (d != null) {
			if (matchWidth && matchHeight) {
				// Width x height matching. Choose the smaller scaling factor.
				double intrinsicWidth = d.getIntrinsicWidth(); 
				double intrinsicHeight = d.getIntrinsicHeight();

				// Both intrinsic sizes must be positive; a drawable without a size reports -1.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) { 
					double widthScalingFactor = Math.abs(maximumWidth / intrinsicWidth); 
					double heightScalingFactor = Math.abs(maximumHeight / intrinsicHeight); 
					// The smaller factor makes the image fit in both directions. Example: a
					// 200x100 drawable in 300x300 gives factors 1.5 and 3. Using 1.5 yields
					// 300x150 plus padding.
					double scalingFactor = Math.min(widthScalingFactor, heightScalingFactor);

					// Adding 0.5 before the cast rounds non-negative values to the nearest pixel.
					int scaledWidth = (int)(intrinsicWidth * scalingFactor + 0.5) + horizontalPadding;
					int scaledHeight = (int)(scalingFactor * intrinsicHeight + 0.5) + verticalPadding;

					// EXACTLY makes the superclass take these sizes whatever mode the parent asked
					// for.
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY)); 
				} else {
					// Drawable has no intrinsic size, do nothing.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				// Width matching. Keep the width and recalculate the height to match the aspect ratio.
				double intrinsicWidth = d.getIntrinsicWidth();

				if (intrinsicWidth > 0) {
					// The height follows the width: a 300 width with a 200x100 drawable gives 150
					// plus vertical padding. The width is that same width, so the ratio holds.
					int scaledHeight = (int)(maximumWidth * d.getIntrinsicHeight() / intrinsicWidth + 0.5) + verticalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(maximumWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
				} else {
					// Drawable has no intrinsic size, do nothing. 
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) { 
				// Height matching. Keep the height and recalculate the width to match the aspect ratio.
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicHeight > 0) {
					// The width follows the height, the mirror of the width case.
					int scaledWidth = (int)(d.getIntrinsicWidth() * maximumHeight / intrinsicHeight + 0.5) + horizontalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(maximumHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// Drawable has no intrinsic size, do nothing.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else
				// Neither width nor height matching.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// There is no drawable!
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
