/*
 * Full-screen camera activity that stacks a black background, a Preview, an OverLayView and an
 * inflated control layout, then routes button, key and sensor input into calls on Preview. The
 * "camerarot2" preference chooses the orientation strategy: either the activity is locked to
 * landscape and the buttons are counter-rotated from orientation-sensor readings, or an
 * OrientationEventListener passes a camera rotation to Preview. The shutter comes from the
 * on-screen button or the camera and volume keys; with autofocus mode on, an 8-second timer forces
 * an immediate capture if bStart is still set. Settings live in the default SharedPreferences, and
 * resolution is stored under a separate key per camera id.
 */
package jp.mellevio.stereoroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the click listener for its buttons and as the orientation-sensor listener;
 * resX, resY, resC and nFlash are read here but never assigned in this class.
 */
public class CameraPreview extends Activity implements OnClickListener,SensorEventListener{

	private Preview mPreview;
	private ImageButton shutterBtn,tshutterBtn,cameraclosBtn,afBtn,flashBtn;
	private ImageButton messagelBtn,messagerBtn;
	private static SensorManager mSensorManager;
    public OverLayView overlay;
    public TextView anglemesview = null;
    /**
     * Parallel width/height arrays for the first resC entries, listed as "W=..., H=..." in the
     * size dialog.
     */
    public int[] resX, resY;
	public boolean bafmode = false;
	public Boolean bStart,bFace;
	/**
	 * resU is a 1-based index into resX/resY: the dialog checks item resU-1 and stores id+1, so 0
	 * leaves no item checked.
	 */
	public int resC = 0,resU = 0;
	/**
	 * Holds the dialog selection until OK copies it into resU, so a cancelled dialog leaves resU
	 * unchanged.
	 */
	private int resUtmp;
	public int nFace;
	private ImageButton sizeBtn = null;
    private ZoomControls mZoomControls;
    private Timer timer;
	/**
	 * bSDK is set only when the "camerarot2" preference is 2 or 3, and bUseRot only when it is 3.
	 */
	public boolean bSDK,bZoomcap,bUseRot;
    private View cameraControls;
	/**
	 * Cycles 0, 1, 2, which pick the off, on and auto flash icons.
	 */
	public int nFlashMode;
    public float fLandrot, fPortrot;
	/**
	 * nRot is the button rotation derived from the sensor; nAngle is the dominant tilt in whole
	 * degrees and stays -1 until the first reading.
	 */
	public int nRot,nAngle;
	private OrientationEventListener mOrientationListener;
	public boolean bfc;
	public int fcx,fcy;
	/**
	 * Upper bounds of the box that uri2bitmap shrinks decoded images into.
	 */
	private static final int  IMAGE_SIZE_MAX_X = 900;
	private static final int  IMAGE_SIZE_MAX_Y = 500;

    public CameraPreview() {
		super();
		nFace =0;
		bFace = false;
		bStart = false;	
    	timer = null;	
    	nFlashMode = 0;
    	bSDK = false;
    	bZoomcap = false;
    	bUseRot = false;
		nZoom	 = 1;
		nZoommax = 20;
		nAngle = -1;
		fcx = 0;
		fcy = 0;
		bfc = false;
    }

    /**
     * nFlash is treated as a bitmask: 0 hides the flash button, and bit 0x2 must be set for the
     * auto mode to be offered.
     */
    public int  nZoom,nZoommax,nFlash;
    /**
     * Preview rectangle as left, top, width, height in pixels; it holds 0,0,640,640 until
     * cpreviewchg overwrites it.
     */
    public int[] prvrct;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
		// Window features must be requested before the first setContentView call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		int ros = getcamerarot();
		if(ros == 2){
			bSDK = true;bUseRot = false;
		}else if(ros == 3){
			bSDK = true;bUseRot = true;
		}
		// Without the SDK path the screen stays landscape, and only onSensorChanged/buttonangl
		// turn the icons.
		if(!bSDK) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		View v = new View(this);
		// Each later addContentView is drawn above the earlier ones, so the order is background,
		// camera preview, overlay, controls.
		setContentView(v);
		v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
		v.setBackgroundColor(Color.BLACK);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);		
		mPreview = new Preview(this);
		addContentView(mPreview, param);
		overlay = new OverLayView(this);
		addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		addContentView(getLayoutInflater().inflate(R.layout.cameraframe, null),	new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		prvrct = new int[4];
		prvrct[0] = 0;
		prvrct[1] = 0;
		prvrct[2] = 640;
		prvrct[3] = 640;
        // Both preferences are read before makeButton because it picks the AF and flash icons from
        // them.
        bafmode = getcameraafmode();
        nFlashMode = getcameraflashmode();
        makeButton();
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		if(bSDK){
			// Created only when bSDK is set; onResume and onPause use the same guard, so these
			// conditions must stay in step.
			mOrientationListener = new OrientationEventListener(this) {
				public void onOrientationChanged(int orientation) {
					if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
						return;
					}
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(getcameraid(), info);
					// Rounds to the nearest multiple of 90, e.g. 130 gives 175/90*90 = 90 and 350
					// gives 360; a back camera mounted at 90 then gets (90+360)%360 = 90, and a
					// front camera at 270 with device 90 gets (270-90+360)%360 = 180.
					orientation = (orientation + 45) / 90 * 90;
					int rotation = 0;
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { 
						rotation = (info.orientation - orientation + 360) % 360;
					} else {  
						rotation = (info.orientation + orientation) % 360;
					}
					mPreview.setRot(rotation);
				}
			};
		}
    }

    @Override
    protected void onResume() {
		super.onResume();
		if(bSDK) mOrientationListener.enable();
        // -1 never equals an angle buttonangl produces, so the first reading after resuming always
        // rotates the buttons.
        nOldang = -1;
        // The sensor listener is registered only when the "level" preference is on, and only if a
        // TYPE_ORIENTATION sensor exists.
        if(getlevelmode()){
        	List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        	if (sensors.size() > 0) {
        		Sensor sensor = sensors.get(0);
        		// The returned flag tells onPause whether there is anything to unregister.
        		mRegisteredSensor = mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        	}
        }
    }

    @Override
    protected void onPause() {
		super.onPause();
	    if(bSDK) mOrientationListener.disable();
		if (mRegisteredSensor)
		{
			mSensorManager.unregisterListener(this);
			mRegisteredSensor = false;
		}
    }

	private boolean mRegisteredSensor = false;

	public void onSensorChanged (SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
		{
			// values[1] is pitch and values[2] is roll; pitch beyond ±90 is folded back, e.g. 120
			// becomes 60 and -150 becomes -30.
			this.fLandrot = event.values[1];
			if(fLandrot > 90.0) fLandrot = 180.0f - fLandrot;
			if(fLandrot < -90.0 )  fLandrot = -180.0f - fLandrot;
            fPortrot = event.values[2];
			// Runs on every event at SENSOR_DELAY_FASTEST, so the overlay is redrawn at the sensor
			// rate.
			overlay.drawnewimage(null);
			// The axis with the larger tilt wins, e.g. pitch 10 and roll -40 gives nRot 180 and
			// nAngle 40.
			if( Math.abs(fLandrot) < Math.abs(fPortrot) ){
				if(event.values[2]>0)  nRot = 0;
				else nRot = 180;
				nAngle = (int) Math.abs(event.values[2]);
			}else{
				if(event.values[1]>0)  nRot = 270;
				else nRot = 90;
				nAngle = (int) Math.abs(event.values[1]);
			}
			// When bFace is set, nFace 180 swaps 0 and 180, and nFace 0 swaps 90 and 270.
			if(bFace){
				if(nFace == 180){
					if(nRot == 0) nRot = 180;
					else if(nRot ==180) nRot = 0;
				}
				if(nFace == 0){
					if(nRot == 90) nRot = 270;
					else if(nRot == 270) nRot = 90;
				}
			}
			buttonangl(nRot);
		}
	}
	
	public void onAccuracyChanged(Sensor s, int i)
	{
	}

	/**
	 * Static, so the last applied button angle is shared by every instance of the activity.
	 */
	static private int nOldang;
	private void makeButton(){


        mZoomControls = (ZoomControls)findViewById(R.id.zoom_id);
        mZoomControls.setOnZoomInClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	mPreview.onZoomChange(true);
            }
        });
        mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	mPreview.onZoomChange(false);
            }
        });
        // Hidden until setZoominfo decides zoom is available.
        mZoomControls.setVisibility(View.GONE);
		cameraControls = findViewById(R.id.mainlayout);
		shutterBtn    = (ImageButton) findViewById(R.id.shutter_btn_id);
        shutterBtn.setOnClickListener(this);		
        cameraclosBtn = (ImageButton) findViewById(R.id.camera_res_id);
        cameraclosBtn.setOnClickListener(this);		
        anglemesview = (TextView)findViewById(R.id.anglemes);
        int nf = View.GONE;
        if(getphantmode().booleanValue()) nf = View.VISIBLE;
        anglemesview.setVisibility(nf);
        messagelBtn  = (ImageButton) findViewById(R.id.camera_l_id);
        messagerBtn  = (ImageButton) findViewById(R.id.camera_r_id);
        messagerBtn.setVisibility(View.GONE);
        afBtn = (ImageButton) findViewById(R.id.af_btn_id);
        afBtn.setOnClickListener(this);		
		if(bafmode) afBtn.setImageResource(R.drawable.af_on);
		else        afBtn.setImageResource(R.drawable.af_off);
		// With no autofocus hardware the mode is forced off and saved, so the shutter paths that
		// read getcameraafmode never start the timer.
		if( !hasFeatureAutoFocus(getApplicationContext())){
			bafmode = false;
			setcameraafmode(bafmode);
			afBtn.setVisibility(View.GONE);
		}
		flashBtn = (ImageButton) findViewById(R.id.flash_btn_id);
        flashBtn.setOnClickListener(this);		
        if(nFlashMode == 0) 		flashBtn.setImageResource(R.drawable.flash_off);
        else if(nFlashMode == 1) flashBtn.setImageResource(R.drawable.flash_on);
        else if(nFlashMode == 2) flashBtn.setImageResource(R.drawable.flash_auto);
        sizeBtn = (ImageButton) findViewById(R.id.size_id);
        sizeBtn.setOnClickListener(this);		
        // Stays hidden until SizebuttonVisible is called.
        sizeBtn.setVisibility(View.GONE);
        // Keeps the control layout above the preview and overlay views.
        cameraControls.bringToFront();
    }

    public void onClick(View v) {
    	switch(v.getId()) {
    	case R.id.size_id:
    		setresolution();
			break;
    	case R.id.shutter_btn_id:
    		// With AF mode on, only the first press while bStart is false starts the fallback
    		// timer; later presses still call onshutter.
    		if(getcameraafmode())if( !bStart) timeron();
    		bStart = true;
    		mPreview.onshutter();
			break;
    	case R.id.af_btn_id:
    		if(bafmode){
    			bafmode = false;
    			afBtn.setImageResource(R.drawable.af_off);
    		}else{
    			bafmode = true;
    			afBtn.setImageResource(R.drawable.af_on);
    		}
    		setcameraafmode(bafmode);
			break;
    	case R.id.flash_btn_id:
    		nFlashMode++;
    		if(nFlashMode>2) nFlashMode = 0; 
    		// Auto mode is skipped when nFlash lacks bit 0x2, e.g. with nFlash = 1 the sequence is
    		// 0 → 1 → 0.
    		if(nFlashMode == 2) if( (nFlash&0x2) == 0) nFlashMode = 0; 
            if(nFlashMode == 0) 		flashBtn.setImageResource(R.drawable.flash_off);
            else if(nFlashMode == 1) flashBtn.setImageResource(R.drawable.flash_on);
            else if(nFlashMode == 2) flashBtn.setImageResource(R.drawable.flash_auto);
            setcameraflashmode(nFlashMode);
            mPreview.onflash(nFlashMode); 
    		break;
    	case R.id.camera_res_id:
			cameraclose(0);
    		break;
    	}
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
		// Only key-down events are handled; the camera and volume keys fire the shutter and are
		// consumed, so the volume does not change.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
	    	int key = event.getKeyCode();
			switch(key){
			case KeyEvent.KEYCODE_CAMERA:
    		case KeyEvent.KEYCODE_VOLUME_DOWN:
    		case KeyEvent.KEYCODE_VOLUME_UP:
        		if(getcameraafmode())if( !bStart) timeron();
        		bStart = true;
        		mPreview.onshutter();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
    }
    
	public void buttonangl(int nang){
		// On the SDK path the system rotates the screen, so the icons stay upright at 0; otherwise
		// 90 maps to -90, 270 to 90, and 0 and 180 pass through.
		if(bSDK) nang = 0;
		if( nang == 90) nang = -90;
		else if( nang == 270) nang = 90;
		if(bFace)
			if( nang == 90 || nang == -90) nang = -nang;		
		// setRotation is called only when the angle changes, which avoids redundant work at the
		// sensor rate.
		if(nOldang != nang){
			flashBtn.setRotation(nang);
			sizeBtn.setRotation(nang);
			afBtn.setRotation(nang);
			messagelBtn.setRotation(nang);
			messagerBtn.setRotation(nang);
			anglemesview.setRotation(nang);
			nOldang = nang;
		}
	}

	/**
	 * Fits an x-by-y preview into the display while keeping its aspect ratio, and centres it along
	 * the other axis using integer arithmetic.
	 */
	public void cpreviewchg(int x,int y){
		Display disp = getWindowManager().getDefaultDisplay();
		int  dispx = disp.getWidth();
		int  dispy = disp.getHeight();
		int top,left;
		int rx = dispx, ry = dispy;
		// In portrait the camera frame is rotated, so x is matched to the display height, e.g. a
		// 720x1280 display with 640x480 gives ry = 720*640/480 = 960 and top = 160.
		if(bSDK && ( x <= y || dispx <= dispy)){
			// portrait: the preview is shown rotated, x runs vertically
			if( dispy*y > dispx*x ){
				ry = (dispx*x)/y;
				top = (dispy - ry)/2;
				left = 0;
			}else{
				rx = (dispy*y)/x;
				left = (dispx - rx)/2;
				top = 0;
			}
		}else{
			// In landscape, e.g. a 1280x720 display with 640x480: 1280*480 ≥ 720*640, so rx = 960
			// and left = 160.
			if( dispx*y >= dispy*x ){
				rx = (dispy*x)/y;
				left = (dispx - rx)/2;
				top = 0;
			}else{
				ry = (dispx*y)/x;
				top = (dispy - ry)/2;
				left = 0;
			}
		}
		FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(rx,ry);
		parms.setMargins(left, top, 0, 0);
		mPreview.setLayoutParams(parms);
		// The overlay gets the same layout parameters as the preview so that their coordinates
		// line up.
		overlay.setLayoutParams(parms);
		prvrct[0] = left;
		prvrct[1] = top;
		prvrct[2] = rx;
		prvrct[3] = ry;
		// Called only after the new size and prvrct are set.
		mPreview.getmaxzoom();
	}
	public void timeron(){
    	// A daemon timer, so it does not keep the process alive.
    	timer = new Timer(true);
		final Handler handler = new Handler();
		timer.schedule(new TimerTask() {
			public void run() {
				// TimerTask runs on the timer thread; the Handler is bound to the caller's looper,
				// so the capture runs back on that thread.
				handler.post(new Runnable() {
					public void run() {
						// If the normal capture has already cleared bStart, the tick does nothing
						// and the timer keeps firing every 8 seconds until timeroff.
						if(bStart){
							mPreview.onshutterimid();
							bStart = false;
							timeroff();
						}
					}
				});
			}
		}, 8000, 8000);//8 sec       	
    }

	public static boolean hasFeatureAutoFocus(Context context){
        Context appContext = context.getApplicationContext();
        PackageManager pm = appContext.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    public void timeroff(){
    	// Clearing bStart first makes any tick that is already queued do nothing.
    	bStart = false;
    	if(timer != null) timer.cancel();
    }
    
    public void setZoominfo(String info){
    	// Zoom controls appear only when info is non-null and the "camera_zoom" preference is on;
    	// onZoomChange(false) is sent once right after showing them.
    	if(info!=null && this.getcamerazoommode()){
    		mZoomControls.setVisibility(View.VISIBLE);
			mPreview.onZoomChange(false);
    	}else{
    		mZoomControls.setVisibility(View.GONE);
    	}
    }
    
    public void setFlashinfo(){
    	if(nFlash == 0) flashBtn.setVisibility(View.GONE);
    	else{
    		flashBtn.setVisibility(View.VISIBLE);
    		// Re-sends the saved mode to the preview when the flash button becomes visible, unless
    		// the mode is off.
    		if(nFlashMode > 0) mPreview.onflash(nFlashMode);
    	}
    }

    public void messageright(){
        messagelBtn.setVisibility(View.GONE);
        messagerBtn.setVisibility(View.VISIBLE);
    }

    public ContentResolver getcr() {
        return getContentResolver();
    }

    public Boolean getphantmode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	return prefs.getBoolean("phant_mode", false);
   }
    
    public void saveuri(String s,String v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( s , v );
        editor.commit();    	
    }

    public void savegallerielist(String list){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("list_gallerie", list);
        editor.commit();    	
    }

    public String getstoragepath() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	return prefs.getString("storagepath", "");
	}

    /**
     * Missing or unparsable values give 85, and the result is clamped to 30..100, e.g. "20" gives
     * 30.
     */
    public int getjpegquality() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	String tmp= prefs.getString("jpeg_quality", "85");
    	int a;
    	try {
			a = Integer.parseInt(tmp);
    	} catch (NumberFormatException nfe) {
			a = 85;
    	}
    	if( a < 30 ) a = 30;
    	if( a > 100 ) a = 100;
    	return a;
	}

    public void errormessage(){
		// Posting to the main looper lets this be called from any thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
				public void run() {
				Toast.makeText(getApplicationContext(), getString(R.string.startpreviewfailed), Toast.LENGTH_SHORT).show();
				}
			});
    }
 
	/**
	 * Returns column 1 of the first row, or null when the query has no rows.
	 */
	public String UritoFilename(Uri uriFromIntent){
		Cursor cursor = this.managedQuery(uriFromIntent, null, null, null, null);
		if(cursor.getCount() == 0) return null;
		cursor.moveToFirst();
		String szFilePath = cursor.getString(1);
		// The activity would requery a managed cursor on restart, so it stops managing it first.
		stopManagingCursor(cursor);
		cursor.close();
		return szFilePath;
	}

	public void setautoadjmode(boolean b){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("auto_adjust", b);
        editor.commit();    	
	}
	private void setcameraafmode(boolean b) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("camera_af", b);
        editor.commit();    	
	}

	private void setcameraflashmode(int var) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("camera_flash", var);
        editor.commit();    	
	}
	
    public Boolean getHTC(){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	return prefs.getBoolean("bHTC", false);
    }

    public Boolean getLG(){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	return prefs.getBoolean("bLG", false);
    }

	public Boolean getcameraafmode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	return prefs.getBoolean("camera_af", false);
	}
	
	/**
	 * The default "1" matches neither 2 nor 3, so onCreate keeps the landscape lock.
	 */
	public int getcamerarot() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	return Integer.parseInt(prefs.getString("camerarot2", "1"));
	}

	public int getcameraflashmode(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getInt("camera_flash", 0);
    }

	public Boolean getcameragridmode(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	return prefs.getBoolean("camera_grid", false);
	}
	
	/**
	 * Writes the value back so the key is stored with its default of true on first read;
	 * getautomode does the same.
	 */
	public Boolean getlevelmode(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	Boolean b = prefs.getBoolean("level", true);
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("level", b);
        editor.commit();    	
		return b;
    }

	public Boolean getautomode(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean b = prefs.getBoolean("auto", true);
   		SharedPreferences.Editor editor = prefs.edit();
   		editor.putBoolean("auto", b);
    	editor.commit();   		
    	return b;
    }

	public int getcameraid(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getInt("cameraid", 0);
	}

	/**
	 * Always resets the stored camera id to 0.
	 */
	public void setcameraid(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("cameraid", 0);
		editor.commit();    	
	}

	public Boolean getcamerazoommode(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	return prefs.getBoolean("camera_zoom", false);
	}

    /**
     * Id 0 or below uses "camera_resolution", ids 1 and 2 have their own keys, and every id above
     * 2 shares "camera_resolution3"; setresolution(int) uses the same mapping.
     */
    public int getresolution() {
    	int cid = getcameraid();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int resu;
        if(cid == 1){
			resu = prefs.getInt("camera_resolution1", 0);
		}else if(cid == 2){
			resu = prefs.getInt("camera_resolution2", 0);
		}else if(cid > 2){
			resu = prefs.getInt("camera_resolution3", 0);
		}else{
			resu = prefs.getInt("camera_resolution", 0);
		}
    	return resu;
	}

    public void setresolution(int var) {
    	int cid = getcameraid();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		if(cid == 1){
			editor.putInt("camera_resolution1", var);
		}else if(cid == 2){
			editor.putInt("camera_resolution2", var);
		}else if(cid >2){
			editor.putInt("camera_resolution3", var);
		}else{
			editor.putInt("camera_resolution", var);
		}
		editor.commit();    	
	}

    public void setcamerainfo(String key,String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( key, value);
        editor.commit();    	
	}

    public void SizebuttonVisible() {
        if(sizeBtn != null) sizeBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Choosing an item only updates resUtmp; OK saves it for the current camera and asks the
	 * preview to apply it.
	 */
	public void setresolution() {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		String[] lstResolutions = new String[resC];
		resUtmp = resU;
		for (int i=0; i<resC; i++){
			lstResolutions[i] = "W=" + resX[i] + " , H=" + resY[i]; 
		}
		alertDlg.setTitle(R.string.pic_size);
		alertDlg.setSingleChoiceItems(lstResolutions, resU-1,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {                
            	resUtmp = id + 1;
            }
        });
		alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				resU = resUtmp;
				setresolution(resU);
				mPreview.setnewresolution();
        	}
        });
		alertDlg.setCancelable(true);
		alertDlg.create().show();
	}

    /**
     * The target box is 900x500, or twice the requested size capped at those limits when both
     * sides exceed 200, e.g. 300x250 gives 600x500.
     */
    public Bitmap uri2bitmap(Uri uri,int maxwidth,int maxheight){
    	int w,h;
    	w = IMAGE_SIZE_MAX_X;
    	h = IMAGE_SIZE_MAX_Y;
    	if(maxwidth > 200 && maxheight > 200){
    		w = Math.min(maxwidth * 2,IMAGE_SIZE_MAX_X);
    		h = Math.min(maxheight * 2,IMAGE_SIZE_MAX_Y);
    	}
    	ContentResolver cr = getContentResolver();
    	InputStream in = null;
    	boolean bOk = false;
    	//最終的に使う画像
    	Bitmap bmp = null;
    	// Two passes: the first decodes only the bounds to pick a sample size, the second reopens
    	// the stream and decodes the pixels.
    	try{
    		// 画像のサイズを調べる
    		BitmapFactory.Options opt = new BitmapFactory.Options();
    		opt.inJustDecodeBounds = true;
    		in = cr.openInputStream(uri); 
    		BitmapFactory.decodeStream(in, null, opt);
    		in.close();    		
    		// 画像サイズを縮小する比率を計算
    		// w,h 以下の大きさになるように縮小する
    		int scaleW = opt.outWidth / w + 1;
    		int scaleH = opt.outHeight / h + 1;
    		int scale  = Math.max(scaleW, scaleH);
    		// Values 3, 5-7, 9-15 and 17-31 are raised to the next power of two; 32 and above are
    		// left unchanged.
    		if(scale == 3) scale = 4;
    		if(scale > 4 && scale < 8) scale = 8;
    		if(scale > 8 && scale < 16) scale = 16;
    		if(scale > 16 && scale < 32) scale = 32;
    		opt = new BitmapFactory.Options();
    		opt.inJustDecodeBounds = false; // 画像を読み込む
    		opt.inSampleSize = scale;
    		in = cr.openInputStream(uri); 	     		
    		bmp = BitmapFactory.decodeStream(in, null, opt);    		
    		in.close();
    		bOk = true;
    	}catch (Exception e){
    		
    	}
    	// Any exception closes the stream if it was opened and returns null.
    	if(!bOk) {
    		if( in != null ) {
    			try {
    				in.close();
    			}catch (Exception e){
    				
    			}
    		}
    		if(bmp != null) {
    			bmp.recycle();
    			bmp = null;
    		}
    	}
    	return bmp;
    }
 
	public void drawnewimagemain(Bitmap bmp){
		overlay.drawnewimage(bmp);			
	}

	/**
	 * Only result 1 stores "resok" = "1" before finishing; the close button passes 0.
	 */
	public void cameraclose(int result) {
		if(result == 1) saveuri("resok", "1");
		finish();
	}

}
