/*
 * A TCP server meant to run on its own thread. run binds the port and accepts connections in a
 * loop until an IOException ends it. Each connection gets a ServerSocketThread, which is added to
 * SST before it starts. That thread relays incoming text as app-local broadcasts through
 * TcpClient.broadcastReceived and removes itself from SST when reading ends. Callers reach clients
 * through SST and send to them.
 */
package com.velnovan.smartfront.utils.http;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * TCP服务端: 每个连上的客户端一个线程, 收到的文字以本应用内广播 "tcpServerReceiver" 发出
 */
public class TcpServer implements Runnable {

	/**
	 * Copy-on-write, so callers can iterate to send while client threads add or remove themselves.
	 */
	public List<ServerSocketThread> SST = new CopyOnWriteArrayList<ServerSocketThread>();
	private final int port;
	private final Context context;

	public TcpServer(int port, Context context) {
		this.port = port;
		this.context = context;
	}

	@Override
	public void run() {
		try {
			// If the port is already in use, the bind throws; this is logged and run returns.
			ServerSocket serverSocket = new ServerSocket(port);
			while (true) {
				ServerSocketThread client = new ServerSocketThread(serverSocket.accept());
				// Added before start, so the thread's own remove always finds its entry.
				SST.add(client);
				client.start();
			}
		} catch (IOException e) {
			Log.i("TcpServer", "stopped: " + e.getMessage());
		}
	}

	public class ServerSocketThread extends Thread {
		private final Socket socket;

		ServerSocketThread(Socket socket) {
			this.socket = socket;
		}

		/**
		 * Callable from any thread. A failed write is only logged, and the client stays listed
		 * until its reader ends.
		 */
		public void send(String msg) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write((msg + "\n").getBytes("UTF-8"));
				out.flush();
			} catch (IOException e) {
				Log.i("TcpServer", "send failed: " + e.getMessage());
			}
		}

		@Override
		public void run() {
			try {
				TcpClient.broadcastReceived(socket.getInputStream(), context);
			} catch (IOException e) {
				Log.i("TcpServer", "client closed: " + e.getMessage());
			}
			// Runs on both a normal end and a read error.
			SST.remove(this);
		}
	}
}
