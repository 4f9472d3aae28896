/*
 * Fragment whose view is a WebView that loads the URL from its arguments.
 */
package com.bridano.sdkandroid.extensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The SDK's web view: loads the "urlWebview" argument and keeps its links inside.
 */
public class WebViewFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		// A plain WebViewClient makes links load in this view instead of being handed to another
		// app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString("urlWebview"));
		return webView;
	}
}
