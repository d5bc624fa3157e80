/*
 * Holds the single log tag used by BGSLog, BGSQuery and the helper's debug logging.
 */
package com.lanrorio.games.studio.app.commons;

public class LogTag {
	
public static final String UNITY_LOG_TAG = "UnityJavaPlugin";

}
