/*
 * Adds to WebViewClient one loaded flag, starting false, that callers set, read and reset.
 */
package com.zalvono.dsnote.widgets;

import android.webkit.WebViewClient;

public class SynoWebViewClient extends WebViewClient{

	protected boolean isLoaded = false;

	public void resetLoaded(){
		isLoaded = false;
	}

	public boolean isLoaded(){
		return isLoaded;
	}

	public void setLoaded(boolean loaded){
		isLoaded = loaded;
	}
}
