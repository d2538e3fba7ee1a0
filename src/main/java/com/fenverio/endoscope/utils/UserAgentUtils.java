/*
 * Builds a slash-separated user agent string from a fixed prefix, the app version, the Android
 * release, the device model and the app's unique client id.
 */
package com.fenverio.endoscope.utils;

import com.fenverio.endoscope.AppContext;

/**
 * UserAgent生成
 * 
 */
public class UserAgentUtils 
{

	/**
	 * 获得UA表示
	 */
	public static String buildUserAgent(AppContext context) 
	{
		String userAgent ="OSChina.NET";
		// The version name and version code are joined with an underscore.
		userAgent += "/"+context.getPackageInfo().versionName+'_'+context.getPackageInfo().versionCode+""; // App的版本
		userAgent += "/Android";
		userAgent += "/"+android.os.Build.VERSION.RELEASE; // 手机系统版本
		userAgent += "/"+android.os.Build.MODEL; // 手机型号
		userAgent += "/"+context.getUniqueId(); // 客户端唯一标识
		return userAgent;
	}
}
