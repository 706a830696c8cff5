package com.almetix.iapprevision_iwebrevision;

/**
 * Base of the web signature service's clients.
 */
public class iAppRevision {
	/** Logs each step of a load when true. */
	public static boolean isDebug = false;
}
