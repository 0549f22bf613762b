/*
 * Shows a dialog that picks a color by sampling a pixel of a supplied bitmap or by pressing one of
 * four fixed buttons for black, dark gray, light gray and white. The bitmap is drawn scaled into a
 * 450x450 box at the top left, and the buttons stand in a column on the right. The last button,
 * PICK, is filled with the sampled color. Touching or dragging inside the image only changes that
 * sample. A color is delivered only when a touch goes down on a button and lifts on a button, and
 * then the dialog is dismissed. The bitmap sits in a static field, so all instances share it.
 */
package jp.mellevio.stereoroid;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener mListener;
    private int mInitialColor;
    /**
     * Static so that the nested static view can read it; each new dialog replaces the image for
     * every instance.
     */
    private static Bitmap mImage3Dl;
    
    private static class ColorPickerView extends View {
        private Paint   mOKPaint;
        private Paint   mWTPaint;
        private Paint   mBKPaint;
        private Paint   mDGPaint;
        private Paint   mLGPaint;
        private OnColorChangedListener mListener;
        private final static float PI=(float)3.1415926535;
        /**
         * Bitmap pixels per drawn unit, recomputed on each draw; before the first draw with an
         * image they stay 1.
         */
        private float ratiox = 1;
        private float ratioy = 1;
        /**
         * The image area at the top left.
         */
        private static final int IMAGE_WIDTH = 450;
        private static final int IMAGE_HEIGHT = 450;
        /**
         * Button column spans x 480 to 680; each button is 70 high, and they start every 100 units
         * down (0, 100, 200, 300, 400).
         */
        private static final float BT_X0 = 480;
        private static final float BT_X1 = 480 + 200;
        private static final float BT_Y0 = 0;
        private static final float BT_Y1 = 70 ;
        private static final float BT_Y2 = 100;
        private static final float BT_Y3 = BT_Y2+70;
        private static final float BT_Y4 = 200;
        private static final float BT_Y5 = BT_Y4+70;
        private static final float BT_Y6 = 300;
        private static final float BT_Y7 = BT_Y6+70;
        private static final float BT_Y8 = 400;
        private static final float BT_Y9 = BT_Y8+70;
        
        private int       selectColor;
        /**
         * Set when a gesture starts on a button; an ACTION_UP without it delivers nothing.
         */
        private boolean   mTrackingOK;

        ColorPickerView(Context c, OnColorChangedListener l, int color) {
            
            super(c);
            mListener = l;
            selectColor  = color;
            mOKPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mOKPaint.setStyle(Paint.Style.FILL);
            mOKPaint.setColor(selectColor);
            mOKPaint.setStrokeWidth(5);
            mWTPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mWTPaint.setStyle(Paint.Style.FILL);
            mWTPaint.setColor(Color.WHITE);
            mWTPaint.setStrokeWidth(5);
            mBKPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBKPaint.setStyle(Paint.Style.FILL);
            mBKPaint.setColor(Color.BLACK);
            mBKPaint.setStrokeWidth(5);
            mDGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mDGPaint.setStyle(Paint.Style.FILL);
            mDGPaint.setColor(Color.DKGRAY);
            mDGPaint.setStrokeWidth(5);
            mLGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mLGPaint.setStyle(Paint.Style.FILL);
            mLGPaint.setColor(Color.LTGRAY);
            mLGPaint.setStrokeWidth(5);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if( mImage3Dl != null ){
            	final int sx =  mImage3Dl.getWidth();
            	final int sy =  mImage3Dl.getHeight();
            	// Example: a 900x600 bitmap gives ratiox 2 and ratioy about 1.33, used later to
            	// map touches back to bitmap pixels.
            	ratiox = sx / (float)IMAGE_WIDTH;
            	ratioy = sy / (float)IMAGE_HEIGHT;
            	Rect srcRect = new Rect( 0, 0, sx, sy );
            	Rect destRect =new Rect( 0, 0, IMAGE_WIDTH, IMAGE_HEIGHT );
            	canvas.drawBitmap( mImage3Dl, srcRect, destRect, null );
            }
            
            // Drawn from top to bottom: black, dark gray, light gray, white, then the sample
            // swatch.
            canvas.drawRoundRect(new RectF(BT_X0, BT_Y0, BT_X1, BT_Y1), 5, 5, mBKPaint );   
            canvas.drawRoundRect(new RectF(BT_X0, BT_Y2, BT_X1, BT_Y3), 5, 5, mDGPaint );          
            canvas.drawRoundRect(new RectF(BT_X0, BT_Y4, BT_X1, BT_Y5), 5, 5, mLGPaint );
            canvas.drawRoundRect(new RectF(BT_X0, BT_Y6, BT_X1, BT_Y7), 5, 5, mWTPaint ); 
            canvas.drawRoundRect(new RectF(BT_X0, BT_Y8, BT_X1, BT_Y9), 5, 5, mOKPaint ); 

             Paint textP = new Paint();
             textP.setColor(Color.LTGRAY);
             textP.setTextSize(40);
             textP.setAntiAlias(true);
             // The label's baseline is y 450, inside the swatch that spans 400 to 470.
             canvas.drawText("PICK",530,IMAGE_HEIGHT,textP);
             textP.setColor(Color.WHITE);
             canvas.drawText("BLACK",520,50,textP); 
             textP.setColor(Color.BLACK);
             canvas.drawText("WHITE",510,350,textP);
             textP.setColor(Color.WHITE);
             canvas.drawText("D.GRAY",510,150,textP);
             textP.setColor(Color.BLACK);
             canvas.drawText("L.GRAY",510,250,textP);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The view always asks for 675x540, whatever the parent offers.
            setMeasuredDimension(675, 540);
        }
        
        private float getHue(int color) {
        	float[] hsv = new float[3];
        	Color.colorToHSV(color, hsv);
        	return hsv[0];
        }
        
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            boolean inPick = false;
            boolean inBlack = false;
            boolean inWhite = false;
            boolean inDGRAY = false;
            boolean inLGRAY = false;
            boolean inImage = false;
            
            // The regions do not overlap, and they are tested in order, so at most one flag is
            // set. The image counts only when a bitmap is present.
            if( x>=0 && x<IMAGE_WIDTH &&
            	y>=0 && y<IMAGE_HEIGHT && mImage3Dl!=null )  
            {
            	inImage = true;
            }
            else if( x>=BT_X0 && x<BT_X1 &&
                  y>=BT_Y0 && y<BT_Y1 )  
            { 
            	inBlack = true;              	          
            }
            else if( x>=BT_X0 && x<BT_X1 &&
                	y>=BT_Y2 && y<BT_Y3 )  
            { 
            	inDGRAY = true;              	           
            }
            else if( x>=BT_X0 && x<BT_X1 &&
                  y>=BT_Y4 && y<BT_Y5 )  
            {
            	inLGRAY = true;
            }                    
            else if( x>=BT_X0 && x<BT_X1  &&
            	     y>=BT_Y6 && y<BT_Y7 )     
            { 
            	inWhite = true;          
            }
            else if( x>=BT_X0 && x<BT_X1 &&
            	     y>=BT_Y8 && y<BT_Y9 ) 
            { 
            	inPick = true;              	               
            }

            // ACTION_UP and any other action return early, so only ACTION_DOWN and ACTION_MOVE
            // reach the sampling below, which lets a drag across the image keep updating the
            // sample.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTrackingOK = inPick || inBlack || inWhite || inDGRAY || inLGRAY;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                if (mTrackingOK) {
                	if(inPick){
                		// Sends the swatch color: the initial color, or the last pixel sampled.
                		mListener.colorChanged( mOKPaint.getColor() );
                	}
                	else if(inBlack){
                		mListener.colorChanged( Color.BLACK );
                	}
                	else if(inWhite){
                		mListener.colorChanged( Color.WHITE );
                	}
                	else if(inDGRAY){
                		mListener.colorChanged( Color.DKGRAY );
                	}
                	else if(inLGRAY){
                		mListener.colorChanged( Color.LTGRAY );
                	}
                    mTrackingOK = false;
                    invalidate();
                }
                invalidate();
                return true;
            default:
                return true;
            }
           	if(inImage){
           		// Touch coordinates are scaled back to bitmap pixels; with a 900x900 bitmap, a
           		// touch at (100, 50) reads pixel (200, 100).
           		selectColor = mImage3Dl.getPixel((int)(event.getX()*ratiox), (int)(event.getY()*ratioy));
           		mOKPaint.setColor( selectColor );
           	}
            
            return true;
        }
    }

    public ColorPickerDialog(Context context,
                             OnColorChangedListener listener,
                             int initialColor, Bitmap image) {
        super(context);
        mListener = listener;
        mInitialColor = initialColor;
        mImage3Dl     = image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wraps the caller's listener so that any delivered color also closes the dialog.
        OnColorChangedListener l = new OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                mListener.colorChanged(color);
                dismiss();
            }
        };
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                  ViewGroup.LayoutParams.FILL_PARENT);
        setContentView(new ColorPickerView(getContext(), l, mInitialColor),
                       params);
        setTitle("- Pick Color -");
    }
}
