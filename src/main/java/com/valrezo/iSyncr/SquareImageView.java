/*
 * After the normal measure, forces the view square at the smaller of its measured width and
 * height. When fixedHeight is not -1, it uses the measured width with that fixed height instead.
 */
package com.valrezo.iSyncr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
	private int squareSide = 0;
	private int fixedHeight = -1;
	
	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (fixedHeight == -1) {
			int size = getMeasuredWidth();
			int height = getMeasuredHeight();
			// The size is reset unless both measured sides already equal the stored side; for
			// example, 300 by 200 becomes 200 by 200.
			if (squareSide != height || squareSide != size) {
				size = Math.min(size, height);
				squareSide = size;
				setMeasuredDimension(size,size);
			}
		} else {
			int size = getMeasuredWidth();
			int height = getMeasuredHeight();
			if (fixedHeight != height || squareSide != size) {
				size = getMeasuredWidth();
				squareSide = size;
				setMeasuredDimension(size,fixedHeight);
			}
		}
	}
}
