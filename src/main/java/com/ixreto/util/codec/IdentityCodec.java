/*
 * Both methods return their argument unchanged, null included.
 */
package com.ixreto.util.codec;

public class IdentityCodec {
	public static String encode(String data_src) {
		return (data_src);
	}
	public static String decode(String data_dst) {
		return (data_dst);
	}
}
