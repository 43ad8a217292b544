/*
 * Shows a web page inside a full-screen WebView. The address comes from the "additionalData" extra
 * and loads only when it is an http or https URL. Links open inside the same view, and the back
 * key steps through its history before leaving the activity.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class NotificationWebview extends Activity {
    private WebView mywebview ; 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mywebview = new WebView(this);
        mywebview.getSettings().setJavaScriptEnabled(true);
        // File and content access are disabled, so pages cannot read local files or content
        // providers.
        mywebview.getSettings().setAllowFileAccess(false);
        mywebview.getSettings().setAllowContentAccess(false);
        Bundle bundle = getIntent().getExtras();
        String test = bundle.getString("additionalData");
        
        if(test != null && URLUtil.isNetworkUrl(test))
        	mywebview.loadUrl(test);
        
        final Activity activity = this;  

        mywebview.setWebViewClient(new WebViewClient() {  
               public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {    

                   Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
               }
               
               @Override
       		public boolean shouldOverrideUrlLoading(WebView view, String url) {
       			// Every link loads in this WebView instead of an outside browser.
       			view.loadUrl(url);
       			return true;
       		}
             });  
        
        setContentView(mywebview);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mywebview.canGoBack()) {
            mywebview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
