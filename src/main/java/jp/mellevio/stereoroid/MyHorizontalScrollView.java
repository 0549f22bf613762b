/*
 * Horizontal scroll view that draws grey bars along its top and bottom edges across the visible
 * area. It also draws left or right arrow images when more than 40 pixels of content are scrolled
 * off that side.
 */
package jp.mellevio.stereoroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {
	protected final int borderWidth = 4;
	
	public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public  MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }	
	
    @Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
		int scrollPosX = this.computeHorizontalScrollOffset();
		int scrollWidth = this.computeHorizontalScrollRange();
		int viewWidth = this.getWidth();
		int viewHeight = this.getHeight();		
		// destX is the right edge of the visible window in content coordinates, and destDifX is
		// how much content lies past it. The canvas is already translated by the scroll, so
		// drawing at scrollPosX lands at the view's left edge.
		int destX = scrollPosX+viewWidth;
		int destDifX = scrollWidth - destX;
		Paint p = new Paint();
		p.setColor(Color.argb(255, 192, 192, 192));
		p.setStrokeWidth(borderWidth);
		// The lines are centred borderWidth/2 from the edge so the 4-pixel stroke stays inside the
		// view.
		canvas.drawLine(scrollPosX, borderWidth/2, destX, borderWidth/2, p);
		canvas.drawLine(scrollPosX, viewHeight-borderWidth/2, destX, viewHeight-borderWidth/2, p);
		
		if(40<scrollPosX) {
			// The arrow bitmap is decoded again on every draw.
			Bitmap arrow = BitmapFactory.decodeResource(getResources(), R.drawable.left_arrow);
			canvas.drawBitmap(arrow, scrollPosX, 0, null);
		}
		if(40<destDifX) {
			Bitmap arrow = BitmapFactory.decodeResource(getResources(), R.drawable.right_arrow);
			canvas.drawBitmap(arrow, destX-arrow.getWidth(), 0, null);
		}
    }	
	
}
