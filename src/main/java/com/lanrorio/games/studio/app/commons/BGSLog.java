/*
 * Static logging front end that writes under the shared Unity tag. Debug output is dropped unless
 * setLogEnabled(true) was called, which AppBilling.setup does with its logEnabled flag, while
 * error and warning always log.
 */
package com.lanrorio.games.studio.app.commons;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class BGSLog {
	
	private static boolean logEnabled = false;	
	
	public static void setLogEnabled(boolean l){
		logEnabled = l;
	}
	
	public static void debug(String msg){
		if(logEnabled){
			Log.d(LogTag.UNITY_LOG_TAG, msg);
		}
	}
	
	public static void debug(String msg,Exception e){
		if(!logEnabled){return;}
		try{
			// The stack trace is rendered to a string and logged as a second entry after the
			// message; any exception while doing so is swallowed.
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));		
			debug(msg);
			debug(errors.toString());
		}catch(Exception e2){
			//silent
		}
	}
	
	public static void error(String msg){
		Log.e(LogTag.UNITY_LOG_TAG, msg);		
		
	}
	
	public static void error(String msg,Exception e){
		try{
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));			
			error(msg);
			error(errors.toString());
		}catch(Exception e2){
			//silent
		}
	}
	
	
	public static void warning(String msg){
		Log.w(LogTag.UNITY_LOG_TAG, msg);
	}
	
	
	public static void warning(String msg,Exception e){
		try{
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));		
			warning(msg);
			warning(errors.toString());
		}catch(Exception e2){
			//silent
		}
	}
}
