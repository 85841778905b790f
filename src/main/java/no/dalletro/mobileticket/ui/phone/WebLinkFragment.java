/*
 * Loads the fallback URL from the app settings into a WebView with JavaScript enabled. On each
 * resume it creates a new client and reloads the page. Its client keeps every followed link inside
 * the same WebView instead of handing it to another app.
 */
package no.dalletro.mobileticket.ui.phone;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.base.BaseRequestFragment;
import app.config.AppConfig;

import no.dalletro.mobileticket.flybuss.tide.R;

@SuppressLint("SetJavaScriptEnabled") 
public class WebLinkFragment extends BaseRequestFragment{
	
	private WebView webView;
	
	/**
	 * webView is set in onCreateView, which runs before onResume calls this method.
	 */
	private void setupLinkWebView(){
		LinkOpenClient client = new LinkOpenClient();
		webView.setWebViewClient(client);
		webView.loadUrl(AppConfig.Settings.getFallbackUrl());
		webView.getSettings().setJavaScriptEnabled(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_webview, null);
		webView = (WebView) rootView.findViewById(R.id.webview);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		setupLinkWebView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private class LinkOpenClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true cancels the original navigation, so the
			// WebView loads each link itself, once.
			view.loadUrl(url);
			return true;
		}
	}
}
