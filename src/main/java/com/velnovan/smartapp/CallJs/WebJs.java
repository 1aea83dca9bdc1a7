/*
 * Bridge object a WebView can expose to JavaScript; only QrCode is annotated for script access,
 * and it posts its toast through the supplied Handler because bridge calls arrive on a background
 * thread.
 */
package com.velnovan.smartapp.CallJs;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class WebJs {

		private Handler handler;
		private Context  context;
		
		public WebJs(Context contexts,Handler handlers) {
			handler = handlers;
			context = contexts;
		}
		
		@JavascriptInterface
		public void QrCode(){
			 handler.post(new Runnable() {
				public void run() {
   					Toast.makeText(context, "call QrCode", Toast.LENGTH_SHORT).show();
				}
			});
		 
		}
		
		   public void foo(Context context,WebView wv) {
		        Toast.makeText(context, "call QrCode", Toast.LENGTH_SHORT).show();
		    }


}
