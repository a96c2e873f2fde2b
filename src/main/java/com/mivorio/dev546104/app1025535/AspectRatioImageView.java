package com.mivorio.dev546104.app1025535;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to its drawable's aspect ratio, optionally limited by the size of an ancestor View.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean widthBasedHeight;
	private final boolean heightBasedWidth;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * Inflates the ImageView from layout attributes without a default style.
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Inflates the ImageView from layout attributes and reads the aspect ratio settings.
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.StyleableAttrs.AspectRatioImageView, defStyle, 0);
		// aspectMode is a bit mask. Bit 1 makes the height follow the width, and bit 2 makes the
		// width follow the height. A value of 3 sets both, which fits the drawable inside the
		// usable box.
		widthBasedHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		heightBasedWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasurementSpec, final int heightMeasurementSpec)
	{
		int widthSpecMode = MeasureSpec.getMode(widthMeasurementSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasurementSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasurementSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasurementSpec);

		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		double usableWidth = MeasureSpec.getSize(widthMeasurementSpec) - hPadding;
		double usableHeight = MeasureSpec.getSize(heightMeasurementSpec) - vPadding;
		
		// The ancestor limit applies only when a target id is set and at least one ratio differs
		// from 1.
		if(targetViewId != -1 && (widthRatio != 1f || heightRatio != 1f))
		{
			ViewParent viewParent = this.getParent();
			// The search ends at the root, whose parent is not a View.
			while(viewParent instanceof View)
			{
				View v = (View)viewParent;
				if(v.getId() == targetViewId)
				{
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if(params != null)
					{
						double targetWidth = 0;
						double targetHeight = 0;
						// A fixed layout size (> 0) is used first. MATCH_PARENT and WRAP_CONTENT
						// are negative, so they fall back to the ancestor's measured size.
						// Example: width 400, widthRatio 0.5, hPadding 20 gives targetWidth 180.
						if(params.width > 0)
							targetWidth = params.width * widthRatio - hPadding;
						else
							targetWidth = v.getMeasuredWidth() * widthRatio - hPadding;
						if(params.height > 0)
							targetHeight = params.height * heightRatio - vPadding;
						else
							targetHeight = v.getMeasuredHeight() * heightRatio - vPadding;
						// The target can only shrink the usable size. A target of zero or less
						// leaves the spec size as it is.
						if(targetWidth > 0 && usableWidth > targetWidth)
							usableWidth = targetWidth;
						if(targetHeight > 0 && usableHeight > targetHeight)
							usableHeight = targetHeight;
					}
					// The search stops at the first ancestor with the id, even when that ancestor
					// has no layout params.
					break;
				}
				else
					viewParent = v.getParent();
			}
		}
		
		Drawable d = getDrawable();
		if(d != null)
		{
			if(widthBasedHeight && heightBasedWidth)
			{
				int intrinsicWidth = d.getIntrinsicWidth();
				int intrinsicHeight = d.getIntrinsicHeight();

				if(intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					// The smaller scale keeps both sides inside the box. Example: a 200x100
					// drawable in a 300x300 usable area gives scale 1.5, so the view is 300x150
					// plus padding. Math.abs keeps the scale non-negative when padding exceeds the
					// spec size. An unspecified side, as in a scrolling container, sets no limit.
					double widthScale = Math.abs(usableWidth/intrinsicWidth);
					double heightScale = Math.abs(usableHeight/intrinsicHeight);
					double scaleFactor = widthSpecMode == MeasureSpec.UNSPECIFIED ? heightScale
							: heightSpecMode == MeasureSpec.UNSPECIFIED ? widthScale : Math.min(widthScale, heightScale);
					int measuredWidth = (int)(intrinsicWidth*scaleFactor + .5) + hPadding;
					int measuredHeight = (int)(intrinsicHeight*scaleFactor + .5) + vPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasurementSpec, heightMeasurementSpec);
			}
			else if(widthBasedHeight)
			{
				int intrinsicWidth = d.getIntrinsicWidth();
				if(intrinsicWidth > 0)
				{
					// Adding .5 rounds to the nearest pixel. Example: usable width 300 and a
					// 200x100 drawable give a height of 150 plus vertical padding. The width spec
					// is passed through unchanged, even if usableWidth was narrowed by the
					// ancestor.
					int measuredHeight = (int)(usableWidth * d.getIntrinsicHeight() / intrinsicWidth + .5) + vPadding;				
					super.onMeasure(widthMeasurementSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasurementSpec, heightMeasurementSpec);
			}
			else if(heightBasedWidth)
			{
				int intrinsicHeight = d.getIntrinsicHeight();
				if(intrinsicHeight > 0)
				{
					int measuredWidth = (int)(usableHeight * d.getIntrinsicWidth() / intrinsicHeight + .5) + hPadding;				
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasurementSpec);
				}
				else
					super.onMeasure(widthMeasurementSpec, heightMeasurementSpec);
			}
			else
				super.onMeasure(widthMeasurementSpec, heightMeasurementSpec);
		}
		else
			super.onMeasure(widthMeasurementSpec, heightMeasurementSpec);
	}
}
