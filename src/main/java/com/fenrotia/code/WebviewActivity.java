/*
 * Loads the contact page in a WebView with JavaScript enabled, sending the language preference as
 * a lang request header. A progress bar is shown from creation until the page finishes or a load
 * error is reported. Certificate errors raise a dialog whose two buttons both cancel the load.
 * Page scripts can call JSInterface.print to show a toast with a given message.
 */
package com.fenrotia.code;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.daldenix.util.Utilities;
import com.fenrotia.code.utils.LocaleManager;

import java.util.HashMap;
import java.util.Map;

public class WebviewActivity extends AppCompatActivity {

    public WebView webview;
    ProgressBar progressBar;
    private Map<String, String> extraHeaders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webview = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.circular_progress_view_round);
        progressBar.setVisibility(View.VISIBLE);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                Log.e("msg", "SSL error receive called");
                AlertDialog.Builder builder = new AlertDialog.Builder(WebviewActivity.this);

                // Every SSL error type gets this one generic message.
                builder.setMessage(getString(R.string.ssl_certificate_error_));
                builder.setPositiveButton(getString(R.string.ok_), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                AlertDialog alertDailog = builder.create();
                alertDailog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar != null) {
                    // The spinner is hidden when a load finishes, and onReceivedError below hides
                    // it as well, so a failed load doesn't leave it spinning.
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // Page scripts reach this object under the name JSInterface, and only methods annotated
        // with @JavascriptInterface are callable from JavaScript.
        webview.addJavascriptInterface(new JavaScriptInterface(this), "JSInterface");

        extraHeaders = new HashMap<String, String>();
        extraHeaders.put("lang", LocaleManager.getLanguagePref(this));
        // The headers apply to this first load; links followed later use the default client
        // handling, which does not add the lang header.
        webview.loadUrl(Utilities.getURLSchemeDeviceBasis() + "www.boxoffice.example/contact", extraHeaders);

    }

    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        // @JavascriptInterface: must add the annotation in order to expose
        // the function (must build for API 17+)
        @JavascriptInterface
        public void print(String msg) {
            // The toast text comes straight from the message the page script passes in.
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

            webview.post(new Runnable() {

                @Override
                public void run() {
                }

            });
        }
    } // End JavaScriptInterface class
}
