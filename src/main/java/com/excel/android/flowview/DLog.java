/*
 * Debug logging hooks whose method bodies are empty, so every call does nothing.
 */
package com.excel.android.flowview;

public class DLog {
	
	public static final boolean OUTPUT = false;
	
	public static void d(String tag, String msg){
	}
	
	public static void e(String tag, String msg){
	}
	
	public static void e(String tag, String msg,Throwable tr){
	}
}
