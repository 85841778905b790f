/*
 * Shows the embedded timetable page from the app settings in a WebView with JavaScript enabled.
 * The view is inflated in onCreateView, and onResume loads the URL each time, so the page reloads
 * whenever the fragment returns. PageLoadClient drives the hosting BaseActivity's progress
 * indicator, making it indeterminate and visible when a page starts and hiding it when the page
 * finishes.
 */
package no.dalletro.mobileticket.ui.phone;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.base.BaseActivity;
import app.base.BaseRequestFragment;
import app.config.AppConfig;

import no.dalletro.mobileticket.flybuss.tide.R;

@SuppressLint("SetJavaScriptEnabled") 
public class WebContentFragment extends BaseRequestFragment{
	
	private WebView webView;
	private PageLoadClient client;
	
	/**
	 * Needs webView and client, which onCreateView sets before onResume can run.
	 */
	private void setupWebView(){
		webView.loadUrl(AppConfig.Settings.getEmbeddedTimetableUrl());
		webView.setWebViewClient(client);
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
		client = new PageLoadClient();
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
		setupWebView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private class PageLoadClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning the base result leaves navigation to the default handling.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The finally block runs the base implementation even if hiding the progress throws,
			// for example a ClassCastException when the host is not a BaseActivity.
			try{
				if(getActivity() != null && !getActivity().isFinishing())
					((BaseActivity)getActivity()).setProgressVisible(false);
			}finally{
				super.onPageFinished(view, url);
			}
		}
		

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The check makes a page event that arrives after detach, or while the activity is
			// finishing, leave the progress indicator alone.
			if(getActivity() != null && !getActivity().isFinishing()){
				((BaseActivity)getActivity()).setProgressIndeterminate(true);
				//Show a progress indicator while loading
				((BaseActivity)getActivity()).setProgressVisible(true);
			}
			super.onPageStarted(view, url, favicon);
		}
	}
}
