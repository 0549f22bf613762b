/*
 * Draws a left and right stereo bitmap onto an Android SurfaceView in a layout chosen by a mode
 * string: side by side, top and bottom ("ab"), a single pre-combined bitmap, a heading-driven
 * panorama, or an angle-blended animation. Public setters store their arguments in mostly static
 * fields and call reDraw, which locks the holder's canvas, runs stereoDraw and posts the frame.
 * stereoDraw picks one branch per call: the alignment overlay when nAdjustmode is 1, else by
 * whether a right bitmap exists and by stMode. After drawing, it writes the scale and clamped
 * scroll back into static fields of the hosting StereoRoid activity. A daemon Timer swings fanggif
 * back and forth and redraws from its own thread while wiggle mode runs.
 */
package jp.mellevio.stereoroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileWriter;
import java.util.Timer;
import java.util.TimerTask;

public class SurfaceView3D extends SurfaceView implements SurfaceHolder.Callback{
	/**
	 * Surface size in pixels, set by surfaceChanged; both draw routines return without drawing
	 * while either is below 10.
	 */
	public static int mWidth;
	public static int mHeight;
	public static int mPosX;
	public static int mPosY;
	public static int mVectorX = 10;
	public static int mVectorY = 10;

	private SurfaceHolder mHolder;
	private Context mContext;

	public boolean bLG = false;
	public boolean bSharp = false;
	
	public boolean bGadmei = false;
	public boolean bGadmeiset = false;
	public boolean bFreevi = false;
	public boolean bOri = false;
	
	private Object mReal3D;
	private int S3D_Type;
	/**
	 * drawRunnable only calls reDraw; surfaceDestroyed removes any pending posts of it from this
	 * handler.
	 */
	private final Handler mHandler = new Handler();
	private final Runnable drawRunnable = new Runnable() {
		@Override
		public void run() {
			reDraw();
		}
	};
	
	/**
	 * Cached pre-scaled copies of the images, reused while nscrole is 1 and recycled by branches
	 * that scale on the canvas instead.
	 */
	private static Bitmap scaledBitmap	;
	private static Bitmap scaledBitmapr	;
	
    /**
     * Cleared while the timer task is inside reDraw and set again afterwards, so a tick only
     * redraws when no earlier tick is still drawing.
     */
    private static boolean bReDraw = true;
    private static boolean bHtcmode; 
	/**
	 * 0 for normal viewing, 1 for the alignment overlay set by adjustImageBitmap; drawImageBitmap
	 * resets it to 0.
	 */
	private static int nAdjustmode;
	/**
	 * fang and fvang are the raw heading and tilt from scrolechange2; fanggif is an accumulated
	 * angle kept within 0..fangmax, and fangprv is the previous heading, with 0 meaning no
	 * baseline yet.
	 */
	private static float fang; 
	private static float fvang;
	private static float fangmax 	= 30.0f; 
	private static float fangprv;
	private static float fanggif;
	private static float fratioadj = 1.0f;
    private static boolean banggif = true;
    /**
     * 1 tells the next stereoDraw it may reuse the cached scaled bitmaps because only the scroll
     * or angle changed; stereoDraw resets it to 0 at the end.
     */
    private static int nscrole; 
    private static int nscrolx; 
    private static int nscroly; 
    /**
     * Zoom in percent; 100 fits the image to its target area.
     */
    private static int nzoom = 100; 
    
    private static long lTimeNow , lTimePrev  ;

	private static boolean bHTC;

	private static Bitmap mImage3Dl;
	private static Bitmap mImage3Dr;
	private static String stMode; 

	private static int nWGX; 	// wiggle offset
	private static int nWGI; 	// wiggle interval
	private static int nWGMode; // 1 while the wiggle timer runs
    private static Timer timer;

    /**
     * Alignment offsets in image pixels (already negated when nSwap is nonzero), overlay rotation
     * passed to Matrix.postRotate in degrees, and extra scale added to 1.
     */
    private static int nDltx; 
    private static int nDlty; 
    private static int nSwap; 
    private static float fRot; 
    private static float fSize; 
    /**
     * Number of frames packed side by side in the left bitmap; 2 or less means the left and right
     * bitmaps are the two frames.
     */
    private static int nFrame = 2; 

    /**
     * Trim rectangle as fractions of the displayed image rect, and nTrim as the selected handle (n
     * - 1 from trimImageBitmap).
     */
    private static float fTLeft; 
    private static float fTTop; 
    private static float fTRight; 
    private static float fTBottom;
    private static int   nTrim;  

    /**
     * Displayed image rect in canvas pixels, written by GetImageRect and by the overlay branch of
     * stereoDraw; the trim frame is mapped through it.
     */
    private static int nTLeft; 
    private static int nTTop; 
    private static int nTWidth; 
    private static int nTHeight; 
	
    /**
     * mContext must be a StereoRoid, since it is cast to that type here and in several draw paths.
     */
    public SurfaceView3D(Context context) {
	    super(context);
		mContext = context;
		scaledBitmap	= null;
		scaledBitmapr	= null;
		mHolder = getHolder();
		bGadmei = false;
		bFreevi = false;
		bOri = false;
		bGadmeiset = false;
		bLG = false;
		bSharp = false;
	    bHTC = false;
		// Each probe only checks that the path exists; the flags it sets choose which device node
		// setbGadmei writes to.
		File dir = new File("/sys/class/enable3d/"); //Gadmei
	    if(dir.exists()){
	    	bGadmei = true;
	    	bFreevi = false;
	    	bGadmeiset = true;
	    }

		File dir2 = new File("/dev/mi3d_tn_ctrl"); //Freevi
	    if(dir2.exists()){
	    	bGadmei = true;
	    	bFreevi = true;
	    }
	    bGadmei = true;
	    
	    ((StereoRoid) mContext).sethtcflag(bHTC,bLG,bSharp,true);
	    setHTC();
	    setLG();		
    	// The callback is registered last, so surface callbacks see the flags and preferences
    	// already set.
    	mHolder.addCallback(this);
    }
    /**
     * Locks and posts the canvas at once so the new surface shows a frame before any image
     * arrives; exceptions are only printed.
     */
    public void surfaceCreated(SurfaceHolder holder) {
    	Canvas canvas =  mHolder.lockCanvas();
    	try {
    		mHolder.unlockCanvasAndPost(canvas);
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    }
    /**
     * Returns the inverse of the "gadmeiview" preference, so it is true when the preference is
     * absent; the single-bitmap path uses it to choose an even or odd left edge.
     */
    public Boolean getGadmeiview(){
    	final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
    	Boolean bg = pref.getBoolean("gadmeiview", false); 
    	return !bg;
    } 
    /**
     * When true, drawImageBitmap requests landscape for every mode, not only "pano".
     */
    public Boolean getorientation(){
    	final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
    	return pref.getBoolean("orientation", false); 
    } 
    
    /**
     * commit() writes synchronously, so the value is stored before the constructor goes on.
     */
    public void setHTC(){
    	final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
    	final SharedPreferences.Editor editor = pref.edit();
    	editor.putBoolean("bHTC", bHTC);
    	editor.commit();
    }
    	
    public void setLG(){
    	final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
    	final SharedPreferences.Editor editor = pref.edit();
    	editor.putBoolean("bLG", bLG);
    	editor.commit();
    }

	/**
	 * Writes a single character to one device node: in the bFreevi case the value depends on b and
	 * on portrait or landscape, and bOri records whether portrait was used; otherwise the enable
	 * node receives one of two values chosen by b. With neither flag set it does nothing, and any
	 * I/O error is logged and swallowed.
	 */
	public void setbGadmei(boolean b){
		try {
			if(bFreevi){
				FileWriter fw = new FileWriter("/dev/mi3d_tn_ctrl");
				int orientation = getResources().getConfiguration().orientation;
				if (orientation==Configuration.ORIENTATION_PORTRAIT){
					fw.write(b?0x40:0x10);
					bOri = true;
				}
				else {
					fw.write(b?0x20:0x10);
					bOri = false;
				}
				fw.close();
			}		
			else if(bGadmeiset){
				FileWriter fw = new FileWriter("/sys/class/enable3d/enable-3d");				
				fw.write(b?0x31:0x30);
				fw.close();
			}				
		} catch (Exception e) {
			Log.d("debug", "setbGadmei_error");	
			e.printStackTrace();
		}					
	}

	/**
	 * Records the new size before drawing, because every layout divides by mWidth and mHeight; the
	 * device mode is rewritten from bHtcmode before the redraw.
	 */
	public void surfaceChanged(SurfaceHolder holder,int format, int width, int height) {
		mWidth = width;
		mHeight = height;
		try {
			Canvas canvas =  mHolder.lockCanvas();
			if(bGadmei){
				setbGadmei(bHtcmode);
			}
			stereoDraw(canvas);
			mHolder.unlockCanvasAndPost(canvas);
		}catch (Exception e){
    		e.printStackTrace();
    	}		
   	}
	public int getCanvasheight(){
		return mHeight; 
	} 	
	public int getCanvaswidth(){
		return mWidth; 
	} 	
	/**
	 * Only valid once drawImageBitmap or adjustImageBitmap has set mImage3Dl.
	 */
	public int getImagewidth(){
		return mImage3Dl.getWidth();  
	} 	
	public int getImageheight(){
		return mImage3Dl.getHeight();  
	} 	
	/**
	 * Alpha runs 0..255; the draw code passes 128 to lay the second image over the first at half
	 * strength.
	 */
	public Paint getPaint(int nAlpha) {
        Paint paint = new Paint();
        paint.setAlpha(nAlpha);
        return paint;
    }

    public void zoomchange(int z) {
    	nzoom = z; 
    	reDraw();
    }
    /**
     * nscrole = 1 lets stereoDraw reuse the cached scaled bitmaps; stereoDraw clamps x and y to
     * the area the zoomed image actually covers.
     */
    public void scrolechange(int x ,int y ){
    	nscrolx = x; 
    	nscroly = y; 
    	nscrole = 1; 
    	reDraw();
    }
    /**
     * Ignored in the bHtcmode device mode or before both images exist. Each call adds the heading
     * change to fanggif and clamps the sum to 0..fangmax.
     */
    public void scrolechange2(float f ,float fv ,int mode ,int swap){
    	if(bGadmei && bHtcmode){
    		return;
    	}
    	if(mImage3Dl == null || mImage3Dr == null){
    		return;
    	}
    	// A previous reading of exactly 0 counts as no baseline, so that call only records f and
    	// adds nothing.
    	if(fangprv == 0.0f) {
    		fangprv = f;
    	}
    	else {
    		// handle the 0/360 degree wrap of the sensor angle
    		if(fangprv < 100.0f && f > 260.0f) {
    			fanggif = fanggif + f - 360.0f - fangprv;
    		}
    		else if (fangprv > 260.0f && f < 100.0f) {
    			fanggif = fanggif + f - fangprv + 360.0f;
    		}
    		else {
    			fanggif = fanggif + f - fangprv; 
    		}
    		fangprv = f;
    		if(fanggif < 0.0f)   fanggif = 0.0f; 
    		if(fanggif > fangmax) fanggif = fangmax; 
    	}
    	nFrame = mode; 
    	nSwap = swap; 
    	fang = f; 
    	fvang = fv; 
    	nscrole = 1; 
    	reDraw();
    }
    
    /**
     * Stops any running timer first; d == 0 restarts the animation with the new offset and
     * interval, any other d draws one static overlay frame.
     */
    public void wigglechange(int x ,int y,int d ){
    	wiggleoff();
    	nWGI = y; 
    	nWGX = x; 
    	if(d==0)    wiggleon();
       	else    DrawWiggleAdj();
    }
    /**
     * Unlike wigglechange it leaves a running timer alone, so a running animation picks up the new
     * nWGX and nWGI on its next tick.
     */
    public void animchange(int x ,int y ){
    	nWGI = y; 
    	nWGX = x; 
   		DrawWiggleAdj();
    }

    /**
     * Main entry for new images: stops wiggle, stores the mode and bitmaps, and draws once, or
     * starts the timer for "wiggle" (wiggleon would return early if the timer were still marked
     * running, hence wiggleoff first).
     */
    public void drawImageBitmap(Bitmap BitmapL, Bitmap BitmapR,  String strMode ,int x ,int y ,int z){
    	wiggleoff();
    	nFrame = z; 
    	nWGI = y; 
    	nWGX = x; 
		stMode = strMode; 
		mImage3Dl = BitmapL; 
		mImage3Dr = BitmapR; 		
		// Only "sbs50" turns on bHtcmode, which then limits zoom to 200 and switches the
		// single-bitmap path to line-aligned drawing.
		if(bGadmei){
			if(strMode.equalsIgnoreCase("sbs50")){
				bHtcmode = true; 			
			}
			else{
				bHtcmode = false; 		
			}
			setbGadmei(bHtcmode);
		}
		boolean bLandscape = strMode.equalsIgnoreCase("pano"); 
		if(getorientation()){
			bLandscape = true;  
		}
		
		if(bLandscape) ((StereoRoid) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else  ((StereoRoid) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// Any new image leaves the alignment overlay, so moveImageBitmap and trimImageBitmap stop
		// redrawing until adjustImageBitmap is called again.
		nAdjustmode =0;
		if(strMode.equalsIgnoreCase("wiggle")){
	    	wiggleon();
		}
		else{
			reDraw();
		}
    }
    
    /**
     * Enters the alignment overlay: the base image is drawn fitted and the other rotated by f,
     * enlarged by 1 + s, shifted by (x, y) and drawn at half alpha.
     */
    public void adjustImageBitmap(Bitmap BitmapL, Bitmap BitmapR,  int x ,int y ,int z ,float f ,float s){
    	wiggleoff();
    	nSwap = 	z; 
    	fRot = 		f; 
    	fSize = 	s; 
		mImage3Dl = BitmapL; 
		mImage3Dr = BitmapR; 		
    	// Swapping negates the offsets so the overlay moves the same way on screen whichever image
    	// is the base.
    	if(nSwap==0){
    		nDltx = x; 
    		nDlty = y; 
    	}
    	else {
    		nDltx = -x; 
    		nDlty = -y; 
    	}

    	// The device 3D mode is switched off while aligning, since the overlay shows both images
    	// blended in one picture.
    	if(bGadmei)setbGadmei(false);
		nAdjustmode = 1;
		reDraw();
    }
    /**
     * True when not in the alignment overlay.
     */
    public boolean CheckAdjustMode(){
    	if(nAdjustmode==0) return true;
    	else  return false;
    } 
    
    /**
     * Returns true, meaning nothing was done, outside the overlay or while the wiggle timer runs;
     * otherwise applies the offset as adjustImageBitmap does, redraws and returns false.
     */
    public boolean moveImageBitmap(int x ,int y ,int s){

    	if(nAdjustmode==0)return true ;  
    	if(nWGMode==1)return true ;  
    	
    	nSwap =	s; 
    	
    	if(nSwap==0){
    		nDltx = x; 
    		nDlty = y; 
    	}
    	else {
    		nDltx = -x; 
    		nDlty = -y; 
    	}
    	reDraw();
		return false;
    }
    /**
     * The trim values are stored even when it returns true, so the next overlay draw uses them. n
     * == 0 leaves nTrim at -1 (no handle highlighted) and skips the redraw; in the overlay, n - 1
     * picks the highlight: 1 top, 2 left, 3 right, 4 bottom, 5 whole frame, 6 to 9 two edges.
     */
    public boolean trimImageBitmap(float l ,float t, float r, float b ,int n ){

    	fTLeft = l; 
    	fTTop = t; 
    	fTRight = r; 
    	fTBottom = b; 
    	nTrim = n - 1; 
    	if(n == 0 ) return true ;
    	if(nAdjustmode==0) {
    		return true ; 
    	}
    	
    	reDraw();
		return false;
    }
    
    /**
     * Returns {left, top, width, height} of where the left image sits, and caches it for the trim
     * frame.
     */
    public int[] GetImageRect() {
    	int[] buff = new int[4] ;
    	int l,t,h,w;
    	int iw = mImage3Dl.getWidth();
    	int ih = mImage3Dl.getHeight();
        if(nAdjustmode==1) {
	       	// Cross-multiplying compares aspect ratios without floats; e.g. image 2000x1000 on a
	       	// 1000x800 surface gives 1,600,000 > 1,000,000, so w = 1000, h = 500, l = 0, t = 150.
	       	if(iw*mHeight > ih*mWidth) {
	       		w = mWidth;
	       		h = ih * mWidth / iw;
	       	}
	       	else {
	       		h = mHeight;
	       		w = iw * mHeight / ih;
	       	}
	       	l = (mWidth - w) / 2;
	       	t = (mHeight- h) / 2;				    	
        	buff[0] = l; nTLeft = l;  
        	buff[1] = t; nTTop = t; 
        	buff[2] = w; nTWidth = w; 
        	buff[3] = h; nTHeight = h; 
    	} 	
    	else {
	       	// Outside the overlay the rect is the unscaled image centred, so l or t goes negative
	       	// when the image is larger than the surface.
	       	l = (mWidth - iw) / 2;
	       	t = (mHeight- ih) / 2;				    	
        	buff[0] = l; nTLeft = l;  
        	buff[1] = t; nTTop = t; 
        	buff[2] = iw; nTWidth = iw; 
        	buff[3] = ih; nTHeight = ih; 
    	} 
        return buff  ;
    }

    /**
     * Stops the timer and queued redraws so nothing locks a canvas on a destroyed surface.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    	wiggleoff();
    	mHandler.removeCallbacks(drawRunnable);
    }

    /**
     * Draws one static wiggle frame: the two frames share a destination, with the second at half
     * alpha. A negative nWGX shifts the first frame's source right by |nWGX|, a positive one
     * shifts the second frame's source.
     */
    private void stereoWiggleAdj(Canvas canvas) {
        int ngap  = 0; 
        if(nWGX > 0)ngap = 0;
        else 	ngap = Math.abs(nWGX); 
        int ngapR = 0; 
        if(nWGX > 0)ngapR = nWGX; 
        canvas.drawColor(Color.BLACK);
		Bitmap imgl 	= null; 
		Bitmap imgr 	= null; 
    	if(mImage3Dl==null) return; 
		if(mWidth < 10 || mHeight < 10)return; 
    	
    	if(mImage3Dl.isRecycled())  return; 
        // For two frames both bitmaps are copied as RGB_565; for more, the first two frames are
        // cut from the left bitmap, each n / nFrame wide.
        if(nFrame<=2 ) {
        	imgl =	mImage3Dl.copy( Bitmap.Config.RGB_565 , true );
        	imgr =	mImage3Dr.copy( Bitmap.Config.RGB_565 , true );
        }
        else {
        	int n  = mImage3Dl.getWidth(); 
        	int h  = mImage3Dl.getHeight(); 
        	imgl = Bitmap.createBitmap(mImage3Dl 
					,0 
					,0 
					,n/nFrame
					,h
					,null
					,true
					);
        	imgr = Bitmap.createBitmap(mImage3Dl 
					,n/nFrame 
					,0 
					,n/nFrame
					,h
					,null
					,true
					);
        }
	
		int nWidth 	= imgl.getWidth();
		int nHeight = imgl.getHeight();

		int newWidth ; 
		int newHeight ;
		int nL = 0; 
		int nT = 0; 
		int nR = mWidth; 
		int nB = mHeight;
		int widthRatio ; 
		int heightRatio ; 
		int nLr = 0; 
		int nTr = 0; 
		int nBr = nHeight; 
		int nRr = 0; 
		
       	// Fits the frame to the surface by aspect, then applies the zoom percentage.
       	if(nWidth*mHeight > nHeight*mWidth) {
  		   newWidth  = mWidth; 
  		   newHeight  = mWidth * nHeight / nWidth ; 
 	   } else {
 		   newHeight  = mHeight; 
 		   newWidth  = mHeight * nWidth / nHeight ; 
	   }

       	widthRatio  = newWidth * nzoom / 100; 
       	heightRatio  = newHeight * nzoom / 100; 

	   	// If the zoomed width fits, the whole source is centred; otherwise only the visible middle
	   	// of the source is drawn, e.g. nWidth 1000, mWidth 800, widthRatio 1600 gives nRr = 500
	   	// and nLr = 250. nRr is a width here, and the source Rect adds nLr to it.
	   	if(widthRatio < mWidth) {
	   		nL = (mWidth - widthRatio) / 2 ; 
	   		nR = nL + widthRatio ;
	   		nRr = nWidth ; 
	   		nLr = 0 ; 
		} else {
			nRr = nWidth * mWidth / widthRatio ; 
	   		nLr = (nWidth - nRr) / 2 ;
	   		nL = 0 ; 
    	}

	   	// Same split vertically; nBr ends as a bottom edge because nTr is added to the visible
	   	// height.
	   	if(heightRatio < mHeight) {
	   		nT = (mHeight - heightRatio) / 2 ; 
	   		nB = nT + heightRatio; 
	   		nTr = 0 ; 
	   	}
	   	else {
	   		int nVisible = nHeight * mHeight / heightRatio ; 
	   		nTr = (nHeight - nVisible) / 2 ;
	   		nBr = nVisible + nTr ;
	   		nT = 0 ; 
	   	}
	   	
	   	Rect src = new Rect( nLr+ngap	, nTr	 , nLr+nRr+ngap, nBr	 );
	   	Rect src_R = new Rect(  nLr+ngapR	, nTr	 , nLr+nRr+ngapR , nBr	 );
    	Rect des = new Rect( nL, nT	, nR 	, nB  );
    	canvas.drawBitmap(imgl, src, des, null);
    	if(imgr == null) return; 
    	if(mWidth < 10 || mHeight < 10)return; 
    	if(imgr.isRecycled()) return; 
    	canvas.drawBitmap(imgr, src_R, des, getPaint(128));
    } 

    /**
     * Renders one frame into a locked canvas; every branch clears to black first and resets
     * nscrole at the end.
     */
    private void stereoDraw(Canvas canvas) {
 	   	if(mImage3Dl==null) return;
		if(mWidth < 10 || mHeight < 10)return; 
		if(mImage3Dl.isRecycled())  return; 
		Matrix matrix = new Matrix();

       	canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

       	// Alignment overlay: the caches are recycled because the rotated overlay is rebuilt on
       	// every draw.
       	if(nAdjustmode==1 ){
		   	int nWidth = mImage3Dl.getWidth();
		   	int nHeight = mImage3Dl.getHeight();
        	if(scaledBitmap != null) {
        	    scaledBitmap.recycle();
        	    scaledBitmap = null; 
        	}	
        	if(scaledBitmapr != null) {
        	    scaledBitmapr.recycle();
        	    scaledBitmapr = null; 
        	}	
        	int newWidth = mWidth; 
        	int newHeight = mHeight; 
		   	if(nWidth*mHeight > nHeight*mWidth) {
		   		newHeight  = mWidth * nHeight / nWidth ; 
	   		} else {
	   			newWidth  = mHeight * nWidth / nHeight ; 
		   	}
		   	float fNewWidth = newWidth; 
		   	float fWidth = nWidth; 
	    	// fratioadj converts image pixels to screen pixels and is shared with the activity;
	    	// e.g. a 4000 px wide image shown 1000 px wide gives 0.25, so nDltx 40 moves the
	    	// overlay 10 px.
	    	fratioadj = fNewWidth / fWidth ; 
	   		StereoRoid.fratioadj = fratioadj ; 
	    	int ndltx = (int)(nDltx*fratioadj); 
	    	int ndlty = (int)(fratioadj*nDlty); 
		   	int nLr = (mWidth - newWidth ) / 2 ; 
		   	int nTr = (mHeight - newHeight ) / 2 ; 
			nTTop = nTr ; 
			nTLeft = nLr ; 
			nTWidth = newWidth; 
			nTHeight =newHeight; 
		   	// With nSwap 0 the left image is the base and the right is the overlay moved by minus
		   	// the offset; swapped, the roles flip and the offset is added.
		   	if(nSwap==0){
				Rect rect = new Rect(nLr, nTr, newWidth+nLr, nTr+newHeight);
				Rect rectF = new Rect(0, 0, nWidth, nHeight);
		    	canvas.drawBitmap(mImage3Dl, rectF, rect, null);

				matrix = new Matrix();
				matrix.postRotate(fRot);
				// Creating a bitmap through a rotation matrix yields bounds that enclose the
				// rotated image, so the scaled size below uses those grown bounds.
				scaledBitmap = Bitmap.createBitmap( mImage3Dr	, 0, 0,nWidth, nHeight, matrix, true);
				int nScaledW = scaledBitmap.getWidth(); 
				int nScaledH = scaledBitmap.getHeight(); 
				// Screen size of the overlay: displayed width times the growth from rotation times
				// 1 + fSize; e.g. 1000 * (4100 / 4000) * 1.02 is about 1045 px, centred and then
				// offset.
				int nPlusw = (int)(fNewWidth *(nScaledW / fWidth)*(fSize+1.0f)); 
				int nPlush = (int)(newHeight*((float)nScaledH / nHeight)*(fSize+1.0f)); 
				int nL = (mWidth-nPlusw)/2 - ndltx; 
				int nT = (mHeight-nPlush)/2 - ndlty; 
				Rect rect2 = new Rect(0, 0, nScaledW, nScaledH);
				Rect rect3 = new Rect(nL, nT, nPlusw + nL, nPlush + nT);
				canvas.drawBitmap(scaledBitmap, rect2, rect3, getPaint(128));			
			}
			else {
				Rect rect = new Rect(nLr, nTr, newWidth+nLr, nTr+newHeight);
				Rect rectF = new Rect(0, 0, nWidth, nHeight);
		    	canvas.drawBitmap(mImage3Dr, rectF, rect, null);

				matrix = new Matrix();
				matrix.postRotate(fRot);
				scaledBitmap = Bitmap.createBitmap(
		    						 mImage3Dl	
		    						 , 0
		    						 , 0
		    						 , nWidth
		    						 , nHeight
		    						 , matrix 
		    						 , true
		    						 );
				int nScaledW = scaledBitmap.getWidth(); 
				int nScaledH = scaledBitmap.getHeight(); 
				int nPlusw = (int)(fNewWidth *(nScaledW / fWidth)*(fSize+1.0f)); 
				int nPlush = (int)(newHeight*((float)nScaledH / nHeight)*(fSize+1.0f)); 
				int nL = (mWidth-nPlusw)/2 + ndltx; 
				int nT = (mHeight-nPlush)/2 + ndlty; 
				Rect rect2 = new Rect(0, 0, nScaledW, nScaledH);
				Rect rect3 = new Rect(nL, nT, nPlusw + nL, nPlush + nT);
				canvas.drawBitmap(scaledBitmap, rect2, rect3, getPaint(128));			
			}
		   	// Grid lines inset 5 px with 8 columns and 5 rows in landscape, swapped in portrait;
		   	// e.g. mHeight 810 and 5 rows put lines at 5, 205, 405, 605, 805.
		   	if (((StereoRoid) mContext).getgridmode()) {
		   		Paint pgrid = new Paint(Paint.ANTI_ALIAS_FLAG);
		   		pgrid.setColor(Color.BLUE);
		   		int nCols;
		   		int nRows;
		   		if(mWidth > mHeight) {
		   			nCols = 8;
		   			nRows = 5;
		   		} else {
		   			nRows = 8;
		   			nCols = 5;
		   		}
		   		for(int y = 0; y < nRows; y++) {
		   			canvas.drawLine(5.0f, (mHeight - 10) * y / (nRows - 1) + 5, mWidth - 5,
		   					(mHeight - 10) * y / (nRows - 1) + 5, pgrid);
		   		}
		   		for(int x = 0; x < nCols; x++) {
		   			canvas.drawLine((mWidth - 10) * x / (nCols - 1) + 5, 5.0f, (mWidth - 10) * x / (nCols - 1) + 5,
		   					mHeight - 5, pgrid);
		   		}
		   	}
		   	// The trim frame is drawn only when the stored rectangle has positive width and
		   	// height; fractions map through the displayed rect, e.g. nTLeft 0, nTWidth 1000,
		   	// fTLeft 0.1 gives x = 100.
		   	if(fTRight > fTLeft && fTBottom > fTTop) {
		   		Paint pt = new Paint();
		   		pt.setStrokeWidth(3.0f);
		   		pt.setAntiAlias(true);
		   		pt.setColor(Color.BLACK);
		   		if(StereoRoid.nTrim > 0) {
		   			pt.setColor(Color.argb(255, 50, 200, 50));
		   		} else {
		   			pt.setColor(Color.argb(255, 128, 128, 128));
		   		}
		   		int nL = nTLeft + (int)(fTLeft * nTWidth);
		   		int nR = nTLeft + (int)(fTRight * nTWidth);
		   		int nT = nTTop + (int)(fTTop * nTHeight);
		   		int nB = (int)(fTBottom * nTHeight) + nTTop;
		   		pt.setStyle(Paint.Style.STROKE);
		   		canvas.drawRect(new Rect(nL, nT, nR, nB), pt);
		   		// nTrim 5 outlines the whole frame in red; other positive values fill the selected
		   		// edges and put a 40 by 20 px handle at each edge's midpoint.
		   		if(nTrim == 5) {
		   			pt.setColor(Color.argb(255, 200, 50, 50));
		   			canvas.drawRect(new Rect(nL, nT, nR, nB), pt);
		   		} else if(nTrim > 0) {
		   			// highlight the edges being dragged
		   			pt.setStyle(Paint.Style.FILL);
		   			pt.setColor(Color.argb(255, 200, 50, 50));
		   			if(nTrim == 1 || nTrim == 6 || nTrim == 7) {
		   				canvas.drawLine(nL, nT, nR, nT, pt);
		   				int nCx = (nR + nL) / 2;
		   				canvas.drawRect(new Rect(nCx - 20, nT - 10, nCx + 20, nT + 10), pt);
		   			}
		   			if(nTrim == 3 || nTrim == 7 || nTrim == 8) {
		   				canvas.drawLine(nR, nT, nR, nB, pt);
		   				int nCy = (nT + nB) / 2;
		   				canvas.drawRect(new Rect(nR - 10, nCy - 20, nR + 10, nCy + 20), pt);
		   			}
		   			if(nTrim == 2 || nTrim == 6 || nTrim == 9) {
		   				canvas.drawLine(nL, nT, nL, nB, pt);
		   				int nCy = (nT + nB) / 2;
		   				canvas.drawRect(new Rect(nL - 10, nCy - 20, nL + 10, nCy + 20), pt);
		   			}
		   			if(nTrim == 4 || nTrim == 8 || nTrim == 9) {
		   				canvas.drawLine(nL, nB, nR, nB, pt);
		   				int nCx = (nR + nL) / 2;
		   				canvas.drawRect(new Rect(nCx - 20, nB - 10, nCx + 20, nB + 10), pt);
		   			}
		   		}
		   	}
        } else if (mImage3Dr == null){
		   	int nWidth = mImage3Dl.getWidth();
		   	int nHeight = mImage3Dl.getHeight();
		   	int newWidth = mWidth; 
		   	int newHeight = mHeight; 
		   	if(nWidth*mHeight > nHeight*mWidth) {
		   		newHeight = mWidth * nHeight / nWidth; 
		   	} else {
		   		newWidth = mHeight * nWidth / nHeight; 
		   	}
		   	// In the bHtcmode device mode zoom is capped at 200% and the activity is told, so its
		   	// control matches the drawn value.
		   	if(bGadmei && bHtcmode && nzoom > 200) {
		   		nzoom = 200; 
		   		((StereoRoid) mContext).setZoom(200);
		   	}
		   	int widthRatio = newWidth * nzoom / 100; 
		   	int heightRatio = newHeight * nzoom / 100; 
		   	// fratio is displayed width over source width and is published for the activity's use.
		   	float fratio = (float)widthRatio / nWidth; 
		   	StereoRoid.fratio = fratio; 
		   	// At 1x or larger, outside the bHtcmode device mode, the canvas scales the source
		   	// directly, so the caches are freed.
		   	if(!(fratio < 1.0) && (!bGadmei || !bHtcmode)) {
	        	if(scaledBitmap != null) {
	        	    scaledBitmap.recycle();
	        	    scaledBitmap = null; 
	        	}	
	        	if(scaledBitmapr != null) {
	        	    scaledBitmapr.recycle();
	        	    scaledBitmapr = null; 
	        	}	
	        	int nTr = (mHeight - heightRatio) / 2; 
	        	int nLr = (mWidth - widthRatio) / 2; 
	        	// Scroll clamp: when the image fits on an axis, scroll on that axis resets; when
	        	// it overflows, the magnitude is limited to the overflow |nLr| with the sign kept,
	        	// e.g. nLr -150 turns nscrolx 400 into 150 and -400 into -150.
	        	if(nLr >= 0) nscrolx = 0; 
	        	if(nTr >= 0) nscroly = 0; 
	        	if(nLr < 0 && Math.abs(nLr) < Math.abs(nscrolx)) {
	        		if(nscrolx<0)nscrolx=-Math.abs(nLr);
	        		else nscrolx=Math.abs(nLr);
	        	}
	        	if(nTr < 0 && Math.abs(nTr) < Math.abs(nscroly)) {
	        		if(nscroly<0)nscroly=-Math.abs(nTr);
	        		else nscroly=Math.abs(nTr);
	        	}
	        	StereoRoid.nScrolx = nscrolx; 
	        	StereoRoid.nScroly = nscroly; 
	        	Rect rect = new Rect(nLr - nscrolx, nTr - nscroly,
	        			nLr - nscrolx + widthRatio, nTr - nscroly + heightRatio);
	        	Rect rectF = new Rect(0, 0, nWidth, nHeight);
	        	canvas.drawBitmap(mImage3Dl, rectF, rect, paint);
		   	} else {
	        	// Below 1x, or in the bHtcmode device mode, the image is pre-scaled once and then
	        	// drawn 1:1, so rows land on exact pixels.
	        	if(scaledBitmapr != null) {
	        	    scaledBitmapr.recycle();
	        	    scaledBitmapr = null; 
	        	}	
	        	int nTr = (mHeight - heightRatio) / 2; 
	        	int nLr = (mWidth - widthRatio) / 2; 
	        	matrix.postScale(fratio, fratio); 
	        	// Reused only for scroll-only redraws; any other change rebuilds it, and the
	        	// bHtcmode device mode converts the scaled copy with the activity's ConvSbstoHint.
	        	if(nscrole ==0 || scaledBitmap == null) {
	        		Bitmap bmp = scaledBitmap = Bitmap.createBitmap(mImage3Dl, 0, 0,
	        				mImage3Dl.getWidth(), mImage3Dl.getHeight(), matrix, true);
	        		if(bGadmei && bHtcmode) {
	        			scaledBitmap = ((StereoRoid) mContext).ConvSbstoHint(bmp);
	        		}
	        	}
	        	int nScaledW = scaledBitmap.getWidth(); 
	        	int nScaledH = scaledBitmap.getHeight(); 
	        	if(nLr >= 0) nscrolx = 0; 
	        	if(nTr >= 0) nscroly = 0; 
	        	if(nLr < 0 && Math.abs(nLr) < Math.abs(nscrolx)) {
	        		if(nscrolx<0)nscrolx=-Math.abs(nLr);
	        		else nscrolx=Math.abs(nLr);
	        	}
	        	if(nTr < 0 && Math.abs(nTr) < Math.abs(nscroly)) {
	        		if(nscroly<0)nscroly=-Math.abs(nTr);
	        		else nscroly=Math.abs(nTr);
	        	}
	        	StereoRoid.nScrolx = nscrolx; 
	        	StereoRoid.nScroly = nscroly; 
	        	int nLeft = nLr - nscrolx; 
	        	int nL; 
	        	// keep the line interleave aligned with the panel
	        	if(getGadmeiview()) {
	        		// Java division truncates toward zero, so nLeft -7 gives -6 for the even edge
	        		// and -5 for the odd one, chosen by the preference.
	        		nL = nLeft / 2 * 2; 
	        	} else {
	        		nL = nLeft / 2 * 2 + 1; 
	        	}
	        	Rect rect = new Rect(nL, nTr - nscroly, nL + nScaledW, nTr + nScaledH - nscroly);
	        	Rect rectF = new Rect(0, 0, nScaledW, nScaledH);
	        	canvas.drawBitmap(scaledBitmap, rectF, rect, paint);
		   	}
        } else if(stMode.equalsIgnoreCase("ab")) {
		   	int nWidth = mImage3Dl.getWidth();
		   	int nHeight = mImage3Dl.getHeight();
		   	int mh = mHeight / 2; 
		   	int newWidth; 
		   	int newHeight; 
		   	if(mh*nWidth < nHeight*mWidth) {
		   		newHeight  = mh ; 
		   		newWidth   = mh * nWidth / nHeight ; 
	   		} else {
	   			newHeight  = mWidth * nHeight / nWidth ; 
	   			newWidth   = mWidth; 
		   	}
		   	int widthRatio  = newWidth * nzoom / 100; 
		   	int heightRatio  = nzoom * newHeight / 100; 
		   	float fratio = (float)widthRatio / nWidth; 
		   	StereoRoid.fratio = fratio; 
		   	// At 1x or larger both halves use the same cropped source rect, so scrolling moves
		   	// them together.
		   	if(fratio >= 1.0) {
	        	if(scaledBitmap != null) {
	        	    scaledBitmap.recycle();
	        	    scaledBitmap = null; 
	        	}	
	        	if(scaledBitmapr != null) {
	        	    scaledBitmapr.recycle();
	        	    scaledBitmapr = null; 
	        	}	
	        	int nL; 
	        	int nR = mWidth; 
	        	int nLr; 
	        	int nRr = nWidth; 
		        if(widthRatio < nR)   {
		       		nL = (mWidth - widthRatio) / 2; 
		       		nR = nL + widthRatio;
		       		nLr = 0; 
		        } else {
		        	int nVisible = nWidth * mWidth / widthRatio; 
		        	nLr = (nWidth - nVisible) / 2; 
		        	nRr = nVisible + nLr; 
		        	nL = 0; 
				}
		        int nT; 
		        int nB; 
		        int nTr; 
		        int nBr = nHeight; 
		        if(heightRatio < mh)   {
		       		nT = (mh - heightRatio) / 2; 
		       		nB = heightRatio + nT;
		       		nTr = 0; 
		        } else {
		        	nB = mh; 
		        	int nVisible = mh * nHeight / heightRatio; 
		        	nTr = (nHeight - nVisible) / 2; 
		        	nBr = nVisible + nTr; 
		       		nT = 0 ;
		       	} 
		        // Here nLr and nTr are crop offsets into the source, positive when cropped, so
		        // scroll is added to the source rect and limited to that crop.
		        if(nLr == 0) nscrolx = 0; 
		        if(nTr == 0) nscroly = 0; 
		        if(nLr > 0 && Math.abs(nLr) < Math.abs(nscrolx)) {
		        	if(nscrolx<0)nscrolx=-Math.abs(nLr);
		        	else nscrolx=Math.abs(nLr);
		        }
		        if(nTr > 0 && Math.abs(nTr) < Math.abs(nscroly)) {
		        	if(nscroly<0)nscroly=-Math.abs(nTr);
		        	else nscroly=Math.abs(nTr);
		        }
		        StereoRoid.nScrolx = nscrolx; 
		        StereoRoid.nScroly = nscroly; 
				Rect rac = new Rect(nL, nT, nR, nB);
				Rect rec = new Rect(nLr + nscrolx, nTr + nscroly, nRr + nscrolx, nBr + nscroly);
		    	canvas.drawBitmap(mImage3Dl, rec, rac, paint);
		   		Rect rd = new Rect(nL, mHeight / 2 + nT, nR, mHeight / 2 + nB);
		    	canvas.drawBitmap(mImage3Dr, rec, rd, paint);
			} else {
			    int nT = (mHeight / 2 - heightRatio) / 2;
			    int nL = (mWidth - widthRatio) / 2;
		    	matrix.postScale(fratio, fratio); 
		    	// Below 1x both images are pre-scaled into the caches, rebuilt unless this is a
		    	// scroll-only redraw.
		    	if(nscrole ==0 || scaledBitmap == null || scaledBitmapr == null) {
		    		scaledBitmap = Bitmap.createBitmap(mImage3Dl	, 0, 0,mImage3Dl.getWidth(), mImage3Dl.getHeight(), matrix, true);
		    		scaledBitmapr = Bitmap.createBitmap(mImage3Dr	, 0, 0,mImage3Dr.getWidth(), mImage3Dr.getHeight(), matrix, true);
		    	}
		    	int nScaledW = scaledBitmap.getWidth(); 
		    	int nScaledH = scaledBitmap.getHeight(); 
		    	Rect recf; 
		    	Rect recl; 
		        // A scaled image shorter than the fitted height is drawn whole and centred with
		        // scroll reset; otherwise its centre is cropped to the half-screen area.
		        if(nScaledH < newHeight)  {
		        	nscrolx = 0; 
		        	nscroly = 0; 
		        	StereoRoid.nScrolx = 0; 
		        	StereoRoid.nScroly = nscroly; 
		        	recf = new Rect(nL, nT, nL + nScaledW, nT + nScaledH);
		        	recl = new Rect(0, 0, nScaledW, nScaledH);
		        } else  { 
		        	newWidth = mWidth; 
		        	int nLr; 
		        	if(nScaledW < newWidth) {
		        		nL = (newWidth - nScaledW) / 2; 
		        		newWidth = nScaledW; 
		        		nLr = 0; 
		        	} else {
		        		nLr = (nScaledW - newWidth) / 2; 
		        		nL = 0; 
		        	}
		        	int nTr; 
		        	if(nScaledH < mHeight / 2) {
		        		nT = (mHeight / 2 - nScaledH) / 2; 
		        		nTr = 0; 
		        		newHeight = nScaledH; 
		        	} else {
		        		newHeight = mHeight / 2; 
		        		nTr = (nScaledH - mHeight / 2) / 2; 
		        		nT = 0; 
		        	}
		        	if(nLr == 0) nscrolx = 0; 
		        	if(nTr == 0) nscroly = 0; 
		        	if(nLr > 0 && Math.abs(nLr) < Math.abs(nscrolx)) {
		        		if(nscrolx<0)nscrolx=-Math.abs(nLr);
		        		else nscrolx=Math.abs(nLr);
		        	}
		        	if(nTr > 0 && Math.abs(nTr) < Math.abs(nscroly)) {
		        		if(nscroly<0)nscroly=-Math.abs(nTr);
		        		else nscroly=Math.abs(nTr);
		        	}      
		        	StereoRoid.nScrolx = nscrolx; 
		        	StereoRoid.nScroly = nscroly; 
		        	recf = new Rect(nL, nT, nL + newWidth, nT + newHeight);
		        	recl = new Rect(nLr + nscrolx, nTr + nscroly,
		        			nLr + newWidth + nscrolx, nTr + newHeight + nscroly);
		        }	   		
		        canvas.drawBitmap(scaledBitmap, recl, recf, paint);
		        // The bottom half reuses the top half's source rect and placement, moved down by
		        // mHeight / 2.
		        Rect recr = nScaledH < newHeight
		        		? new Rect(nL, mHeight / 2 + nT, nScaledW + nL, nT + mHeight / 2 + nScaledH)
		        		: new Rect(nL, mHeight / 2 + nT, nL + newWidth, nT + mHeight / 2 + newHeight);
		    	canvas.drawBitmap(scaledBitmapr, recl, recr, paint);
			}
        } else {
        	// Side-by-side layouts; because the caches are freed here, the pre-scaled sub-branch
        	// below always rebuilds them.
        	if(scaledBitmap != null) {
        	    scaledBitmap.recycle();
        	    scaledBitmap = null; 
        	}
        	if(scaledBitmapr != null) {
        	    scaledBitmapr.recycle();
        	    scaledBitmapr = null; 
        	}
		   	int nWidth = mImage3Dl.getWidth();
		   	int nHeight = mImage3Dl.getHeight();
		   	int newWidth; 
		   	int newHeight = mHeight; 
		   	// Fits each image into half the width; e.g. 1200x900 on 1600x900 gives 1,080,000 >
		   	// 720,000, so each half is 800x600.
		   	if(nWidth * mHeight > mWidth / 2 * nHeight) {
		   		newWidth = mWidth / 2; 
		   		newHeight = mWidth / 2 * nHeight / nWidth; 
		   	} else {
		   		newWidth = mHeight * nWidth / nHeight; 
		   	}
		   	int widthRatio  = newWidth * nzoom / 100; 
		   	int heightRatio  = nzoom * newHeight / 100; 
		   	float fWidth = nWidth; 
		   	float fratio = widthRatio / fWidth; 
		   	// "pano" is skipped because its branch publishes its own ratio from height fitting.
		   	if(!stMode.equalsIgnoreCase("pano"))  StereoRoid.fratio = fratio; 
		   	
		   	if(!stMode.equalsIgnoreCase("anim") && !stMode.equalsIgnoreCase("wiggle")) { 
		   		// Panorama: each image fills the full height of its half, and the view is steered
		   		// by the device heading and tilt.
		   		if(stMode.equalsIgnoreCase("pano")) {
		   			int nPanoWidth = mHeight * nWidth / nHeight; 
		   			int nZoomWidth = nPanoWidth * nzoom / 100; 
		   			int nZoomHeight = mHeight * nzoom / 100; 
		   			StereoRoid.fratio = nZoomWidth / fWidth; 
		   			int nL; 
		   			int nR; 
		   			int nLr; 
		   			int nRr; 
		   			if(nZoomWidth < mWidth / 2) {
		   				nL = (mWidth / 2 - nZoomWidth) / 2; 
		   				nR = nZoomWidth + nL; 
		   				nLr = 0; 
		   				nRr = nWidth; 
		   			} else {
		   				nR = mWidth / 2; 
		   				int nVisible = mWidth / 2 * nWidth / nZoomWidth; 
		   				nLr = (nWidth - nVisible) / 2; 
		   				nRr = nVisible + nLr; 
		   				nL = 0; 
		   			}
		   			int nT; 
		   			int nB = mHeight; 
		   			int nTr; 
		   			int nBr = nHeight; 
		   			if(nZoomHeight < nB) {
		   				nT = (mHeight - nZoomHeight) / 2; 
		   				nB = nZoomHeight + nT; 
		   				nTr = 0; 
		   			} else {
		   				int nVisible = nHeight * mHeight / nZoomHeight; 
		   				nTr = (nHeight - nVisible) / 2; 
		   				nBr = nVisible + nTr; 
		   				nT = 0; 
		   			}
		   			if(nLr == 0) nscrolx = 0; 
		   			if(nTr == 0) nscroly = 0; 
		   			if(nLr > 0 && Math.abs(nLr) < Math.abs(nscrolx)) {
		   				if(nscrolx<0)nscrolx=-Math.abs(nLr);
		   				else nscrolx=Math.abs(nLr);
		   			}
		   			if(nTr > 0 && Math.abs(nTr) < Math.abs(nscroly)) {
		   				if(nscroly<0)nscroly=-Math.abs(nTr);
		   				else nscroly=Math.abs(nTr);
		   			}
		   			// scroll follows the device heading and tilt
		   			nscrolx = (int)(fWidth / 360.0f * fang) - nLr; 
		   			nscroly = (int)(mHeight / 120.0f * (fvang - 90.0f)); 
		   			if(nTr > 0 && Math.abs(nTr) < Math.abs(nscroly)) {
		   				if(nscroly<0)nscroly=-Math.abs(nTr);
		   				else nscroly=Math.abs(nTr);
		   			}
		   			if(nTr == 0) nscroly = 0; 
		   			StereoRoid.nScrolx = nscrolx; 
		   			StereoRoid.nScroly = nscroly; 
		   			// When the window runs past the right edge of the source, the overflow is
		   			// drawn again from x = 0 into the right end of each half. E.g. nWidth 3600,
		   			// visible 1200, nLr 1200, fang 330 gives nscrolx 2100 and a window of
		   			// 3300..4500, so source 0..900 fills the last 900 * nDestW / 1200 px.
		   			if(nscrolx > nLr) {
		   				Rect rac = new Rect(nL, nT, nR, nB);
		   				Rect rec = new Rect(nLr + nscrolx, nTr + nscroly, nscrolx + nRr, nBr + nscroly);
		   				if(!mImage3Dl.isRecycled())	canvas.drawBitmap(mImage3Dl, rec, rac, paint);
		   				Rect rac2 = new Rect(mWidth / 2 + nL, nT, mWidth / 2 + nR, nB);
		   				if(!mImage3Dr.isRecycled())	canvas.drawBitmap(mImage3Dr, rec, rac2, paint);
		   				// draw the part that wraps around past the right edge of the panorama
		   				int nDestW = nR - nL; 
		   				int nSrcW = nRr - nLr; 
		   				Rect rac3 = new Rect(nR - (nscrolx + nRr - nWidth) * nDestW / nSrcW - 1, nT, nR, nB);
		   				Rect rec2 = new Rect(0, nTr + nscroly, nscrolx + nRr - nWidth, nBr + nscroly);
		   				if(!mImage3Dl.isRecycled())	canvas.drawBitmap(mImage3Dl, rec2, rac3, paint);
		   				Rect rac4 = new Rect(mWidth / 2 + nR - (nRr + nscrolx - nWidth) * nDestW / nSrcW - 1, nT,
		   						mWidth / 2 + nR, nB);
		   				if(!mImage3Dr.isRecycled())	canvas.drawBitmap(mImage3Dr, rec2, rac4, paint);
		   			} else {
		   				Rect rac = new Rect(nL, nT, nR, nB);
		   				Rect rec = new Rect(nLr + nscrolx, nTr + nscroly, nRr + nscrolx, nBr + nscroly);
		   				if(!mImage3Dl.isRecycled())	canvas.drawBitmap(mImage3Dl, rec, rac, paint);
		   				Rect rac2 = new Rect(mWidth / 2 + nL, nT, mWidth / 2 + nR, nB);
		   				if(!mImage3Dr.isRecycled())	canvas.drawBitmap(mImage3Dr, rec, rac2, paint);
		   			}
		   		} else if(fratio >= 1.0) {
		   			int nL; 
		   			int nR; 
		   			int nLr; 
		   			int nRr = nWidth; 
		   			if(widthRatio < mWidth / 2) {
		   				nL = (mWidth / 2 - widthRatio) / 2; 
		   				nR = widthRatio + nL; 
		   				nLr = 0; 
		   			} else {
		   				nR = mWidth / 2; 
		   				int nVisible = mWidth / 2 * nWidth / widthRatio; 
		   				nLr = (nWidth - nVisible) / 2; 
		   				nRr = nVisible + nLr; 
		   				nL = 0; 
		   			}
		   			int nT; 
		   			int nB = mHeight; 
		   			int nTr; 
		   			int nBr = nHeight; 
		   			if(heightRatio < nB) {
		   				nT = (mHeight - heightRatio) / 2; 
		   				nB = heightRatio + nT; 
		   				nTr = 0; 
		   			} else {
		   				int nVisible = nHeight * mHeight / heightRatio; 
		   				nTr = (nHeight - nVisible) / 2; 
		   				nBr = nVisible + nTr; 
		   				nT = 0; 
		   			}
		   			if(nLr == 0) nscrolx = 0; 
		   			if(nTr == 0) nscroly = 0; 
		   			if(nLr > 0 && Math.abs(nLr) < Math.abs(nscrolx)) {
		   				if(nscrolx<0)nscrolx=-Math.abs(nLr);
		   				else nscrolx=Math.abs(nLr);
		   			}
		   			if(nTr > 0 && Math.abs(nTr) < Math.abs(nscroly)) {
		   				if(nscroly<0)nscroly=-Math.abs(nTr);
		   				else nscroly=Math.abs(nTr);
		   			}
		   			StereoRoid.nScrolx = nscrolx; 
		   			StereoRoid.nScroly = nscroly; 
		   			Rect rac = new Rect(nL, nT, nR, nB);
		   			Rect rec = new Rect(nLr + nscrolx, nTr + nscroly, nRr + nscrolx, nBr + nscroly);
		   			canvas.drawBitmap(mImage3Dl, rec, rac, paint);
		   			Rect rac2 = new Rect(mWidth / 2 + nL, nT, mWidth / 2 + nR, nB);
		   			Rect rec2 = stMode.equalsIgnoreCase("mrr")
		   					? new Rect(nLr - nscrolx, nTr + nscroly, nRr - nscrolx, nBr + nscroly) : rec;
		   			canvas.drawBitmap(mImage3Dr, rec2, rac2, paint);
		   		} else {
		   			int nT = (mHeight - heightRatio) / 2; 
		   			int nL = (mWidth / 2 - widthRatio) / 2; 
		   			matrix.postScale(fratio, fratio); 
		   			if(nscrole ==0 || scaledBitmap == null || scaledBitmapr == null) {
		   				scaledBitmap = Bitmap.createBitmap(mImage3Dl	, 0, 0,mImage3Dl.getWidth(), mImage3Dl.getHeight(), matrix, true);
		   				scaledBitmapr = Bitmap.createBitmap(mImage3Dr	, 0, 0,mImage3Dr.getWidth(), mImage3Dr.getHeight(), matrix, true);
		   			}
		   			int nScaledW = scaledBitmap.getWidth(); 
		   			int nScaledH = scaledBitmap.getHeight(); 
		   			Rect recf; 
		   			Rect recl; 
		   			int nLr; 
		   			int nTr; 
		   			if(nScaledW < newWidth) {
		   				nscrolx = 0; 
		   				nscroly = 0; 
		   				StereoRoid.nScrolx = 0; 
		   				StereoRoid.nScroly = nscroly; 
		   				recf = new Rect(nL, nT, nL + nScaledW, nT + nScaledH);
		   				recl = new Rect(0, 0, nScaledW, nScaledH);
		   				nLr = 0; 
		   				nTr = 0; 
		   			} else {
		   				if(nScaledW < mWidth / 2) {
		   					nL = (mWidth / 2 - nScaledW) / 2; 
		   					newWidth = nScaledW; 
		   					nLr = 0; 
		   				} else {
		   					newWidth = mWidth / 2; 
		   					nLr = (nScaledW - mWidth / 2) / 2; 
		   					nL = 0; 
		   				}
		   				newHeight = mHeight; 
		   				if(nScaledH < newHeight) {
		   					nT = (newHeight - nScaledH) / 2; 
		   					newHeight = nScaledH; 
		   					nTr = 0; 
		   				} else {
		   					nTr = (nScaledH - newHeight) / 2; 
		   					nT = 0; 
		   				}
		   				if(nLr == 0) nscrolx = 0; 
		   				if(nTr == 0) nscroly = 0; 
		   				if(nLr > 0 && Math.abs(nLr) < Math.abs(nscrolx)) {
		   					if(nscrolx<0)nscrolx=-Math.abs(nLr);
		   					else nscrolx=Math.abs(nLr);
		   				}
		   				if(nTr > 0 && Math.abs(nTr) < Math.abs(nscroly)) {
		   					if(nscroly<0)nscroly=-Math.abs(nTr);
		   					else nscroly=Math.abs(nTr);
		   				}
		   				StereoRoid.nScrolx = nscrolx; 
		   				StereoRoid.nScroly = nscroly; 
		   				recf = new Rect(nL, nT, nL + newWidth, nT + newHeight);
		   				recl = new Rect(nLr + nscrolx, nTr + nscroly,
		   						nLr + newWidth + nscrolx, nTr + newHeight + nscroly);
		   			}
		   			canvas.drawBitmap(scaledBitmap, recl, recf, paint);
		   			((StereoRoid) mContext).setbitmapl(mImage3Dl, 0);
		   			Rect recf2 = nScaledW < newWidth
		   					? new Rect(mWidth / 2 + nL, nT, nL + mWidth / 2 + nScaledW, nScaledH + nT)
		   					: new Rect(mWidth / 2 + nL, nT, nL + mWidth / 2 + newWidth, nT + newHeight);
		   			// For "mrr" the horizontal scroll is mirrored on the right half, as in the
		   			// branch above.
		   			Rect recl2 = stMode.equalsIgnoreCase("mrr")
		   					? new Rect(nLr - nscrolx, nTr + nscroly, nLr + newWidth - nscrolx, nTr + newHeight + nscroly)
		   					: recl;
		   			canvas.drawBitmap(scaledBitmapr, recl2, recf2, paint);
		   			((StereoRoid) mContext).setbitmapl(mImage3Dr, 1);
		   		}
		   	} else {
		   		// anim / wiggle: blend neighbouring frames by the current angle
		   		int nFrameWidth = nWidth / nFrame; 
		   		if(nFrame != 2) nWidth = nFrameWidth; 
		   		int nFitWidth = mWidth; 
		   		int nFitHeight = mHeight; 
		   		if(nWidth * mHeight > nHeight * mWidth) {
		   			nFitHeight = mWidth * nHeight / nWidth; 
		   		} else {
		   			nFitWidth = mHeight * nWidth / nHeight; 
		   		}
		   		int nZoomWidth = nFitWidth * nzoom / 100; 
		   		int nZoomHeight = nFitHeight * nzoom / 100; 
		   		StereoRoid.fratio = nZoomWidth / fWidth; 
		   		int nL; 
		   		int nR = mWidth; 
		   		int nLr; 
		   		int nSrcW; 
		   		if(nZoomWidth < nR) {
		   			nL = (mWidth - nZoomWidth) / 2; 
		   			nR = nL + nZoomWidth; 
		   			nSrcW = nWidth; 
		   			nLr = 0; 
		   		} else {
		   			nSrcW = nWidth * mWidth / nZoomWidth; 
		   			nLr = (nWidth - nSrcW) / 2; 
		   			nL = 0; 
		   		}
		   		int nT; 
		   		int nB = mHeight; 
		   		int nTr; 
		   		int nBr = nHeight; 
		   		if(nZoomHeight < nB) {
		   			nT = (mHeight - nZoomHeight) / 2; 
		   			nB = nZoomHeight + nT; 
		   			nTr = 0; 
		   		} else {
		   			int nVisible = nHeight * mHeight / nZoomHeight; 
		   			nTr = (nHeight - nVisible) / 2; 
		   			nBr = nVisible + nTr; 
		   			nT = 0; 
		   		}
		   		Rect recf = new Rect(nL, nT, nR, nB);
		   		// fanggif picks a frame and a blend. E.g. fangmax 30 and nFrame 4 give a step of
		   		// 10; an angle of 25 gives nIndex 2 and alpha (25 - 20) * 255 / 10 = 127, so frame
		   		// 2 is drawn opaque and frame 3 over it at alpha 127. A nonzero nSwap runs the
		   		// angle in reverse.
		   		float fangle = fanggif; 
		   		if(nSwap != 0) fangle = fangmax - fangle; 
		   		int nIndex = (int)(fangle / (fangmax / (nFrame - 1))); 
		   		float fAlphaMax = 255.0f; 
		   		float fAlpha = (fangle - fangmax / (nFrame - 1) * nIndex) * 255.0f / (fangmax / (nFrame - 1)); 
		   		int ngap; 
		   		if(nWGX > 0) ngap = 0; 
		   		else ngap = Math.abs(nWGX); 
		   		int ngapR = nWGX; 
		   		if(ngapR <= 0) ngapR = 0; 
		   		if(nFrame > 2) {
		   			int nLeft = nWidth * nIndex + nLr; 
		   			// Each frame's source is also shifted by nWGX times its index, so the wiggle
		   			// offset builds up across frames.
		   			Rect recl = new Rect(nWGX * nIndex + nLeft, nTr, nLeft + nSrcW + nWGX * nIndex, nBr);
		   			nIndex++; 
		   			int nLeft2 = nLr + nWidth * nIndex; 
		   			Rect recl2 = new Rect(nWGX * nIndex + nLeft2, nTr, nLeft2 + nSrcW + nWGX * nIndex, nBr);
		   			paint.setAlpha(255); 
		   			if(!mImage3Dl.isRecycled())	canvas.drawBitmap(mImage3Dl, recl, recf, paint);
		   			paint.setAlpha((int)fAlpha); 
		   			if(!mImage3Dl.isRecycled())	canvas.drawBitmap(mImage3Dl, recl2, recf, paint);
		   		} else {
		   			// With two frames the step is fangmax, so nIndex is 0 until the angle reaches
		   			// fangmax; the right image then fades in by fAlpha and is fully opaque at
		   			// nIndex 1.
		   			if(nIndex != 1) fAlphaMax = fAlpha; 
		   			int nRight = nSrcW + nLr; 
		   			Rect recl = new Rect(nLr + ngap, nTr, ngap + nRight, nBr);
		   			Rect recl2 = new Rect(nLr + ngapR, nTr, nRight + ngapR, nBr);
		   			paint.setAlpha(255); 
		   			if(!mImage3Dl.isRecycled())	canvas.drawBitmap(mImage3Dl, recl, recf, paint);
		   			paint.setAlpha((int)fAlphaMax); 
		   			if(!mImage3Dr.isRecycled())	canvas.drawBitmap(mImage3Dr, recl2, recf, paint);
		   		}
		   	}
        }
        // Cleared so that any later redraw not preceded by a scroll or timer update rebuilds the
        // cached scaled bitmaps.
        nscrole = 0; 
    }

    /**
     * Hands the current original pair to the activity as slots 0 and 1.
     */
    public void setExtimage() {
    	((StereoRoid) mContext).setbitmapl(mImage3Dl, 0);
    	((StereoRoid) mContext).setbitmapl(mImage3Dr, 1);
    }

    /**
     * Runs on the UI thread or the timer thread; lockCanvas returns null while the surface is
     * unavailable, and that frame is then skipped.
     */
    public void reDraw() {
	   	final Canvas canvas = mHolder.lockCanvas();
	   	if(canvas == null)return;
	   	stereoDraw(canvas);
	   	mHolder.unlockCanvasAndPost(canvas);
    }
    /**
     * Same lock, draw and post sequence as reDraw, but draws the static wiggle frame.
     */
    public void DrawWiggleAdj(){
	   	final Canvas canvas = mHolder.lockCanvas();
	   	if(canvas == null)return;
		stereoWiggleAdj(canvas);
	   	mHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * Starts a daemon timer whose first tick runs 100 ms after scheduling and then every 40 ms;
     * nWGMode is set to 1 after scheduling, before that first tick.
     */
    public void wiggleon() {		
    	if(nWGMode==1){
    		return;
    	}
    	bReDraw = true; 
    	lTimePrev = System.currentTimeMillis();  
    	timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
            	if(nWGMode!=0){
        			lTimeNow = System.currentTimeMillis();
        			// Elapsed time is at least 20 ms so each step stays finite; each tick moves
        			// fanggif by fangmax * nTime / nWGI, so nWGI is the time in ms for one sweep.
        			// E.g. nWGI 1000 and 40 ms ticks give 1.2 degrees per tick, so 25 ticks per
        			// sweep.
        			int nTime = (int)(lTimeNow - lTimePrev);
        			if(nTime<20)nTime=20; 
        			lTimePrev = lTimeNow;
            		
            		// swing the angle back and forth between 0 and fangmax
            		if(banggif) {
            			fanggif += fangmax/((float)nWGI/nTime);
            			// Reaching either end clamps the angle and reverses direction, so the
            			// animation ping-pongs between 0 and fangmax.
            			if(fanggif >= fangmax) {
            				fanggif = fangmax;
            				banggif = false; 
            			}
            		}
            		else {
            			fanggif -= fangmax/((float)nWGI/nTime);
            			if(fanggif <= 0.0f) {
            				fanggif = 0.0f;
            				banggif = true; 
            			}
            		}
            		// Marks the redraw as angle-only so cached scaled bitmaps can be reused.
            		nscrole = 1; 
            		if(bReDraw) { 
                		bReDraw = false; 
                		reDraw();
                		bReDraw = true; 
            		}
        		}
            }
        }, 100, 40);
   	    nWGMode = 1; 

   	}
    /**
     * Timer.cancel stops future ticks but does not interrupt a tick already running; nWGMode 0
     * lets wiggleon start a new timer.
     */
    public void wiggleoff() {
    	if(nWGMode==0)return;
        if (timer != null) {
            timer.cancel(); 
        }    
   	    nWGMode = 0; 
    }    
    public void onResume() {
    }

    public void onPause() {

	}
}
