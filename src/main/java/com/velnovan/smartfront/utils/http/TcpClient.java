/*
 * A TCP client run on its own thread. run connects, then blocks while relaying each chunk it reads
 * as an app-local broadcast through broadcastReceived. TcpServer uses the same method for its
 * clients. Other threads call send, which writes newline-terminated UTF-8 through the volatile
 * stream. When the connection ends or fails, closeSelf clears that stream and closes the socket,
 * after which send does nothing.
 */
package com.velnovan.smartfront.utils.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velnovan.smartfront.utils.db.CoreConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * TCP客户端: 收到的每段文字以本应用内广播 "tcpServerReceiver" 发出
 */
public class TcpClient implements Runnable {

	private final String serverIP;
	private final int serverPort;
	private Socket socket;
	/**
	 * volatile so send on another thread sees both the stream set in run and the null set by
	 * closeSelf.
	 */
	private volatile OutputStream out;

	public TcpClient(String ip, int port) {
		serverIP = ip;
		serverPort = port;
	}

	@Override
	public void run() {
		try {
			// Connection failures are IOExceptions, so they are only logged before closeSelf runs.
			socket = new Socket(serverIP, serverPort);
			out = socket.getOutputStream();
			// Blocks here until the peer closes the connection or the socket is closed.
			broadcastReceived(socket.getInputStream(), CoreConfig.mainContext);
		} catch (IOException e) {
			Log.i("TcpClient", "closed: " + e.getMessage());
		} finally {
			closeSelf();
		}
	}

	/**
	 * 读到的每段文字原样以本应用内广播 "tcpServerReceiver" 发出, 直到连接关闭
	 */
	static void broadcastReceived(InputStream in, Context context) throws IOException {
		// Each broadcast is one read of up to 4096 bytes, not one message. A line sent once can
		// arrive split, and several lines can arrive as one.
		byte[] buff = new byte[4096];
		int len;
		while ((len = in.read(buff)) != -1) {
			Intent intent = new Intent("tcpServerReceiver");
			// The extra uses the same name as the action.
			intent.putExtra("tcpServerReceiver", new String(buff, 0, len, "UTF-8"));
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	public void send(String msg) {
		// A local copy, so the null check and the write use the same stream even if closeSelf runs
		// meanwhile.
		OutputStream o = out;
		// Before the connection is made, or after it closes, the message is dropped without
		// notice.
		if (o == null) {
			return;
		}
		try {
			o.write((msg + "\n").getBytes("UTF-8"));
			o.flush();
		} catch (IOException e) {
			Log.i("TcpClient", "send failed: " + e.getMessage());
		}
	}

	public void closeSelf() {
		// Clearing out first stops new sends. Closing the socket also makes a read blocked in run
		// throw, which ends the thread.
		out = null;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
