/*
 * Makes an image view square by measuring normally and then using the larger measured side for
 * both width and height.
 */
package dalnomex.voxnet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/***
 * A ImageView than always tries to stay square
 */
public class SquareImageView extends ImageView
{
	public SquareImageView(Context context)
	{
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Set a square layout.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width  = getMeasuredWidth();
		int height = getMeasuredHeight();
		int diameter;
		// For example, a measure of 120 by 80 becomes 120 by 120, and equal sides keep their size.
		if (width > height)
			diameter = width;
		else
			diameter = height;
		setMeasuredDimension(diameter, diameter);
	}
}
