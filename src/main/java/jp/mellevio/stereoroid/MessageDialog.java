/*
 * Shows an information alert with a fixed title, the system info icon, the given string resource
 * as its message and one button that closes it.
 */
package jp.mellevio.stereoroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

class MessageDialog {
	
    public void show(Context context, int messageCode) {
    	
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setMessage(messageCode);
        ad.setTitle(R.string.sample_irda_info);
        ad.setIcon(android.R.drawable.ic_dialog_info);
        ad.setNegativeButton(R.string.sample_irda_ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Cancel closes the alert without any other action.
                	dialog.cancel();
                }
        });
        ad.create();
        ad.show();
        
 
    }
}
