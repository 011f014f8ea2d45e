// Stand-in for the host platform's class (com.konylabs is served by no registry): a Lua table.
package com.konylabs.vm;

import java.io.Serializable;
import java.util.Hashtable;

public class LuaTable implements Serializable {
	public Hashtable map = new Hashtable();

	public Object getTable(Object key) {
		Object value = map.get(key);
		return value != null ? value : LuaNil.nil;
	}

	public void setTable(Object key, Object value) {
		if (value == null || value == LuaNil.nil) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}
}
