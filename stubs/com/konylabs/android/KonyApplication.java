// Stand-in for the host platform's application (com.konylabs is served by no registry): gives its logger.
package com.konylabs.android;

import com.konylabs.api.util.x;

public final class KonyApplication {
	private static final x logger = new x();

	public static x getKonyLoggerInstance() {
		return logger;
	}
}
