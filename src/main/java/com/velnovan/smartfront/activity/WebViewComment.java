/*
 * Shows a web page from an intent URL in a JavaScript-enabled WebView and exposes a WebJs object
 * to the page as BxSys. A main-thread Handler drives the screen: message 1 from onCreate calls
 * init, which sets a page-finished listener and loads the URL one second later. Messages 10 and
 * 11, which WebJs can post through the handler it receives, show an error toast or a server
 * result. onDestroy clears and destroys the WebView and nulls the field, which the later null
 * checks rely on.
 */
package com.velnovan.smartfront.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.bx_smart.core.R;
import com.velnovan.smartapp.CallJs.WebJs;
import com.velnovan.smartfront.utils.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页
 */
public class WebViewComment extends BaseActivity {
    String resJson = "";
    WebView webv;
    TextView back;
    String url = "";
    Context context;
    private static final int INTERVAL = 2000;
    private long mExitTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview_comment);
        context = WebViewComment.this;
        // The URL comes from the extras bundle when one exists. Otherwise getStringExtra is tried.
        Bundle budle = getIntent().getExtras();
        if (budle != null)
            url = budle.getString("url");
        else url = getIntent().getStringExtra("url");

        initUI();
        // Message 1 is queued after initUI, so webv already exists when the handler calls init.
        handler.sendEmptyMessage(1);
    }

    @SuppressLint("JavascriptInterface")
    public void initUI() {
        initHead(1, 0);
        top_title.setText("详情");
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        back = (TextView) findViewById(R.id.id_title_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webv = (WebView) findViewById(R.id.sns_web);
        // An alpha of 0 makes the WebView background fully transparent.
        webv.setBackgroundColor(Color.argb(0, 0, 0, 0));
        WebSettings webSettings = webv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // WebJs receives this activity's handler, so calls from page scripts come back here as
        // messages 10 or 11.
        webv.addJavascriptInterface(new WebJs(context, handler), "BxSys");
    }

    /**
     * The Handler is built without a Looper argument, so it binds to the thread creating the
     * activity, which is the main thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    init();
                    break;
                case 10:
                    Toast.makeText(context, "服务器访问异常!", Toast.LENGTH_SHORT).show();
                    break;
                case 11:
                    // msg.obj must be a JSON string. For {"status":"success","message":"ok"}, the
                    // toast shows "ok" and the page's fresh() function is called. Any other status
                    // only toasts, and missing keys throw JSONException, which is logged.
                    resJson = String.valueOf(msg.obj);
                    try {
                        JSONObject json = new JSONObject(resJson);
                        String status = json.getString("status");
                        String resDec = json.getString("message");
                        if ("success".equals(status)) {
                            Toast.makeText(context, resDec, Toast.LENGTH_SHORT).show();
                            webv.loadUrl("javascript:fresh()");
                        } else {
                            Toast.makeText(context, resDec, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    public void init() {
        // webv is null once onDestroy has run.
        if (webv != null) {
            webv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Message 12 has no case of its own and falls to the default branch.
                    handler.sendEmptyMessage(12);
                }
            });
            // 一秒后加载, 不占住主线程
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            }, 1000);
        }
    }

    /**
     * The null check covers the delayed load firing after onDestroy has destroyed and nulled the
     * WebView.
     */
    public void loadUrl(String url) {
        if (webv != null) {
            webv.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        if (webv != null) {
            // The cache is cleared first, because the view cannot be used after destroy.
            webv.clearCache(true);
            webv.destroy();
            webv = null;
        }
        super.onDestroy();
    }
}
