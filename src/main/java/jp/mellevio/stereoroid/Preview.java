/*
 * Drives the camera preview surface and captures two JPEG shots in turn, storing their file URIs
 * and settings through the owning CameraPreview. The camera opens in surfaceCreated, which runs
 * first. surfaceChanged then picks picture and preview sizes, flash support and JPEG quality, and
 * starts the preview; setnewresolution and the zoom code rely on the size tables it fills. A tap
 * sets a focus area and a two-finger pinch steps the zoom. onshutter leads, through the optional
 * autofocus callback, to jpegListener, which writes the file and uses nFrameno to tell the first
 * shot of a pair from the second. All state is static, so every instance shares the camera, the
 * frame counter and the pinch values.
 */
package jp.mellevio.stereoroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Every field is static, so a second Preview works on the same camera object and the same frame
 * counter as the first.
 */
class Preview extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

	private static SurfaceHolder mHolder;
	private static Camera mCamera;
	/**
	 * 0 means the next JPEG is the first shot of a pair; 1 means the first is stored and the next
	 * JPEG completes the pair.
	 */
	private static int nFrameno = 0;
	/**
	 * Display size, recorded by surfaceChanged; used to scale the first shot for display and as
	 * the fallback picture and preview size.
	 */
	private static int screenw = 0;
	private static int screenh = 0;
	private static String strgdir = null;
	private static CameraPreview app;
	/**
	 * Keeps onshutter from starting a second capture while one is running; jpegListener clears it
	 * once a JPEG has been handled.
	 */
	private static Boolean mInProgress = false;
	/**
	 * Rotation last passed to setRot; jpegListener applies it to the decoded bitmap when the
	 * camera does not rotate JPEGs itself.
	 */
	private static int nRotsave;

	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_DRAG = 1;
	private static final int TOUCH_ZOOM = 2;
	/**
	 * Square root of the ratio of the current finger distance to the starting distance, so
	 * spreading the fingers to twice the distance gives about 1.41.
	 */
	private static float _fPinchScale        = 1.0f;
	private static PointF _ptPinchStart      = new PointF();
	private static float _fPinchStartDistance = 0;
	private static float _fPinchMoveX = 0;
	private static float _fPinchMoveY = 0;
	private static int _nTouchMode = TOUCH_NONE;
	private static boolean binzoom = false;
	/**
	 * 1 makes onZoomChange restart from zoom 1 instead of the camera's current value; set after
	 * the parameters are rebuilt and cleared once a zoom has been sent.
	 */
	private static int nZoomreset=1;
	/**
	 * Last pinch zoom step seen, in percent above the starting spread; reset to 0 at each
	 * second-finger down.
	 */
	private static int nZoomprv=100;
	private static float fZoomprv=0;
	private static boolean bpinchstart=false;
	/**
	 * Subfolder appended to the storage path; every capture is written there and checkfolder
	 * creates it.
	 */
	private static final String ST_FILE_ORG = "/3DSteroid/Camera_org";

	
	/**
	 * strgdir must be read before checkfolder, because the folder path is built from it; the
	 * surface callback must be registered before the surface exists so that surfaceCreated opens
	 * the camera.
	 */
	Preview(CameraPreview context) {
	    super(context);
	    
	    app = context;
		nFrameno = 0;
		mInProgress = false;
		this.setOnTouchListener(this);
		app.saveuri("resok", null);
		strgdir = app.getstoragepath();
		// Install a SurfaceHolder.Callback so we get notified when the
	    // underlying surface is created and destroyed.
	    mHolder = getHolder();
	    mHolder.addCallback(this);
	    // Camera preview needs push buffers on older Android versions; newer versions ignore this
	    // setting.
	    mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    checkfolder();
	}

    /**
     * Euclidean distance between the first two pointers; fingers at (0,0) and (30,40) give 50. The
     * event must carry at least two pointers.
     */
    private float GetDistance(MotionEvent event) {
    	return (float) Math.sqrt((WrapNew.getX0(event) - WrapNew.getX1(event)) * (WrapNew.getX0(event) - WrapNew.getX1(event))
    			+ (WrapNew.getY0(event) - WrapNew.getY1(event)) * (WrapNew.getY0(event) - WrapNew.getY1(event)));
    }    
    /**
     * Midpoint of the first two pointers, written into the caller's PointF so that no new object
     * is needed.
     */
    private void GetCenterPoint(MotionEvent event, PointF pt) {
    	float x = WrapNew.getX0(event) + WrapNew.getX1(event);
    	float y = WrapNew.getY0(event) + WrapNew.getY1(event);
    	pt.x = x * 0.5f;
    	pt.y = y * 0.5f;
    }   
	
	/**
	 * The three action checks are independent. Returning true in every case consumes the event, so
	 * the later pointer and move events of the same gesture keep arriving here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {

	    int xx=0;
	    int yy=0;
		// Masking strips the pointer index bits, so a second finger's down event compares equal to
		// ACTION_POINTER_DOWN.
		int maskedAction = MotionEventCompat.getActionMasked(e);
        
        if (maskedAction == MotionEvent.ACTION_DOWN){
            if(app.bafmode){
            	Camera.Parameters params = mCamera.getParameters();
            	if(params.getMaxNumFocusAreas() > 0){
        	        xx= (int) e.getX();
        	        yy= (int) e.getY();
        	        // map the touch position to the camera's -1000..1000 focus area space
        	        xx= (xx*2000/app.prvrct[2])-1000;
        	        yy= (yy*2000/app.prvrct[3])-1000;
        	        
        	        // The clamps to ±950 keep the ±50 rectangle built below inside -1000..1000;
        	        // x=990 becomes 950, giving a rectangle from 900 to 1000.
        	        if(xx<-950){
        	        	xx=-950;
        	        }
        	        if(xx>950){
        	        	xx=950;
        	        }
        	        if(yy<-950){
        	        	yy=-950;
        	        }
        	        if(yy>950){
        	        	yy=950;
        	        }
        	        // These are stored in screen orientation, before the sensor rotation below is
        	        // applied.
        	        app.fcx=xx;
        	        app.fcy=yy;
        	        app.bfc=true;
        	        // Turns screen coordinates into sensor coordinates. At 90 degrees (x,y)
        	        // becomes (y,-x), so (500,200) becomes (200,-500); 180 negates both; 270 gives
        	        // (-y,x).
        	        if(app.bSDK){
            	        if(app.nRot==90){
            	        	int tmp=yy;
            	        	yy=-xx;
            	        	xx=tmp;
            	        }
            	        if(app.nRot==180){
            	        	xx=-xx;
            	        	yy=-yy;
            	        }
            	        if(app.nRot==270){
            	        	int tmp=-yy;
            	        	yy=xx;
            	        	xx=tmp;
            	        }
        	        }
            		app.overlay.drawnewimage(null);
            		// A single 100 by 100 unit focus area with weight 1 replaces any earlier focus
            		// area.
            		List<Camera.Area> listcma = new ArrayList<Camera.Area>();
                    listcma.add(new Camera.Area(new Rect(xx-50, yy-50, xx+50, yy+50), 1));
            		params.setFocusAreas(listcma);
               		mCamera.setParameters(params);
                    // Cancelling first stops a running focus pass so the new area takes effect;
                    // the null callback means the focus result is not observed.
                    mCamera.cancelAutoFocus();
                    mCamera.autoFocus(null);
            	}
            }
        }
		// A pinch enters zoom mode only when the fingers start more than 50 pixels apart;
		// otherwise the start distance is still recorded but the touch mode is unchanged.
		if (maskedAction == MotionEvent.ACTION_POINTER_DOWN ) {
            if (WrapNew.getPointerCount(e) >= 2) {
                _fPinchStartDistance = GetDistance(e);
                bpinchstart=true;
                nZoomprv=0;
                if (_fPinchStartDistance > 50.0f) {
                	binzoom=true;
                    GetCenterPoint(e, _ptPinchStart);
                    _nTouchMode = TOUCH_ZOOM;
                }
            }
		}
        if (maskedAction == MotionEvent.ACTION_MOVE) {
			int cnt=WrapNew.getPointerCount(e);
            // Pinch zoom: with a start distance of 100 and a current distance of 144, the ratio is
            // 1.44, its square root 1.2, and nZoomnow is 20.
            if (_nTouchMode == TOUCH_ZOOM && _fPinchStartDistance > 0.0f && cnt>=2) {
            	PointF ptNow = new PointF();
                GetCenterPoint(e, ptNow);
                _fPinchMoveX = (ptNow.x - _ptPinchStart.x);
                _fPinchMoveY = (ptNow.y - _ptPinchStart.y);
                float fDistance = GetDistance(e);
                _fPinchScale = fDistance / _fPinchStartDistance;
                _fPinchScale = (float) Math.sqrt(_fPinchScale);
                int nZoomnow=(int)(_fPinchScale*100.0f)-100;
                // Any change, however large, moves app.nZoom by exactly one step, so the zoom
                // speed follows the number of move events and not the finger distance.
                if(nZoomnow!=nZoomprv){
                	if(nZoomnow>nZoomprv){
                		app.nZoom++;
                	}else{
                		app.nZoom--;
                	}
                	// Keeps nZoom within 1..nZoommax before it is sent to the camera.
                	if(app.nZoom<1){app.nZoom=1;}else{if(app.nZoom>app.nZoommax) app.nZoom=app.nZoommax;}
                	if(app.bZoomcap){
                		if(app.nZoom>app.nZoommax)	app.nZoom=app.nZoommax;
                		Camera.Parameters params = mCamera.getParameters();
                	    // Zoom is written through the raw "zoom" parameter string; clearing
                	    // nZoomreset lets onZoomChange continue from this value.
                	    params.set("zoom", ""+app.nZoom);
                	    mCamera.setParameters(params);
                	    nZoomreset=0;
                	}
                	nZoomprv=nZoomnow;
                }
            }
        }		
		return true;
	}
	/**
	 * With autofocus on, the picture is taken in mAutoFocusListener after focusing; otherwise it
	 * is taken at once. When takePicture throws, the flag is cleared so the shutter can be pressed
	 * again.
	 */
	public void onshutter(){
        if( mCamera != null && !mInProgress ) {
        	if(app.getcameraafmode()){
        	    mInProgress = true;
        	    mCamera.cancelAutoFocus();
        	    mCamera.autoFocus(mAutoFocusListener);
        	}else{
        	    mInProgress = true;
        		try{
            	    mCamera.takePicture(mShutterListener, rawListener, jpegListener);
        		}catch(Exception e){mInProgress = false;}
        	}
        }
	}
	/**
	 * The cap comes from "max-zoom", then "max-zoom-value", then a default of 20, truncated to an
	 * int and raised to at least 1; "30.0" gives 30. bZoomcap stays false when the camera lists no
	 * "zoom" key. A value that cannot be parsed throws to the caller.
	 */
	public void getmaxzoom(){
		Camera.Parameters params = mCamera.getParameters();
		app.bZoomcap=false;
		if(params.get("zoom")!=null){
			double dd;
    		int zoommax;
	    	if(params.get("max-zoom")!=null){
				dd=Double.parseDouble(params.get("max-zoom"));
				zoommax=(int)(dd);
	    	}else{
	    		if(params.get("max-zoom-value")!=null){
					dd=Double.parseDouble(params.get("max-zoom-value"));
					zoommax=(int)(dd);
	    		}else{
	    			zoommax=20;
	    		}
	    	}
    		if(zoommax<1){
    			zoommax=1;
    		}
    		app.nZoommax=zoommax;
    		app.bZoomcap=true;
		}
	}
	/**
	 * The rotation is saved even when bUseRot is false, so that jpegListener can rotate the image
	 * in software; nothing is saved while no camera is open.
	 */
	public void setRot(int nRot) {
		if(mCamera!=null){
			nRotsave=nRot;
			if(app.bUseRot){
		        Camera.Parameters params = mCamera.getParameters();
		        params.setRotation(nRot);
            	mCamera.setParameters(params);
			}
		}
	}
	/**
	 * Unlike onshutter, this skips both the in-progress check and autofocus, and lets takePicture
	 * exceptions reach the caller.
	 */
	public void onshutterimid(){
        if( mCamera != null ) {
    	    mInProgress = true;
    	    mCamera.takePicture(mShutterListener, rawListener, jpegListener);
        }
	}
	/**
	 * Probes the folder by creating and deleting a test file. createNewFile throws IOException
	 * when the parent folder is missing, and the catch then creates the whole path. An existing
	 * test.txt is deleted.
	 */
	private void checkfolder(){
		try{
		    File file=new File(strgdir+ST_FILE_ORG+"/test.txt");
		    file.createNewFile();
		    file.delete();
		    return;
		}catch(IOException e2){
			File newpath = new File(strgdir+ST_FILE_ORG);
			newpath.mkdirs();
			return;
		}
	} 
    private static String createName(long dateTaken) {
        // Names have one-second resolution, in the form date_time followed by ".jpg" at the call
        // site.
        return DateFormat.format("yyyyMMdd_kkmmss", dateTaken).toString();
    }

    private Camera.ShutterCallback mShutterListener = new Camera.ShutterCallback() {
        public void onShutter() { }
    };
    
    /**
     * The success flag is ignored: the picture is taken whether or not focus succeeded. If
     * takePicture throws, an error is shown and the camera is closed with code 0 from a background
     * thread after 2 seconds.
     */
    private Camera.AutoFocusCallback mAutoFocusListener = new Camera.AutoFocusCallback() {
    	 	public void onAutoFocus(boolean success, Camera camera) {
    	 		app.bStart=false;
    	 		app.timeroff();
    			try{
    				mCamera.takePicture(mShutterListener, rawListener, jpegListener);
    				mInProgress = true;
    			}catch(Exception e){
    				 app.errormessage();
    		    	 new Thread() {
		        		@Override
		                public void run() {
		        			try {
		        				Thread.sleep(2000);
		        			} catch (InterruptedException e) { }
		        			app.cameraclose(0);
		                }
		             }.start();

    			}
            }
    };
	
    
    private Camera.PictureCallback rawListener = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) { }
    };
    
    private Camera.PictureCallback jpegListener = new Camera.PictureCallback() {

        // Writes the shot under the dated name. The first shot is displayed, its URI is stored as
        // "uril" and the preview restarts for the second shot. The second shot's URI is stored as
        // "urir" and the camera is closed with code 1. A write failure closes the camera with code
        // 0.
        public void onPictureTaken(byte[] data, Camera camera) {
        	if (data != null) {
                // A nonzero nFrameno means this JPEG is the second of the pair.
                if(nFrameno>0) {
                	mCamera.stopPreview();
                }

                String fileName = createName(System.currentTimeMillis())+".jpg";
    			String strgfile=strgdir+ST_FILE_ORG+"/"+fileName;
    			
                // When the SDK path is active and the camera does not rotate JPEGs, the image is
                // decoded, rotated by nRotsave and re-encoded at quality 95; otherwise the
                // camera's bytes are written unchanged.
                if(app.bSDK && !app.bUseRot){
        			Matrix m = new Matrix();
        			m.setRotate(nRotsave);
        			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        			Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        			try {
        				FileOutputStream out = new FileOutputStream(strgfile);
        				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        				out.close();
        				bitmap.recycle();
        			} catch(Exception e) {
        				e.printStackTrace();
        				app.cameraclose(0);
        				return;
        			}
                }else{
		            try {
		            	FileOutputStream out = new FileOutputStream(strgfile);
		            	out.write(data);
		            	out.close();
		            } catch(Exception e) {
		            	e.printStackTrace();
		            	app.cameraclose(0);
		            	return;
		            }
                }
                File file2nd = new File(strgfile);
                Uri uri=Uri.fromFile(file2nd);
	            if (uri==null) {
	            	app.cameraclose(0);
	            	return;
	            }

	            // First shot: it is decoded at screen size for display, its URI and orientation
	            // "0" are saved, and nFrameno becomes 1 so that the preview restart below waits
	            // for the second shot.
	            if(nFrameno==0){
		        	Bitmap bitmap=app.uri2bitmap(uri,screenw,screenh);
		        	app.drawnewimagemain(bitmap);
		        	app.saveuri("uril", uri.toString());
		        	app.saveuri("orient", "0");
		        	app.savegallerielist("");
				    nFrameno=1;
				    // On HTC or LG devices with camera id 2, one shot completes the capture:
				    // "urir" is stored empty, nFrameno returns to 0 and the camera is closed with
				    // code 1.
				    if((app.getHTC()||app.getLG())&&app.getcameraid()==2){
					    app.saveuri("urir", "");
					    app.savegallerielist("");
					    app.setautoadjmode(app.getautomode());
					    nFrameno=0;
						app.cameraclose(1);
				    } 
	            }else{
	            	// Second shot: orientation "0" is stored on the SDK path, otherwise the
	            	// current app.nRot as text.
	            	app.saveuri("urir", uri.toString());
	            	if(app.bSDK){
	            		app.saveuri("orient","0");
	            	}else{
	            		app.saveuri("orient",String.valueOf(app.nRot));
	            	}
		        	app.savegallerielist("");
			        app.setautoadjmode(app.getautomode());
	        		nFrameno=0;
					app.cameraclose(1);
	            }
	            // The preview restarts only while a second shot is pending; if it fails, the
	            // camera is released and closed 2 seconds later on a background thread.
	            try{
              		if(nFrameno>0){
		            	mCamera.startPreview();
		            }
            	}catch(Exception e){
	    			 app.errormessage();
		    		 new Thread() {
 	        		 @Override
		                 public void run() {
	        			try {
	        				Thread.sleep(2000);
	        			} catch (InterruptedException e) { }
		        			if(mCamera!=null) mCamera.release();
		        			mCamera=null;
		        			app.cameraclose(0);
		                 }
	             
		             }.start();
	    		}

                // Cleared on both the first-shot and second-shot paths, which re-enables
                // onshutter.
                mInProgress = false;
	        	app.messageright();
        	}
        }
    };
    
    /**
     * Build.VERSION.SDK is parsed as a number; above 8, the stored camera id is used, falling back
     * to 0 (and resetting the stored id) when it is negative or not below the camera count.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try{
        	int cams=0;
        	if(Integer.parseInt(Build.VERSION.SDK) > 8){
        		cams=app.getcameraid();
        		if(cams<0){
        			app.setcameraid();
        			cams=0;
        		}
        		if(cams>=Camera.getNumberOfCameras()){
        			app.setcameraid();
        			cams=0;
        		}
                mCamera = Camera.open(cams);
           	    Camera.CameraInfo info = new Camera.CameraInfo();
           	    Camera.getCameraInfo(cams, info);
           	    WindowManager windowManager = app.getWindowManager();
           	    Display display = windowManager.getDefaultDisplay();
           	    int rotation = display.getRotation();
           	    int degrees = 0;
           	    switch (rotation) {
           	      case Surface.ROTATION_0: degrees = 0; break;
           	      case Surface.ROTATION_90: degrees = 90; break;
           	      case Surface.ROTATION_180: degrees = 180; break;
           	      case Surface.ROTATION_270: degrees = 270; break;
           	    }
           	    // Front camera: the result is mirrored, so orientation 270 with display rotation 0
           	    // gives (270+0)%360 = 270, then (360-270)%360 = 90. Back camera on the SDK path:
           	    // orientation 90 with rotation 90 gives (90-90+360)%360 = 0.
           	    app.bFace=false;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
           	        int result = (info.orientation + degrees) % 360;
           	        result = (360 - result) % 360;  // compensate the mirror
           	        app.bFace=true;
           	        app.nFace=result;
           	        mCamera.setDisplayOrientation(result);
           	    } else {  // back-facing
           	        if(app.bSDK){
               	        int result = (info.orientation - degrees + 360) % 360;
               	        app.nFace=result;
               	        mCamera.setDisplayOrientation(result);
           	        }
           	    }
            }else{
                mCamera = Camera.open();
            }
            // The raw size lists are handed to the app as strings for later display or use.
            Camera.Parameters params = mCamera.getParameters();
            app.setcamerainfo("picture-size-values", params.get("picture-size-values"));
            app.setcamerainfo("preview-size-values", params.get("preview-size-values"));
        } catch (Exception e){
        	if(mCamera != null) mCamera.release();
        	mCamera = null;
			app.cameraclose(0);
            return;
        }
        try{
        	mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            mCamera.release();
            mCamera = null;
			app.cameraclose(0);
            return;
        }
    }

    /**
     * Nulling mCamera lets the null checks in onshutter and setRot see that no camera is open.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    	if(mCamera!=null) {
	        mCamera.stopPreview();
	        mCamera.release();
	        mCamera = null;
    	}
    }
    
    /**
     * Three passes in order: an exact aspect match (within 0.001), then a match within 0.1, then
     * any size. Each pass keeps the height closest to the target, and the first size wins ties.
     * For 1600x1200, the sizes 1280x720, 640x480 and 800x600 give 800x600 in the first pass. A
     * null list returns null.
     */
    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > 0.001) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        if(optimalSize == null){
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        if(optimalSize == null){
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }
    /**
     * Same three passes over a flat array of width,height pairs; a width of 0 means not found yet,
     * so an empty array yields {0,0}.
     */
    private int[] getOptimalPreviewSize2(int[] sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        int[] optimalSize = new int[2];
        optimalSize[0]=0;
        optimalSize[1]=0;

        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;
        for (int i = 0; i < sizes.length/2; i++) {
            double ratio = (double) sizes[i*2] / sizes[i*2+1];
            if (Math.abs(ratio - targetRatio) > 0.001) continue;
            if (Math.abs(sizes[i*2+1] - targetHeight) < minDiff) {
                optimalSize[0] = sizes[i*2];
                optimalSize[1] = sizes[i*2+1];
                minDiff = Math.abs(sizes[i*2+1] - targetHeight);
            }
        }
        if(optimalSize[0]==0){
            minDiff = Double.MAX_VALUE;
            for (int i = 0; i < sizes.length/2; i++) {
                double ratio = (double) sizes[i*2] / sizes[i*2+1];
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
                if (Math.abs(sizes[i*2+1] - targetHeight) < minDiff) {
                    optimalSize[0] = sizes[i*2];
                    optimalSize[1] = sizes[i*2+1];
                    minDiff = Math.abs(sizes[i*2+1] - targetHeight);
                }
            }
        }
        if(optimalSize[0]==0){
            minDiff = Double.MAX_VALUE;
            for (int i = 0; i < sizes.length/2; i++) {
                if (Math.abs(sizes[i*2+1] - targetHeight) < minDiff) {
                    optimalSize[0] = sizes[i*2];
                    optimalSize[1] = sizes[i*2+1];
                    minDiff = Math.abs(sizes[i*2+1] - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * True when any preview size has an aspect ratio within 0.1 of w/h; a 2592x1944 picture
     * (1.333) matches a 640x480 preview.
     */
    private Boolean CheckPreviewSize(List<Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        Boolean bOK=false;
        if (sizes == null) return bOK;

        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) < ASPECT_TOLERANCE){
            	bOK=true;
            	break;
            }
        }
        return bOK;
    }

    /**
     * Same test over a flat width,height array; an empty array gives false.
     */
    private Boolean CheckPreviewSize2(int[] sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        Boolean bOK=false;

        for (int i = 0; i < sizes.length/2; i++) {
            double ratio = (double) sizes[i*2] / sizes[i*2+1];
            if (Math.abs(ratio - targetRatio) < ASPECT_TOLERANCE){
            	bOK=true;
            	break;
            }
        }
        return bOK;
    }

    /**
     * Needs the resX, resY and resU tables filled by surfaceChanged; resU is 1-based. Applies the
     * chosen picture size with its closest preview size. When neither a size list nor a
     * "preview-size-values" string exists, it shows an error and restarts the preview unchanged.
     */
    public void setnewresolution(){
        mCamera.stopPreview();
		Camera.Parameters params = mCamera.getParameters();

		List<Camera.Size> rpreviewSizes = Reflect.getSupportedPreviewSizes(params);
		
	    if(rpreviewSizes!=null && rpreviewSizes.size()>0){
	        int ppictureWidth = app.resX[app.resU-1];
	        int ppictureHeight = app.resY[app.resU-1];
			Size poptimalPreviewSize=getOptimalPreviewSize(rpreviewSizes, ppictureWidth, ppictureHeight);
			params.setPictureSize(ppictureWidth, ppictureHeight);
	        params.setPreviewSize(poptimalPreviewSize.width,poptimalPreviewSize.height);
	        app.setcamerainfo("picture-size", ppictureWidth+" x "+ppictureHeight);
	        app.setcamerainfo("preview-size", poptimalPreviewSize.width+" x "+poptimalPreviewSize.height);
	        app.cpreviewchg(ppictureWidth,ppictureHeight);
	    }else{
	        String sizer = params.get("preview-size-values");
	        if(sizer==null){
				app.errormessage();
	        	try{
	        		mCamera.startPreview();
	        	}catch(Exception e2){
	        	}
	        	return;
	        }
	        int[] sizes=splitstring(sizer);
	        int ppictureWidth = app.resX[app.resU-1];
	        int ppictureHeight = app.resY[app.resU-1];
			int[] poptimalPreviewSize=getOptimalPreviewSize2(sizes, ppictureWidth, ppictureHeight);
			params.setPictureSize(ppictureWidth, ppictureHeight);
	        params.setPreviewSize(poptimalPreviewSize[0],poptimalPreviewSize[1]);
	        app.setcamerainfo("picture-size", ppictureWidth+" x "+ppictureHeight);
	        app.setcamerainfo("preview-size", poptimalPreviewSize[0]+" x "+poptimalPreviewSize[1]);
	        app.cpreviewchg(ppictureWidth,ppictureHeight);
		}
        mCamera.setParameters(params);
        // New parameters may reset zoom, so the next zoom step starts from 1.
        nZoomreset=1;
        try{
		    app.setZoominfo(params.get("zoom"));
        }catch(Exception e5){
        	app.setZoominfo(null);
        }
        try{
      		mCamera.startPreview();
    	}catch(Exception e){
	    	app.errormessage();
    	}
 	}
    
	/**
	 * Steps the camera zoom by one, starting from 1 when nZoomreset is set or the current value is
	 * below 1. At max 30 and current 30, +1 gives 31, and nzoomnow stays at 30; at current 1, -1
	 * gives 0, which is raised to 1.
	 */
	public void onZoomChange(Boolean max){
		if(app.bZoomcap){
			int nzoomnow=app.nZoommax;
			Camera.Parameters params = mCamera.getParameters();
			int nzoom=0;
			double dd=Double.parseDouble(params.get("zoom"));
			nzoom=(int)(dd);
    		if(nzoom<1 || nZoomreset==1){
    			nzoom=1;
    		}
			if(max){
				nzoom++;
			}else{
				nzoom--;
			}
			if(nzoom<1){
				nzoomnow=1;
			}else{
				if(nzoom<=nzoomnow){
					nzoomnow=nzoom;
				}
			}
	        params.set("zoom", ""+nzoomnow);
	        mCamera.setParameters(params);
	        nZoomreset=0;			
		}
	}
	
	public int[] splitstring(String size) {
		// Parses lists such as "640x480,320x240": the commas count 2 pairs, so the result holds 4
		// slots. Spaces and x or X become commas, so "640,480,320,240" is read in order. Tokens of
		// one character or fewer are skipped, which drops the empty tokens left by ", "
		// separators. Input shorter than 3 characters returns null.
		if(size.length()<3){
			return null;
		}
		String[] pairs=size.split(",");
		int resnum=0;
		int[] res=new int[pairs.length*2];
		size=size.replace(' ', ',');
		size=size.replace('x', ',');
		size=size.replace('X', ',');
		String[] sizes=size.split(",");
	    for(int i=0;i<sizes.length;i++) {
	    	if(sizes[i].length()>1){
				res[resnum]=Integer.parseInt(sizes[i]);
	    		resnum++;
	    	}
	    	if(resnum>pairs.length*2){
	    		break;
	    	}
	    }
		return res;
	}
	
	/**
	 * nFlash 8 or 16 write on/off to the raw "flash-mode" or "ledflash" key; otherwise
	 * setFlashMode is looked up by reflection and given 0 for off, 1 for on or 2 for auto. When
	 * the method is absent, nothing changes.
	 */
	public void onflash(int nFlash){
        if(app.nFlash==8){
            Camera.Parameters params = mCamera.getParameters();
            if(nFlash>0){
                params.set("flash-mode", "on");
            }else{
                params.set("flash-mode", "off");
            }
           	mCamera.setParameters(params);
           	return;
        }
        if(app.nFlash==16){
            Camera.Parameters params = mCamera.getParameters();
            if(nFlash>0){
                params.set("ledflash", "on");
            }else{
                params.set("ledflash", "off");
            }
           	mCamera.setParameters(params);
           	return;
        }
        Class[] argTypes = new Class[]{String.class};
        Method method;
        Camera.Parameters params = mCamera.getParameters();
        try{
	        method = params.getClass().getMethod("setFlashMode",argTypes);
        }catch(NoSuchMethodException e){	
	        method = null;
        }
    	if (method != null){
            Object[] args = new Object[1];
            if (nFlash==0){args[0]="off";}
            if (nFlash==1){args[0]="on";}
            if (nFlash==2){args[0]="auto";}
            try {
                    method.invoke(params,args);
                    mCamera.setParameters(params);
            } catch (Exception e) {
                    e.printStackTrace();
            }
       }
    }    	
	
    /**
     * Sizes come from the display, not from the w and h arguments. A failing stopPreview,
     * including one where no camera is open, ends the method before any parameter is touched.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		try{
		    mCamera.stopPreview();
		}catch(Exception e){
			return;
		}

		Display display = app.getWindowManager().getDefaultDisplay(); 
		int width   = display.getWidth();
		int height = display.getHeight();

		screenw=width;
		screenh=height;

		app.resC=0;
        app.resU=0;
        
		Camera.Parameters params = mCamera.getParameters();
		
        Size optimalPreviewSize;
        List<Size> rpreviewSizes = Reflect.getSupportedPreviewSizes(params);
        List<Size> rpictureSizes = Reflect.getSupportedPictureSizes(params);
		List<String> rsupportedFlashModes = Reflect.getSupportedFlashModes(params);
		// nFlash is a bit set of the supported modes: 1 off, 2 auto, 4 on. When no mode list
		// exists, 8 or 16 marks which raw flash key the camera exposes.
		app.nFlash=0;
		if(rsupportedFlashModes!=null && rsupportedFlashModes.size()>0){
			for(String stringflash : rsupportedFlashModes) {
				if(stringflash.equalsIgnoreCase("off")){app.nFlash|=1;}
				else if(stringflash.equalsIgnoreCase("auto")){app.nFlash|=2;}
				else if(stringflash.equalsIgnoreCase("on")){app.nFlash|=4;}
			}
		}else{
			if(null!=params.get("flash-mode")){ 
			    	  app.nFlash=8;
			}else{
				if(null!=params.get("ledflash")){
			    	  app.nFlash=16;
				}
			}
		}
        
        // Only picture sizes that have a preview size of similar shape enter resX/resY. resU comes
        // from the saved setting; when it is 0, the largest size by width+height is chosen, so
        // 2592x1944 (4536) beats 640x480.
        if(rpictureSizes!=null && rpreviewSizes!=null && rpictureSizes.size()>0 && rpreviewSizes.size()>0){
            app.resU=app.getresolution();
	        app.resX=new int[rpictureSizes.size()];
	        app.resY=new int[rpictureSizes.size()];
        	int maxx=0;
            int nreso=0;
            int imax=0;
        	for (Size sz : rpictureSizes) {
        		if(CheckPreviewSize(rpreviewSizes,sz.width,sz.height) && sz.width!=0 && sz.height!=0){
        			app.resX[nreso]=sz.width;
        			app.resY[nreso]=sz.height;
                    if(maxx<sz.width+sz.height && app.resU==0){
                    	maxx=sz.width+sz.height;
                    	imax=nreso+1;
                    }
        			nreso++;
        		}
        	}
            if(app.resU==0){
                app.resU=imax;
            }
            app.resC=nreso;
            Size optimalPictureSize=rpictureSizes.get(0);
            // Entered only when no picture size passed the ratio check, because any passing size
            // makes imax at least 1.
            if(app.resU==0){
            	int i2=0;
            	for (Size sz : rpictureSizes) {
            		if(maxx>=Math.min(sz.width,sz.height) && Math.min(sz.width,sz.height)>0){
                        app.resU=i2;
            			break;
            		}
                    i2++;
                    optimalPictureSize=sz;
            	}
            	if(app.resU==0){
            		// No picture size has a preview size of its ratio: the display size is used.
            		app.resU=1;
            		optimalPictureSize.width=width;
            		optimalPictureSize.height=height;
            	}
            }else{
            	// The chosen table entry overwrites the fields of the first listed Size object,
            	// which then carries the picture size set below.
            	optimalPictureSize.width=app.resX[app.resU-1];
        		optimalPictureSize.height=app.resY[app.resU-1];
            }
    		optimalPreviewSize=getOptimalPreviewSize(rpreviewSizes, optimalPictureSize.width, optimalPictureSize.height);
    		params.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);
            params.setPreviewSize(optimalPreviewSize.width,optimalPreviewSize.height);
            // Each branch prefixes the stored sizes with its own marker ("21 ", "16 " or "wxh "),
            // so the stored text shows which branch set them.
            app.setcamerainfo("picture-size", "21 "+optimalPictureSize.width+" x "+optimalPictureSize.height);
            app.setcamerainfo("preview-size", "21 "+optimalPreviewSize.width+" x "+optimalPreviewSize.height);
            app.cpreviewchg(optimalPictureSize.width,optimalPictureSize.height);
        }else{

		    String sizer = params.get("picture-size-values");
		    String sizeg = params.get("preview-size-values");
		    int[] sizepic;
		    int[] sizeprev;

            if(sizer!=null && sizeg!=null && sizer.length()>3 && sizeg.length()>3 ){
		    sizepic=splitstring(sizer);
		    sizeprev=splitstring(sizeg);
	        if(sizepic!=null && sizeprev!=null ){
	            app.resU=app.getresolution();
		        app.resX=new int[sizepic.length/2];
		        app.resY=new int[sizepic.length/2];
	            int nreso=0;
	            for(int i=0;i<sizepic.length/2;i++){
	                // With the default setting, the first kept size whose shorter side is exactly
	                // 480 becomes resU; 640x480 qualifies.
	                if(CheckPreviewSize2(sizeprev,sizepic[i*2],sizepic[i*2+1]) && sizepic[i*2]!=0 && sizepic[i*2+1]!=0){
	                    app.resX[nreso]=sizepic[i*2];
	                    app.resY[nreso]=sizepic[i*2+1];
	                    if(480==Math.min(sizepic[i*2],sizepic[i*2+1]) && app.resU==0 ){
	                        app.resU=nreso+1;
	                    }
	                    nreso++;
	                }
	            }
	            app.resC=nreso;
	            int[] optpix;
	            optpix=new int[2];
	            optpix[0]=0;
	            optpix[1]=0;
	            if(app.resU==0){
	            	int i2=0;
	            	// optpix keeps the size just before the first one whose shorter side is at
	            	// most 480, and resU becomes that size's position in sizepic. A position of 0,
	            	// or no match, leaves resU 0 and the display size is used.
	            	for(int i=0;i<sizepic.length/2;i++){
	        			if(480>=Math.min(sizepic[i*2],sizepic[i*2+1]) && Math.min(sizepic[i*2],sizepic[i*2+1])>0){
	                        app.resU=i2;
	            			break;
	            		}
	        			optpix[0]=sizepic[i*2];
	        			optpix[1]=sizepic[i*2+1];
	                    i2++;
	            	}
	            	if(app.resU==0){
	            		// As above, the display size when no size pair is usable.
	            		app.resU=1;
	            		optpix[0]=width;
	            		optpix[1]=height;
	            	}
	            }else{
	            	optpix[0]=app.resX[app.resU-1];
	        		optpix[1]=app.resY[app.resU-1];
	            }
	    		int[] optimalSize=getOptimalPreviewSize2(sizeprev, optpix[0],optpix[1]);
	    		params.setPictureSize(optpix[0], optpix[1]);
	            params.setPreviewSize(optimalSize[0],optimalSize[1]);
	            app.setcamerainfo("picture-size", "16 "+optpix[0]+" x "+optpix[1]);
	            app.setcamerainfo("preview-size", "16 "+optimalSize[0]+" x "+optimalSize[1]);
	            app.cpreviewchg(optpix[0],optpix[1]);
	        }
            }
            
           	// resC 0 means no usable picture and preview pair was found, so the display size is
           	// used for both.
           	if(app.resC==0){
           		params.setPreviewSize(width, height);
           		params.setPictureSize(width,height);
                app.setcamerainfo("picture-size", "wxh "+width+" x "+height);
                app.setcamerainfo("preview-size", "wxh "+width+" x "+height);
                app.cpreviewchg(width,height);
           	}
        }
        
        try {
            // Looked up by reflection so the code runs where setJpegQuality is missing; any
            // failure leaves the camera's quality unchanged.
            Method m = Camera.Parameters.class.getMethod("setJpegQuality", int.class);
            if (m != null) {
                m.invoke(params, app.getjpegquality());
            }
        } catch (Throwable ex) {
        }
        app.setcamerainfo("jpeg-quality",params.get("jpeg-quality"));

        try{
        	// A rejected parameter set is ignored, and the preview starts with the parameters the
        	// camera already holds.
        	mCamera.setParameters(params);
        }catch(Exception e2){
        }
        

        app.setFlashinfo();

        // After new parameters, the next zoom step starts from 1.
        nZoomreset=1;
        try{
		    app.setZoominfo(params.get("zoom"));
        }catch(Exception e5){
        	app.setZoominfo(null);
        }
        
        try{
        	// If the preview cannot start, an error is shown and the camera is released and closed
        	// with code 0 after 2 seconds on a background thread.
        	mCamera.startPreview();
        } catch (Exception e) {
        	app.errormessage();
        	 new Thread() {
        		 @Override
                 public void run() {
	        			try {
	        				Thread.sleep(2000);
	        			} catch (InterruptedException e) { }
	        			if(mCamera!=null) mCamera.release();
	        			mCamera=null;
	        			app.cameraclose(0);
                 }
             
             }.start();
        }
        // The size button is shown only when at least one selectable resolution was found.
        if(app.resC>0) app.SizebuttonVisible();
    }

}
