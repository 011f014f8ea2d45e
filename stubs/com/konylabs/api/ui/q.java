// Stand-in for the host platform's interface (com.konylabs is served by no registry): a widget's native view.
package com.konylabs.api.ui;

public interface q {
	String ia();

	void tD();

	void tE();
}
