// Stand-in for the host platform's class (com.konylabs is served by no registry).
package com.konylabs.api.util;

public final class CommonUtil {
	public static Boolean bj(Object value) {
		return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(String.valueOf(value));
	}
}
