package com.almetix.iapprevision_iwebrevision;

/**
 * What the next MsgServer request sends. The revision classes set these before each request.
 */
public class SignatureParams {
	public static String url;
	public static String recordId;
	public static String fieldName;
	public static String listedUser;
	public static String userName;
	public static String password;
	public static String markName;
	public static String revisionData;
	public static byte[] imageBytes;
	public static String signatureId;
	public static String signatureType;
	public static String scale;
	/** Where SIGNATRUEIMAGE puts the seal image, and the file it wrote. */
	public static String dirPath;
	public static String signaturePath;
}
