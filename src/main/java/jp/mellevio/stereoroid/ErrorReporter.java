/*
 * Installs itself as the process's default uncaught-exception handler: on a crash it writes a BUG
 * file in private app storage holding package version, memory figures, camera settings kept in
 * shared preferences, device details and the stack trace, then hands the exception to the handler
 * that was in place before. On a later start bugreport looks for that file and either offers to
 * turn off the high-resolution preference, when the crash was flagged as out-of-memory in that
 * mode, or offers to email the report with its first line as subject. Every static helper reads
 * preferences through sContext, so setup must run first.
 */
package jp.mellevio.stereoroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

class ErrorReporter implements Thread.UncaughtExceptionHandler {

  private static final String BUG_FILE = "BUG";
  /**
   * Recipient of the report email built in bugreport.
   */
  private static final String MAIL_TO = "mailto:bugs@mail.example";

  private static ActivityManager.MemoryInfo sMemoryInfo = new ActivityManager.MemoryInfo();
  private static PackageInfo sPackageInfo = null;
  private static Context sContext = null;
  /**
   * Captured when the class is initialised, which happens before setup replaces the default
   * handler, so it holds the previous one.
   */
  private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

  public static void setup(final Context context) {
    // Only the application context is stored, so the static field does not keep the passed
    // activity.
    final Context appContext = context.getApplicationContext();

    // If the lookup fails sPackageInfo stays null and the report header prints the unknown form.
    try {
      sPackageInfo = appContext.getPackageManager()
          .getPackageInfo(appContext.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
    }
    sContext = appContext;

    Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter());
  }

  /**
   * Besides the resolution, clears the stored "uril" and "urir" strings; commit writes
   * synchronously.
   */
  public static void setresolution(int reso) {
	    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(sContext).edit();
		edit.putInt("camera_resolution", reso);
	    edit.putString("uril", null);
	    edit.putString("urir", null);
		edit.commit();
  }
  
  /**
   * "doublereso" reads as true until sethighreso stores false; nothing here sets it back to true.
   */
  public Boolean gethighreso() {
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sContext);  
	  return prefs.getBoolean("doublereso", true);
  }
  
  public static void sethighreso() {
	    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(sContext).edit();
	    edit.putBoolean("doublereso",false);
		edit.commit();
  }
  
  /**
   * "oomerror" is written by uncaughtException and read by bugreport on the next start.
   */
  public static Boolean getoom() {
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sContext);
	  
	  return prefs.getBoolean("oomerror", false);

  }

  public static void setoom(boolean mode) {
	    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(sContext).edit();
	    edit.putBoolean("oomerror", mode);
		edit.commit();
  }

  /**
   * Missing keys yield an empty string, so the report shows empty values rather than failing.
   */
  public String getcamerainfo(String pname){
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sContext);  
	  return prefs.getString(pname, "");
  }
  
  /**
   * Does nothing without a BUG file; otherwise it clears StereoRoid.uril and urir and resets the
   * resolution before either dialog. The cast requires the activity to be a StereoRoid.
   */
  public static void bugreport(final Activity activity) {
    final File file = activity.getFileStreamPath(BUG_FILE);
    
    if (!file.exists()) {
      return;
    }
    
    final StereoRoid act = (StereoRoid)activity;
    StereoRoid.uril = null;
    StereoRoid.urir = null;
    setresolution(0);

    if (getoom()){
    	
    	// The flag is reset and the file deleted first, so the out-of-memory dialog appears once
    	// and no email is offered for that crash.
    	setoom(false);
	    file.delete();
	    new AlertDialog.Builder(activity)
	            .setIcon(R.drawable.icon)
	            .setTitle("OutOfMemory Error with Ultra Highreso mode")
	            .setMessage("Tern off Ultra High resolution option ?")
	            .setPositiveButton("Turn off", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	
	                	sethighreso();
	                	
	                }
	            })
	            .setNegativeButton("Don't change", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                }
	            })
	            .show();

	    return;
	    
    }else{
    	
	    // Renaming keeps a later start from finding BUG again; the report's first line, the
	    // "[BUG]" header, becomes the subject, and an empty file leaves the subject null.
	    final File transfer = activity.getFileStreamPath(BUG_FILE + ".txt");
	    file.renameTo(transfer);
	
	    String subject = null;
	    final StringBuilder body = new StringBuilder();
	    try {
	      final BufferedReader reader = new BufferedReader(new FileReader(transfer));
	      
	      String line;
	      for (;(line = reader.readLine()) != null;) {
	        if (subject == null) {
	          subject = line;
	        } else {
	          body.append(line).append("\n");
	        }
	      }
	      reader.close();
	    } catch (Exception e) {
            e.printStackTrace();
        }
	    
	    final String mailSubject = subject;
	    new AlertDialog.Builder(activity)
	        .setIcon(R.drawable.icon)
	        .setTitle(R.string.bug_report)
	        .setMessage(R.string.bug_report_message)
	        .setPositiveButton(R.string.bug_report_positive_button, new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(final DialogInterface dialog, final int which) {
	            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse(MAIL_TO))
	              .putExtra(Intent.EXTRA_SUBJECT, mailSubject)
	              .putExtra(Intent.EXTRA_TEXT, body.toString());
	            activity.startActivity(email);
	          }
	        })
	        .setNegativeButton(R.string.bug_report_negative_button, new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(final DialogInterface dialog, final int which) {
	          }
	        })
	        .show();
    	
    }
  }
  
  
  @Override
  public void uncaughtException(final Thread thread, final Throwable throwable) {
	throwable.printStackTrace();

    // Only counted as out-of-memory when the high-resolution preference is still on; the match is
    // on the text of toString, which includes the class name. Any other crash clears the flag.
    if (throwable.toString().indexOf("OutOfMemory") != -1 && gethighreso()) {
    	setoom(true);
    } else {
    	setoom(false);    	
    }

  	boolean hireso = gethighreso();
    	
    try {
      // MODE_PRIVATE overwrites the previous file, so only the latest crash is kept.
      PrintWriter writer = new PrintWriter(sContext.openFileOutput(BUG_FILE, Context.MODE_PRIVATE));
      if (sPackageInfo != null) {
        writer.printf("[BUG][%s] versionName:%s, versionCode:%d\n", sPackageInfo.packageName,
            sPackageInfo.versionName, sPackageInfo.versionCode);
      } else {
        writer.printf("[BUG][Unkown]\n");
      }
      
      // Each memory section has its own try, so a failure there still lets the rest of the report
      // be written.
      try {
	     Runtime runtime = Runtime.getRuntime();
	      writer.printf("Runtime Memory: total: %dKB, free: %dKB, used: %dKB\n",
	    		  runtime.totalMemory() / 1024, 
	    		  runtime.freeMemory() / 1024,
	    		  ( runtime.totalMemory() - runtime.freeMemory()) / 1024);

      } catch (final Exception e) {
    	  e.printStackTrace();
      }

      try {
	      ActivityManager am = (ActivityManager)sContext.getSystemService(Context.ACTIVITY_SERVICE);
	      am.getMemoryInfo(sMemoryInfo);
	      writer.printf("availMem: %dKB, lowMemory: %b\n",
	    		  sMemoryInfo.availMem / 1024,
	    		  sMemoryInfo.lowMemory);
      } catch (final Exception e) {
    	  e.printStackTrace();
      }
    	    
      writer.printf("picture-size : " + getcamerainfo("picture-size") + "\n");
      writer.printf("preview-size : " + getcamerainfo("preview-size") + "\n");
      
	  writer.printf("picture-size-values : " + getcamerainfo("picture-size-values") + "\n");
      writer.printf("preview-size-values : " + getcamerainfo("preview-size-values") + "\n");
      writer.printf("jpeg-quality : " + getcamerainfo("jpeg-quality") + "\n");
      writer.printf("DEVICE: %s\n", Build.DEVICE);
      writer.printf("MODEL: %s\n", Build.MODEL);
      writer.printf("VERSION.SDK: %s\n", Build.VERSION.SDK);
      writer.printf("High resolution mode ;" + hireso + "\n");

      writer.println("");
      throwable.printStackTrace(writer);
      writer.close();
    } catch (final Exception e) {
    	e.printStackTrace();
    }
    
    // After writing, the crash is passed on to the previous handler.
    sDefaultHandler.uncaughtException(thread, throwable);
  }
}
