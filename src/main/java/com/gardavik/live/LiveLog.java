/*
 * Static wrappers around android.util.Log for the info, error, debug, verbose and warn levels;
 * each writes only while LiveApi.LOG is true, so that one flag silences all of them.
 */
package com.gardavik.live;

import android.util.Log;

import com.gardavik.api.LiveApi;

/**
 * 日志打印
 *
 */
public class LiveLog {

	
	public static void logInfo(String tag,String text){
		if(LiveApi.LOG)Log.i(tag, text);
	}
	
	public static void logError(String tag,String text){
		if(LiveApi.LOG)Log.e(tag, text);
	}
	
	public static void logDebug(String tag,String text){
		if(LiveApi.LOG)Log.d(tag, text);
	}
	
	public static void logVerbose(String tag,String text){
		if(LiveApi.LOG)Log.v(tag, text);
	}
	
	public static void logWarn(String tag,String text){
		if(LiveApi.LOG)Log.w(tag, text);
	}

}
