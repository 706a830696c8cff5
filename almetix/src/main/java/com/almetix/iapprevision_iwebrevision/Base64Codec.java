package com.almetix.iapprevision_iwebrevision;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Base64 over a given alphabet: its first 64 symbols carry the data, a 65th pads the last group
 * (without one nothing is padded). The charset is the text's.
 */
public class Base64Codec {
	static final String STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

	public static String encode(byte[] data, String charset, String alphabet) {
		Charset cs = Charset.forName(charset);
		byte[] symbols = alphabet.getBytes(cs);
		ByteArrayOutputStream out = new ByteArrayOutputStream((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int n = Math.min(3, data.length - i);
			int bits = (data[i] & 0xff) << 16 | (n > 1 ? (data[i + 1] & 0xff) << 8 : 0)
					| (n > 2 ? data[i + 2] & 0xff : 0);
			for (int k = 0; k < 4; k++) {
				if (k <= n) {
					out.write(symbols[bits >> (18 - 6 * k) & 63]);
				} else if (symbols.length > 64) {
					out.write(symbols[64]);
				}
			}
		}
		return new String(out.toByteArray(), cs);
	}

	/** Symbols outside the alphabet's first 64, padding among them, are passed over. */
	public static byte[] decode(String text, String charset, String alphabet) {
		Charset cs = Charset.forName(charset);
		byte[] symbols = alphabet.getBytes(cs);
		int[] values = new int[256];
		Arrays.fill(values, -1);
		for (int i = 0; i < 64; i++) {
			values[symbols[i] & 0xff] = i;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bits = 0, count = 0;
		for (byte b : text.getBytes(cs)) {
			int value = values[b & 0xff];
			if (value < 0) {
				continue;
			}
			bits = bits << 6 | value;
			count += 6;
			if (count >= 8) {
				count -= 8;
				out.write(bits >> count & 0xff);
			}
		}
		return out.toByteArray();
	}

	public static byte[] decode(String text) {
		return decode(text, "ISO8859-1", STANDARD);
	}
}
