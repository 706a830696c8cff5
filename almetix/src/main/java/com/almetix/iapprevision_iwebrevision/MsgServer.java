package com.almetix.iapprevision_iwebrevision;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the web signature service at SignatureParams.url: each request posts an option with
 * the SignatureParams fields that are set, as a UTF-8 form, and the service replies with text.
 * A reply with a status other than 200 is an error, its text the service's message.
 */
public class MsgServer {
	/** The standard Base64 alphabet with '=' as pad, which revisions are encoded in. */
	public String alphabet = Base64Codec.STANDARD;

	private String lastError;

	/**
	 * Returns the reply's text, or "error" on an error reply (its message then comes from
	 * getLastError()). SIGNATRUEIMAGE writes the seal image into SignatureParams.dirPath and
	 * returns its path, which SignatureParams.signaturePath keeps; its error reply is "error:"
	 * with the message, and signaturePath then names no seal.
	 */
	public String request(MsgServer msgServer, String option) throws Exception {
		boolean sealImage = option.equals("SIGNATRUEIMAGE");
		if (sealImage) {
			SignatureParams.signaturePath = null;
		}
		String[][] fields = { { "RECORDID", SignatureParams.recordId },
				{ "FIELDNAME", SignatureParams.fieldName },
				{ "LISTEDUSER", SignatureParams.listedUser },
				{ "USERNAME", SignatureParams.userName },
				{ "PASSWORD", SignatureParams.password },
				{ "MARKNAME", SignatureParams.markName },
				{ "REVISIONDATA", SignatureParams.revisionData },
				{ "IMAGEDATA", SignatureParams.imageBytes == null ? null
						: Base64Codec.encode(SignatureParams.imageBytes, "ISO8859-1", alphabet) },
				{ "SIGNATUREID", SignatureParams.signatureId },
				{ "SIGNATURETYPE", SignatureParams.signatureType },
				{ "SCALE", SignatureParams.scale } };
		StringBuilder form = new StringBuilder("OPTION=").append(option);
		for (String[] field : fields) {
			if (field[1] != null) {
				form.append('&').append(field[0]).append('=').append(URLEncoder.encode(field[1], "UTF-8"));
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(SignatureParams.url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		int status = conn.getResponseCode();
		String reply = read(status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream());
		if (status != HttpURLConnection.HTTP_OK) {
			msgServer.lastError = reply;
			return sealImage ? "error:" + reply : "error";
		}
		if (sealImage) {
			File file = new File(SignatureParams.dirPath, SignatureParams.markName + ".png");
			OutputStream image = new FileOutputStream(file);
			image.write(decodeBytes(reply));
			image.close();
			SignatureParams.signaturePath = file.getPath();
			return SignatureParams.signaturePath;
		}
		return reply;
	}

	public byte[] decodeBytes(String text) {
		return Base64Codec.decode(text, "ISO8859-1", alphabet);
	}

	public String getLastError() {
		return lastError;
	}

	private static String read(InputStream in) throws Exception {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
