/*
 * Runs once at process start to cache package metadata in static fields and open the expansion
 * archives found in the app's obb directory on external storage. Other classes read these static
 * fields, so they hold values only after onCreate has returned.
 */
package com.norsaro.ebookhigh;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.IOException;

public class ApplicationClass extends Application {
	public static PackageManager packageManager;
	public static PackageInfo packageInfo;

	public static int packageVersion;
	public static String packageName;

	public static ZipResourceFile obbMainFile, obbPatchFile;

	private String obbMainPath, obbPatchPath;

	public static File root;

	@Override
	public void onCreate() {
		super.onCreate();

		packageManager = getPackageManager();
		try {
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);

			packageName = getPackageName();
			packageVersion = packageInfo.versionCode;
			root = Environment.getExternalStorageDirectory();
			
			File obbDir = new File(root.toString() + "/" + "Android/obb/" + packageName);
			File[] files = obbDir.listFiles();
			// A missing obb directory makes listFiles return null, so an empty array is used and
			// both archive paths stay null.
			if (files == null) {
				files = new File[0];
			}
			
			// A later match overwrites an earlier one, so with several candidates the last in
			// listing order wins. A name containing both words sets both paths.
			for (File file : files) {
				if(file.getName().endsWith(".obb") && file.getName().contains("main")){
					obbMainPath = file.getPath();
				}
				
				if(file.getName().endsWith(".obb") && file.getName().contains("patch")){
					obbPatchPath = file.getPath();
				}
			}
			
			// A missing archive leaves its static field null, and MainActivity tests for that
			// before unzipping.
			obbMainFile = obbMainPath != null ? new ZipResourceFile(obbMainPath) : null;
			obbPatchFile = obbPatchPath != null ? new ZipResourceFile(obbPatchPath) : null;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
}
