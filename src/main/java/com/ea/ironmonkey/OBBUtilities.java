/*
 * Locates expansion data stored inside the installed APK. It records the APK's file path and the
 * start offset of the asset obb/<main expansion file name>.png. CalculateOBBFilenameAndOffset
 * fills both static fields and must run before the getters, which otherwise return null and 0.
 */
package com.ea.ironmonkey;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class OBBUtilities  {
	
	public static final String TAG = "osiris-android";
	private static long obbOffset;
	private static String apkFilePath;
	
	public static void CalculateOBBFilenameAndOffset() 	{

		GameActivity activity = GameActivity.GetInstance();
		PackageManager manager = activity.getPackageManager();
		
		// If this lookup fails, the method returns with neither field set. If the later version
		// lookup fails, the path is set but the offset keeps its previous value.
		try {
			ApplicationInfo info = manager.getApplicationInfo(activity.getPackageName(), 0 );
			apkFilePath = info.sourceDir;
		}
		catch (final NameNotFoundException e) { return; }
		
		int versionCode;
		try {
			versionCode = manager.getPackageInfo(activity.getPackageName(), 0).versionCode;
		}
		catch (final NameNotFoundException e) {
			Log.e (TAG, "OBBUtilities: Unexpected error retrieving package info");
			return;
		}
		
		AssetManager assetManager = activity.getAssets();
		final boolean mainExpansion = true;

		String expansionFilename = activity.getExpansionAPKFileName(activity, mainExpansion, versionCode);
		
		// An IOException, such as a missing asset, is ignored and leaves obbOffset unchanged.
		// openFd only succeeds for assets stored uncompressed, which is what makes a byte offset
		// into the APK meaningful.
		try {
			AssetFileDescriptor descriptor = assetManager.openFd("obb" + File.separator + expansionFilename + ".png");
			if (descriptor != null) {
				obbOffset = descriptor.getStartOffset();
				descriptor.close();
			}
		}
		catch (IOException e) {}
	}
	
	public static String GetOBBFilenameFromWithinAPK() { return apkFilePath; }
	public static long GetOBBOffsetInAPK () { return obbOffset; }
}
