/*
 * Builds an in-app browser panel: a vertical layout with a top bar of text buttons above a WebView
 * that loads the given URL. The WebView is sized to the screen size passed in, minus the top-bar
 * height from Utilidades. The browser and close buttons both call removeAllViews on this view,
 * which takes the whole panel content away. The share button is transparent and only prints a
 * line.
 */
package com.calvevio.buttonview.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravador.greenbox.R;

public class WebViewNavigator extends LinearLayout{

	/**
	 * Lets the anonymous click listeners below reach this outer view so they can empty it.
	 */
	LinearLayout self =this;

	@SuppressLint({ "NewApi", "ClickableViewAccessibility", "SetJavaScriptEnabled" })
	public WebViewNavigator(final Context context, Point screenSize, Typeface typeFace, final String url) {
		super(context);
		
		LinearLayout main =new LinearLayout(context);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setGravity(Gravity.CENTER_VERTICAL);
		main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		LinearLayout topBar =new LinearLayout(context);
		topBar.setOrientation(LinearLayout.HORIZONTAL);
		topBar.setBackgroundColor(Utilidades.topColor);
		topBar.setGravity(Gravity.CENTER_VERTICAL);
		topBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Utilidades.getTopBarHeight(context)));
		main.addView(topBar);		
		
		LinearLayout buttons =new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);
		// Pushes the button row toward the right edge. On a 1280 px wide screen with density 2,
		// 360 dip becomes 720 px, so the row starts at x 560.
		buttons.setX(screenSize.x-Utilidades.convertDipToPixels(360, context));
		buttons.bringToFront();
		topBar.addView(buttons);
		
		TextView share =  new TextView(context);
		share.setText("Share");
		share.setTypeface(typeFace);
		
		share.setBackgroundResource(R.drawable.buttonback);
		share.setTextColor(Utilidades.textMenuColor);
		share.setGravity(Gravity.CENTER);
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println( "Share" );
				
			}
		});
		// Alpha 0 hides the share button, but it still takes space in the row and still receives
		// clicks.
		share.setAlpha(0);
		buttons.addView(share);

		TextView browser =  new TextView(context);
		browser .setText("Open Browser");
		browser.setTypeface(typeFace);
		
		browser .setBackgroundResource(R.drawable.buttonback);
		browser .setTextColor(Utilidades.textMenuColor);
		browser .setGravity(Gravity.CENTER);
		browser .setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println( "Open Browser" );
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				// The chooser lets the user pick which app opens the URL. The next line then
				// leaves this view empty.
				context.startActivity(Intent.createChooser(intent,"Chose browser"));
				self.removeAllViews();
			}
		});
		buttons.addView(browser);
		
		TextView close =  new TextView(context);
		close.setText("X Close");
		close.setTypeface(typeFace);
		close.setTextColor(Color.RED);
		close.setBackgroundResource(R.drawable.buttonback);
		close.setGravity(Gravity.CENTER);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the single child, the main layout, so the top bar and WebView both
				// disappear while this view stays attached to its parent.
				self.removeAllViews();
				System.out.println( "CLOSE WEB VIEWER" );
			}
		});
		buttons.addView(close);
			
		
		final WebView webView =new WebView(context);
		// With density 2 the 60 dip top bar is 120 px, so an 800 px tall screen leaves a WebView
		// 680 px tall.
		webView.setLayoutParams(new LinearLayout.LayoutParams(screenSize.x, screenSize.y-Utilidades.getTopBarHeight(context)));
		webView.setBackgroundResource(R.drawable.backgroundrepeat);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setPluginsEnabled(true);
		
		// Let the parent intercept touches again only once the gesture ends
		webView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() ==MotionEvent.ACTION_UP)
					webView.getParent().requestDisallowInterceptTouchEvent(false);
				else
					webView.getParent().requestDisallowInterceptTouchEvent(true);
				// Returning false lets the WebView still handle the touch itself, for scrolling
				// and zooming.
				return false;
			}
		});
		
		
		webView.loadUrl(url);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing each
		// URL to another app.
		webView.setWebViewClient(new WebViewClient());
		main.addView(webView);
		
		
		this.addView(main);

	}

}
