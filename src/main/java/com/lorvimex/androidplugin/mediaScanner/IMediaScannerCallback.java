package com.lorvimex.androidplugin.mediaScanner;

/**
 * Implemented by the Unity caller (AndroidJavaProxy) to hear about a scan.
 */
public interface IMediaScannerCallback {
	/**
	 * Called once for each file scanned, so two scans give two starts.
	 */
	void ScanStarted();
	void ScanComplete();
}
