/*
 * Semi-transparent overlay that draws, from state read off the owning CameraPreview at each draw,
 * the latest supplied image, a focus box, a grid and a level indicator. drawnewimage swaps the
 * image and asks for a redraw. onSizeChanged stores the size that every coordinate below is
 * computed from.
 */
package jp.mellevio.stereoroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

class OverLayView extends View {
	CameraPreview app;
    private BitmapDrawable icon;
    int width;
    int height;

    public OverLayView(CameraPreview context) {
        super(context);
        this.app = context;
        this.setDrawingCacheEnabled(true);
        icon = null;
        this.setFocusable(true);
    }
    /**
     * A null bitmap keeps the previous image but still triggers a redraw.
     */
    public void drawnewimage(Bitmap bjp) {
    	if(bjp!=null) {
    		if(app.bSDK) {
    			if(app.bFace) {
		    		Matrix matrix = new Matrix();
		    		// Scaling by (-1, 1) mirrors left to right, and createBitmap builds a new
		    		// transformed copy.
		    		matrix.setScale(-1, 1);
		    	    Bitmap bmp = Bitmap.createBitmap(bjp, 0, 0, bjp.getWidth(), bjp.getHeight(), matrix, true);
		    	    icon = new BitmapDrawable(bmp);    
    			} else {
		    	    icon = new BitmapDrawable(bjp);    
    			}
    		} else {
	    		if(app.bFace) {
		    		Matrix matrix = new Matrix();
	    			// For 0, a 180-degree rotation followed by a (-1, 1) scale gives a net
	    			// vertical flip. For 180, setScale replaces the rotation, leaving the (1, -1)
	    			// flip. Any other nFace keeps the identity matrix, so the copy is unchanged.
	    			if(app.nFace==0) {
	    	    		matrix.postRotate(app.nFace+180);
	    	    		matrix.postScale(-1, 1);
	    			} else if(app.nFace==180) {
	    	    		matrix.postRotate(app.nFace+180);
	    	    		matrix.setScale(1, -1);	    				
	    			}
		    	    Bitmap bmp = Bitmap.createBitmap(bjp, 0, 0, bjp.getWidth(), bjp.getHeight(), matrix, true);
		    	    icon = new BitmapDrawable(bmp);    
    			} else {
		    	    icon = new BitmapDrawable(bjp);    
    			}

    		}
    	}
    	invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Stays 0 until the first layout, so drawing before then uses a zero-sized area.
        width = w;
        height = h;
    }
    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        if(icon!=null) {
            canvas.drawColor(Color.TRANSPARENT);
            // The image is stretched to the whole view and drawn at alpha 150 of 255.
            icon.setBounds(0, 0, width, height);
            icon.setAlpha(150);
            icon.draw(canvas);
        }
        if(app.bfc&&app.bafmode) {
        	// Maps fcx so that -1000 reaches the left edge and 1000 the right edge, with the box
        	// 50 units to each side. For example, width 1000 and fcx 0 give x0 475 and x1 525.
        	int x0 = width/2+(app.fcx-50)*width/2000;
        	int x1 = width/2+(app.fcx+50)*width/2000;
        	int y0 = height/2+(app.fcy-50)*height/2000;
        	int y1 = height/2+(app.fcy+50)*height/2000;
        	Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        	p.setColor(Color.BLUE);
        	p.setStrokeWidth(5);
        	canvas.drawLine(x0, y0, x1, y0, p);
           	canvas.drawLine(x1, y0, x1, y1, p);
           	canvas.drawLine(x0, y1, x1, y1, p);
           	canvas.drawLine(x0, y0, x0, y1, p);
          
        }
        if(app.getcameragridmode()) {
        	Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        	p.setColor(Color.GREEN);
        	// Draws five horizontal and eight vertical lines inset by 5 pixels, giving 4 rows and
        	// 7 columns. Height 410 puts the rows at 5, 105, 205, 305 and 405.
        	for(int i=0;i<5;i++){
        		canvas.drawLine(5, (height-10)*i/4+5, width-5, (height-10)*i/4+5, p);
        	}
        	for(int i=0;i<8;i++) {
        		canvas.drawLine((width-10)*i/7+5, 5, (width-10)*i/7+5, height-5, p);
        	}
        }
        if(app.getlevelmode()) {
        	Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        	p.setColor(Color.WHITE);
        	p.setStrokeWidth(3);
        	if(app.bSDK) {
        		// The fixed reference line sits at 37/40 of the inset height.
        		canvas.drawLine(5, (height-10)*37/40+5, width-5, (height-10)*37/40+5, p);
        		// fLandrot is turned into radians below, so green means within one degree of
        		// level.
        		if(Math.abs(app.fLandrot)<1) p.setColor(Color.GREEN);
        		else p.setColor(Color.RED);
        		float xr,yr;
        		// Rotations 0 and 180 use the landscape angle over half the width; others use the
        		// portrait angle over half the height. An angle of 0 gives yr 0 and xr equal to
        		// half the inset width.
        		if(app.nRot==0||app.nRot==180) {
        			xr = (float)((width-10)/2*Math.cos(app.fLandrot*Math.PI/180));
        			yr = (float)((width-10)/2*Math.sin(app.fLandrot*Math.PI/180));
        		} else {
        			xr = (float)(((height-10)/2)*Math.cos(app.fPortrot*Math.PI/180));
        			yr = (float)(((height-10)/2)*Math.sin(app.fPortrot*Math.PI/180));
        		}
        		canvas.drawLine((width-xr*2)/2, 5-yr+(height-10)*37/40, width-(width-xr*2)/2, 5+yr+(height-10)*37/40, p);
        	} else {
	        	// The axis with the smaller absolute tilt decides between a horizontal and a
	        	// vertical indicator. Rotation 180 moves the horizontal line up to 3/40 of the
	        	// height.
	        	if(Math.abs(app.fLandrot)<Math.abs(app.fPortrot)) {
	        		if(app.nRot==180) {
	        			canvas.drawLine(5, (height-10)*3/40+5, width-5, (height-10)*3/40+5, p);
	        		} else {
		        		canvas.drawLine(5, (height-10)*37/40+5, width-5, (height-10)*37/40+5, p);
	        		}
	        		
	        		if(Math.abs(app.fLandrot)<1) p.setColor(Color.GREEN);
	        		else p.setColor(Color.RED);
	        		float xr = (float)((width-10)/2*Math.cos(app.fLandrot*Math.PI/180));
	        		float yr = (float)((width-10)/2*Math.sin(app.fLandrot*Math.PI/180));
	        		if(app.nRot==180) {
	        			canvas.drawLine((width-xr*2)/2, 5-yr+(height-10)*3/40, width-(width-xr*2)/2, 5+yr+(height-10)*3/40, p);
	        		} else {
		        		canvas.drawLine((width-xr*2)/2, 5-yr+(height-10)*37/40, width-(width-xr*2)/2, 5+yr+(height-10)*37/40, p);
	        		}
	        	} else {
	        		int rx;
	        		// The vertical reference sits at 3/70 of the inset width for rotation 270 and
	        		// at 67/70 otherwise.
	        		if(app.nRot==270) {
		        		rx = 3;
	        		} else {
		        		rx = 67;
	        		}
	        		canvas.drawLine(5+(width-10)*rx/70, 5, 5+(width-10)*rx/70, height-5, p);
	        		if(Math.abs(app.fPortrot)<1) p.setColor(Color.GREEN);
	        		else p.setColor(Color.RED);
	        		// Sine and cosine swap roles here because the indicator is vertical.
	        		float yr = (float)((height-10)/2*Math.cos(app.fPortrot*Math.PI/180));
	        		float xr = (float)((height-10)/2*Math.sin(app.fPortrot*Math.PI/180));
	        		canvas.drawLine(5+xr+(width-10)*rx/70, (height-yr*2)/2, 5-xr+(width-10)*rx/70, height-(height-yr*2)/2, p);
	        	}
        	}
    		// A negative nAngle leaves the existing text unchanged.
    		if(app.nAngle>=0) {
    			app.anglemesview.setText(String.valueOf(app.nAngle));
    		}
    			
        }
	}
}
