// Stand-in for the host platform's class (com.konylabs is served by no registry): the base of a widget.
package com.konylabs.api.ui;

import android.view.View;

import com.konylabs.vm.LuaTable;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class LuaWidget extends LuaTable {
	public static final String ATTR_WIDGET_ID = "id";
	public static final String ATTR_WIDGET_ISVISIBLE = "isVisible";
	public static final int KONY_WIDGET_BACKUP = 0;
	public static final int KONY_WIDGET_RESTORE = 1;

	protected int anD = KONY_WIDGET_BACKUP;
	protected View Wg;
	protected LuaWidget anQ;

	public LuaWidget(LuaTable table, LuaTable table1) {
		if (table != null) map.putAll(table.map);
		if (table1 != null) map.putAll(table1.map);
	}

	public LuaWidget(int arrayCount, int hashCount, float weight, boolean flag) {
	}

	// The host applies its common widget properties here; this stand-in has none.
	public void init(LuaTable table, LuaTable layoutTable, LuaTable platformTable) {
	}

	public int bX(boolean visible) {
		return visible ? View.VISIBLE : View.GONE;
	}

	protected abstract void e(Object key, Object value);

	public abstract void setEnabled(boolean flag);

	public abstract void setFontColor(Object[] value);

	public abstract void setFocus();

	public abstract String getType();

	public abstract int getWidth();

	public abstract Object getProperty(String key);

	public abstract Hashtable getProperties();

	public abstract void setWeight();

	public abstract LuaWidget getChildWidget(String ID);

	public abstract ArrayList<LuaWidget> getChildWidgets();

	public abstract void setWidth(int width);

	public abstract void setHeight(int height);

	public abstract void handleOrientationChange(int value);

	public abstract String getID();

	public abstract void cleanup();

	public abstract LuaWidget getParent();
}
