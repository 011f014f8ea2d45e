// Stand-in for the host platform's class (com.konylabs is served by no registry): the Lua nil value.
package com.konylabs.vm;

public final class LuaNil {
	public static final LuaNil nil = new LuaNil();

	private LuaNil() {
	}
}
