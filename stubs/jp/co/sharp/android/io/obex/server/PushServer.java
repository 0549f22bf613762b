package jp.co.sharp.android.io.obex.server;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the maker's infrared OBEX push server library, which can't be had here. It reaches
 * no infrared port. A run plays the sending device with offer(): the file then arrives through the
 * broadcasts that the library sends, in their order (CONNECTION_STATUS, PUT_STARTED with the
 * file's name, and PUT_FINISHED once accept has written it). After disconnect nothing arrives.
 */
public class PushServer {

	private static final String ACTION = "jp.co.sharp.android.io.obex.server.intent.action.";
	private static PushServer sConnected;
	private Context mContext;
	private File mOffered;

	public void connect(int mode) {
		sConnected = this;
	}

	public void disconnect() {
		if(sConnected == this) sConnected = null;
		mOffered = null;
	}

	/**
	 * The sending device offers a file. Returns false when no server waits for one.
	 */
	public static boolean offer(Context context, File file) {
		PushServer server = sConnected;
		if(server == null) return false;
		server.mContext = context.getApplicationContext();
		server.mOffered = file;
		server.send(new Intent(ACTION + "CONNECTION_STATUS").putExtra("status", 1).putExtra("result", 0));
		server.send(new Intent(ACTION + "PUT_STARTED").putExtra("name", file.getName()));
		return true;
	}

	/**
	 * Writes the offered file's bytes to path. A failed copy finishes with result -1.
	 */
	public void accept(String path) {
		if(sConnected != this || mOffered == null) return;
		int result = 0;
		try {
			InputStream in = new FileInputStream(mOffered);
			OutputStream out = new FileOutputStream(path);
			byte[] buf = new byte[8192];
			for(int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			in.close();
			out.close();
		} catch(IOException e) {
			result = -1;
		}
		mOffered = null;
		send(new Intent(ACTION + "PUT_FINISHED").putExtra("result", result));
	}

	private void send(Intent intent) {
		mContext.sendBroadcast(intent);
	}
}
