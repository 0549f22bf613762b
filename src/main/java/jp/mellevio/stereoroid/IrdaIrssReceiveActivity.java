/*
 * Receives a file pushed through PushServer and stores it in the fixed folder ST_DIR. The receive
 * button shows a spinner, registers mBroadcastReceiver for four server actions and asks a new
 * PushServer to connect. When a PUT starts, the receiver picks the target path and calls accept on
 * it; when the PUT finishes, it reports the result. Default shared preferences carry state out of
 * this screen: "resok" is cleared on create and set to "1" only on success, while "uril", "urir"
 * and "orient" describe the received file. mPushServer is shared by the cancel button, the
 * receiver and onStop, and each of them may set it to null.
 */
package jp.mellevio.stereoroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;

import java.io.File;
import java.io.IOException;

import jp.co.sharp.android.io.obex.server.PushServer;

public class IrdaIrssReceiveActivity extends Activity {

        /**
         * Ends with a slash so file names can be appended directly; checkfolder creates it on
         * demand.
         */
        private static final String ST_DIR = "/sdcard/3DSteroidSH/From_irda/";
 	ProgressDialog mProgressDialog = null;
    	PushServer  mPushServer = null;
    	/**
    	 * Becomes true on the first receiving() call, so the receiver is registered at most once
    	 * and onDestroy unregisters it only when it was registered.
    	 */
    	private boolean mRegistered = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.sample_irda_irss_receive);
            
            // A reader of "resok" sees null unless a later PUT_FINISHED reports result 0.
            saveuri("resok", null);   //OK否を初期化
            checkfolder();
            
            ImageButton button = (ImageButton)findViewById(R.id.receive_close);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    
                	finish();
                }
            });

            button = (ImageButton)findViewById(R.id.receive_receive);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view)  {
                	//2.1) 接続待ち状態にするメソッドを呼び出す
                	showProgress();
        		   	// showProgress runs first so mProgressDialog exists before any
        		   	// CONNECTION_STATUS broadcast dismisses it.
        		   	receiving();        
                }
            });
            
            CheckBox cb = (CheckBox)findViewById(R.id.checkmpo);
            // With no stored value, getmpomode returns true, so received files get the .MPO name
            // by default.
            cb.setChecked(getmpomode());
            
            cb.setOnClickListener(new OnClickListener() {
            	 public void onClick(View v) {
            		 CheckBox nowcb= (CheckBox)v;
                 if (nowcb.isChecked() == true) {
                	// Perform action on clicks, depending on whether it's now checked
                	 setmpomode(true);
                 } else {
                	 setmpomode(false);
                 }
             }
            });
                       
         }
        
 
        /** 
         * onStop
         *
         */
        @Override
        protected void onStop() {
        	super.onStop();
        	// Ends any pending wait when the screen is hidden; the null lets the cancel button and
        	// the -8 branch of the receiver skip their own work on the server.
        	if (mPushServer != null) {
        		mPushServer.disconnect();
        		mPushServer = null;
        	}
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        protected void onDestroy() {
        	super.onDestroy();
        	// Unregistering a receiver that was never registered throws IllegalArgumentException,
        	// hence the flag check.
        	if (mRegistered) unregisterReceiver(mBroadcastReceiver);
        }
        

       
       /**
        * commit writes synchronously, so the next getmpomode call, including one in the receiver,
        * sees the new value.
        */
       private void setmpomode(boolean bmpo) {
    		
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    		SharedPreferences.Editor ed = sp.edit();
    		ed.putBoolean("mpomode", bmpo);
    		ed.commit();	
    	} 
       
       public Boolean getmpomode() {
    		
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    		return sp.getBoolean("mpomode", true);
    	} 
       
       /**
        * Writes a string, or null, under any key in default preferences; commit finishes before
        * finish() closes the screen.
        */
       public void saveuri(String tagname,String stnri) {
    		
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    		SharedPreferences.Editor ed = sp.edit();
    		ed.putString(tagname, stnri);
    		ed.commit();	
    	} 
    	 private void checkfolder() { 
			 //フォルダが存在しないときは作成する		 
    		 
    		 try {      
    			 	// createNewFile throws IOException when the folder is missing, and only then
    			 	// are the folders made; when the probe file is created, it is deleted at once.
    			 	File file = new File(ST_DIR+"test.txt"); 
    			 	file.createNewFile(); 
    			 	file.delete();
    		    } catch (IOException ioe) {
        		       	File folder = new File(ST_DIR);
        		       	folder.mkdirs();         
    		    }    		 
    	}
    	/**
    	 * Cuts the name at its last dot. For example, "IMG001.JPG" (dot at index 6) gives pointpos
    	 * 7 and returns "IMG001". A name without a dot, shorter than 2 characters or null comes
    	 * back unchanged. ".a" becomes "".
    	 */
    	private String Getfilenamewoext(String filename) {
    		//ファイル名から拡張子を取り除く
    		int i,pointpos=0;
    		if (filename != null && filename.length()>=2){ 
    		// Scans from the last character backwards, so the dot found is the last one.
    		for(i=0;i<filename.length();i++){
    			if(filename.charAt(filename.length()-1-i)=='.'){
    				pointpos = filename.length()-i;
    				// Forces the loop to end after the first hit.
    				i=filename.length();
    			}						
    		}
    		// A found dot always yields pointpos of at least 1, so 0 means no dot.
    		if (pointpos !=0){
    			filename=filename.substring(0, pointpos-1);

    		} 			
    	}
    		return(filename);
    	}

        private void showProgress() {
            // create
            this.mProgressDialog = new ProgressDialog(this);
            
 
           this.mProgressDialog.setTitle(R.string.sample_irda_title);
            this.mProgressDialog.setMessage(getResources().getString(R.string.sample_irda_wait));
            // Back cannot dismiss the spinner; only the cancel button or a broadcast closes it.
            this.mProgressDialog.setCancelable(false);
            this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.mProgressDialog.setButton(getResources().getString(R.string.sample_irda_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Cancel disconnects the server and drops it, so a later -8 status shows no
                	// failure message.
                	if (mPushServer != null) {
                		mPushServer.disconnect();
                		mPushServer = null;
                	}
                	mProgressDialog.dismiss();
                }
            });
 
            // show
            this.mProgressDialog.show();
         }
        
        
        public void receiving() {
        	
    		//2) Intent を生成（インテントに接続メソッド（PushServer#connect メソッド）受付のアクション名を指定
    		IntentFilter filter = new IntentFilter();
    		// These four actions match the branches in mBroadcastReceiver; PUT_PROGRESS is
    		// received but ignored.
    		filter.addAction("jp.co.sharp.android.io.obex.server.intent.action.CONNECTION_STATUS");
    		filter.addAction("jp.co.sharp.android.io.obex.server.intent.action.PUT_STARTED");
    		filter.addAction("jp.co.sharp.android.io.obex.server.intent.action.PUT_PROGRESS");
    		filter.addAction("jp.co.sharp.android.io.obex.server.intent.action.PUT_FINISHED");
    		//3) BroadcastReceiver をコンテキストに登録 (once; onDestroy releases it)
    		if (!mRegistered) this.registerReceiver(mBroadcastReceiver, filter);
    		mRegistered = true;
    		//4) 受信サービスのクラス（PushServer）を生成			
    		this.mPushServer = new PushServer();
    		//5) 受信サービスに接続
    		this.mPushServer.connect(1);
        }
        
        private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("jp.co.sharp.android.io.obex.server.intent.action.CONNECTION_STATUS")) {
                    // 接続／切断の状態を受信
                    int status = intent.getIntExtra("status", 3);
                    int result = intent.getIntExtra("result", -1);
                    
                    if (status == 3) {
                        // result の値によっては、即座にエラーが発生する可能性があるのでチェックする
                        if (result != 0) {
                            // Only result -8 shows a message, and only while mPushServer is still
                            // set, which is not the case after cancel or onStop.
                            if (result == -8) {
                                MessageDialog info = new MessageDialog();
                                if (mPushServer != null) {
                                info.show(context, R.string.sample_irda_connect_failed);
                                }
                            }
                        }
                        // Any status-3 broadcast closes the spinner and drops the server, whatever
                        // the result.
                        mProgressDialog.dismiss();
                        mPushServer = null;
                    }
                } else if (action.equals("jp.co.sharp.android.io.obex.server.intent.action.PUT_STARTED")) {
                    // データ受信が開始された
                    String name = intent.getStringExtra("name");
                    // Keeps only the last path segment, so the sender's folders never reach
                    // ST_DIR.
                    if (name != null) {
                        // 送信側のパス部分は使わずファイル名のみを使う
                        name = new File(name).getName();
                    }
                    // 受信ファイルパスを決定
                     String filepath;
                    if (getmpomode()==true){
                    	// For example, with MPO mode on, "IMG001.JPG" becomes ST_DIR +
                    	// "IMG001.MPO"; with it off, the sent name is kept.
                    	filepath = ST_DIR + Getfilenamewoext(name)+".MPO"; 
                    } else {
                    	filepath = ST_DIR  + name;
                    }
                    
                    File file = new File(filepath);
                    Uri baseuri=Uri.fromFile(file);
				 	saveuri("uril", baseuri.toString());   //受信ファイル位置保存
				 	saveuri("urir", null);
				 	saveuri("orient", "0");
                    
                    // 受信処理開始
                    mPushServer.accept(filepath);
                } else if (action.equals("jp.co.sharp.android.io.obex.server.intent.action.PUT_PROGRESS")) {
                    // 受信進捗状況を通知
                    
                } else if (action.equals("jp.co.sharp.android.io.obex.server.intent.action.PUT_FINISHED")) {
                    // 受信完了を通知
                    int result = intent.getIntExtra("result", -1);
                    // On result 0 the flag is stored before finish(), so it is in place when this
                    // screen closes; on any other result the screen stays open.
                    if (result == 0) {
                        MessageDialog info = new MessageDialog();
                        info.show(context, R.string.sample_irda_receive_success);
                       
                        saveuri("resok", "1");
                        finish();
                    } else {
                        // 受信失敗した場合も、BRでリザルトが通知される
                        MessageDialog info = new MessageDialog();
                        info.show(context, R.string.sample_irda_receive_failed);
                    }
                }
            }
        };
 
    }
