/*
 * Sets up a local TCP link in one of two roles to confirm a money receipt, and reports outcomes
 * through the Public_Callback stored by postCall. As server, startScoketServer runs a TcpServer on
 * port 1125 in the thread pool and hands the caller a JSON descriptor. The descriptor holds this
 * device's IPv4 address, the port, the amount and the stored login uid. As client, startClient
 * connects a TcpClient to a given address and port. Both roles register the same local broadcast
 * receiver, which turns a "SUCCESS\n" message into callback code "9". sendMstToClient and
 * sendMstToServer push "SUCCESS" through the static endpoint created by the matching start method.
 */
package com.velnovan.smartfront.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velnovan.smartfront.utils.db.CoreConfig;
import com.velnovan.smartfront.utils.http.Public_Callback;
import com.velnovan.smartfront.utils.http.TcpClient;
import com.velnovan.smartfront.utils.http.TcpServer;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScoketUtils {
    public Public_Callback call;
    /**
     * A cached pool adds threads as needed, so a busy thread never delays a later task such as a
     * send.
     */
    ExecutorService exec = Executors.newCachedThreadPool();
    /**
     * Both endpoints are static, so every ScoketUtils instance shares the latest server and
     * client, and a later start replaces the reference.
     */
    private static TcpServer tcpServer = null;
    private static TcpClient tcpClient = null; //客户端
    private MyBroadcastReceiver myBroadcastReceiver = new MyBroadcastReceiver();

    public void postCall(Public_Callback call) {
        this.call = call;
    }

    /**
     * 开启服务端TCP监听
     */
    public void startScoketServer(Context context, String monery) {
        //配置接受TCP服务端发送出来的接口
        IntentFilter intentFilter = new IntentFilter("tcpServerReceiver");
        registerAppReceiver(context, intentFilter);
        // The port is fixed at 1125, and the same value is written into the descriptor as "spo".
        tcpServer = new TcpServer(1125, context);
        exec.execute(tcpServer);
        String serip = getHostIP();
        // The server is started whether or not an address is found; when getHostIP returns null or
        // empty, the caller gets code "3" instead of the descriptor.
        if (!Tools.isEmptyStr(serip)) {
            String json = "{\"sip\":\""+serip+"\",\"spo\":\"1125\",\"mony\":\""+monery+"\",\"u\":\""+SharePreferenceTools.getStringValue(CoreConfig.login_uid, context)+"\",\"a\":\"p1\"}";
           call.callback("1",json);
        } else {
            call.callback("3","未获取到IP！");
        }
    }

    /**
     * 服务端发送信息到客户端
     */
    public void sendMstToClient() {
        exec.execute(new Runnable() {
            @Override
            public void run() {
                if (tcpServer != null) {
                    // Only the first element of tcpServer.SST receives the message. If the server
                    // was never started, or the list is null or empty, nothing is sent.
                    if (tcpServer.SST != null && tcpServer.SST.size() > 0) {
                        tcpServer.SST.get(0).send("SUCCESS");
                    }
                }
            }
        });
    }

    /**
     * 得到本地IP,这里的服务器端IP就是本地的IP
     */
    public String getHostIP() {
        String hostIp = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            InetAddress ia = null;
            while (hostIp == null && nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    ia = ias.nextElement();
                    if (ia instanceof Inet6Address) {
                        continue;// skip ipv6
                    }
                    String ip = ia.getHostAddress();
                    if (!"127.0.0.1".equals(ip)) {
                        hostIp = ia.getHostAddress();
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            Log.i("FuncTcpServer", "SocketException");
            e.printStackTrace();
        }

        return hostIp;
    }


    /**
     * TCP客户端启动监听
     */
    public void startClient(Context context, String sip, String port) {
        IntentFilter intentFilter = new IntentFilter("tcpServerReceiver");
        registerAppReceiver(context, intentFilter);
        // Integer.parseInt throws NumberFormatException for a non-numeric port, which happens
        // after the receiver is already registered but before any client exists.
        tcpClient = new TcpClient(sip, Integer.parseInt(port));
        exec.execute(tcpClient);
    }

    // 只收本应用 TcpClient/TcpServer 发出的广播, 再次开启时不重复注册
    private void registerAppReceiver(Context context, IntentFilter intentFilter) {
        // Both the server and client paths use this one receiver instance. Unregistering it first
        // keeps a single registration, so one "SUCCESS\n" broadcast yields one code "9" callback.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(myBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(myBroadcastReceiver, intentFilter);
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context cxt, Intent intent) {
            String mAction = intent.getAction();
            if ("tcpServerReceiver".equals(mAction)) {
                String msg = intent.getStringExtra("tcpServerReceiver");
                // The match is exact, including the trailing newline, so "SUCCESS" without it, or
                // with other whitespace, is ignored.
                if ("SUCCESS\n".equals(msg)){
                    call.callback("9", "收款成功!");
                }
            }
        }
    }

    /**
     * 客户端发送信息至服务端
     */
    public void sendMstToServer(Context context) {
        exec.execute(new Runnable() {
            @Override
            public void run() {
                // tcpClient must already have been created by startClient. The send runs on a pool
                // thread, not on the caller's.
                tcpClient.send("SUCCESS");
            }
        });
    }

}
