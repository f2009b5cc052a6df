/*
 * Loads a web page into a WebView and, once loading finishes, hides the WebView and draws its
 * captured Picture into a Bitmap that is shown in an ImageView. onCreate finds both views, starts
 * the load, records the screen size and installs a WebViewClient. That client's onPageFinished
 * passes the captured picture to pictureDrawable2Bitmap. Any SSL error brings up a dialog whose
 * two buttons both cancel the request.
 */
package com.fenrotia.code;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.drawable.PictureDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.daldenix.util.Utilities;

public class HtmlToBitmap extends Activity
{
	private WebView webView;
	private ImageView imageView;
	/**
	 * Display width and height in pixels, filled in by onCreate from the window manager's default
	 * display.
	 */
	int Measuredwidth; 
	int Measuredheight; 

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_html_to_bitmap);

		imageView = (ImageView)findViewById(R.id.imageView1);
		webView = (WebView)findViewById(R.id.webView1);
		// The scheme prefix comes from Utilities, and the host is fixed, so the page loaded is
		// always the same.
		String url = Utilities.getURLSchemeDeviceBasis() + "www.google.com";
		webView.loadUrl(url);
		webView.getSettings().setJavaScriptEnabled(true);

		Measuredwidth = 0;
		Measuredheight = 0;

		Point size = new Point();        
		WindowManager w = getWindowManager();

		// Newer SDKs read the size into a Point through getSize, while older ones fall back to the
		// separate getWidth and getHeight calls.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			w.getDefaultDisplay().getSize(size);

			Measuredwidth = size.x;
			Measuredheight = size.y;
		}
		else
		{
			Display d = w.getDefaultDisplay();
			Measuredwidth = d.getWidth();
			Measuredheight = d.getHeight();
		}

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedSslError(WebView view,
					final SslErrorHandler handler, SslError error)
			{
				Log.e("msg", "SSL error receive called");
				// Both dialog buttons call handler.cancel, so whichever the user picks, the page
				// is not loaded over the failing connection.
				AlertDialog.Builder builder = new AlertDialog.Builder(HtmlToBitmap.this);
				builder.setMessage(getString(R.string.ssl_certificate_error_));
				builder.setPositiveButton(getString(R.string.ok_), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						handler.cancel();
					}
				});
				builder.setNegativeButton(getString(R.string.cancel_), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						handler.cancel();
					}
				});
				builder.create().show();
			}
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Only the rendered bitmap stays on screen. capturePicture records the whole
				// content, not just the visible part.
				view.setVisibility(View.GONE);
				Picture picture = view.capturePicture();
				imageView.setImageBitmap(pictureDrawable2Bitmap(picture, view));
			}

		});
	}

	/** Converts android.graphics.Picture to android.graphics.Bitmap using PictureDrawable */
	private Bitmap pictureDrawable2Bitmap(Picture picture, WebView view)
	{
		PictureDrawable  pictureDrawable = new PictureDrawable(picture);
		// Width is the view's width, and height is the content height times the current scale. For
		// example, content height 2000 at scale 1.5 gives 3000 rows, and at ARGB_8888 (4 bytes per
		// pixel) a 1080-pixel width needs about 13 MB. createBitmap throws if either size is zero.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), (int) (view.getContentHeight() * view.getScale()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawPicture(pictureDrawable.getPicture());
		return bitmap;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_html_to_bitmap, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			// The settings item is consumed here without doing anything else.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
