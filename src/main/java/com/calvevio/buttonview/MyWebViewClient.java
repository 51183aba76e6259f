package com.calvevio.buttonview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the pages that an inWeb overlay follows inside its own WebView.
 */
public class MyWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
