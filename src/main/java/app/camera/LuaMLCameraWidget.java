/*
 * Wraps an MLCameraView as a scripting-side widget whose properties live in a LuaTable-backed map.
 * Property writes go through setTable, which stores them and, once anD is KONY_WIDGET_RESTORE,
 * pushes visibility and the onFailure listener onto the live view via e. getWidget lazily builds
 * the view from the stored properties and switches to the restore state; cleanup releases the
 * camera, drops the view and returns to the backup state, so a later getWidget builds a fresh
 * view. Camera failures come back from the view through failureListener into local_notifyFailure,
 * which posts the stored onFailure value and the error code as a Message.
 */
package app.camera;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.konylabs.android.KonyMain;
import com.konylabs.api.ui.LuaWidget;
import com.konylabs.api.util.CommonUtil;
import com.konylabs.vm.LuaNil;
import com.konylabs.vm.LuaTable;

import java.util.ArrayList;
import java.util.Hashtable;

public final class LuaMLCameraWidget extends LuaWidget {
	private MLCameraView previewView;
	/**
	 * One listener instance is attached whenever an onFailure value is present; it only forwards
	 * the code, so the current onFailure value is looked up at failure time.
	 */
	private MLCameraView.FailureListener failureListener = new MLCameraView.FailureListener() {
		@Override
		public void onCameraFailure(int errorCode) {
			local_notifyFailure(errorCode);
		}
	};
	
	public LuaMLCameraWidget(LuaTable table) {
		super(table, null);
	}

	public LuaMLCameraWidget(LuaTable luaTable, LuaTable layoutTable, LuaTable platformTable) {
		// Sizes the backing map to the combined entry count of the three tables, counting a null
		// table as zero.
		super(0, (luaTable != null? luaTable.map.size(): 0) + (layoutTable != null? layoutTable.map.size(): 0) + (platformTable != null? platformTable.map.size(): 0), 1.0F, true);
		//first copy the Widget ID from luaTable to its map.
	        super.setTable(ATTR_WIDGET_ID, luaTable.getTable(ATTR_WIDGET_ID));
		
		super.init(luaTable, layoutTable, platformTable);
        	
        // Visibility and onFailure are copied only when the script supplied them, so getWidget
        // later sees LuaNil.nil for absent keys and keeps the view defaults.
        Object tmp = luaTable.getTable(ATTR_WIDGET_ISVISIBLE);
	    if (tmp != LuaNil.nil) {
	    	super.setTable(ATTR_WIDGET_ISVISIBLE, tmp);
	    }
	    tmp = luaTable.getTable("onFailure");
	    if (tmp != LuaNil.nil) {
	    	super.setTable("onFailure", tmp);
	    }
	}

	@Override
	protected void e(Object key, Object value) {
		// In the backup state no view exists yet; values stay in the map and getWidget applies
		// them when it builds the view.
		if(anD == KONY_WIDGET_BACKUP) {
			return;
		}
		
		// keys are compared by identity after interning.
		String name = ((String) key).intern();
		if (name == ATTR_WIDGET_ISVISIBLE) {
			if (value != null && value != LuaNil.nil) {
				// A nil visibility value leaves the view unchanged rather than hiding it.
				this.previewView.setVisibility(bX((Boolean) value));
			}
		} 
		else if (name == "onFailure") {
			// Setting onFailure to nil does not detach the listener; local_notifyFailure then
			// finds nil and sends nothing.
			if (value != null && value != LuaNil.nil) {
				this.previewView.setFailureListener(failureListener);
			}
		}
	}
	
	@Override
	public Object getTable(Object key) {
		return super.getTable(key);

	}

	@Override
	public void setTable(Object key, Object value) {
		// Storing first means both e and later getTable calls see the new value.
		super.setTable(key, value);
		if (anD == KONY_WIDGET_RESTORE) {
			e(key, value);
		}
	}
	
	/**
	 * Classifier and detection calls are dropped while no view exists, for example before
	 * getWidget or after cleanup; they are not kept for a later view.
	 */
	public void setImageClassifier(ImageClassifier classifier) {
		if(previewView != null)
			previewView.setImageClassifier(classifier);
	}

	public void startDetection() {
		if(previewView != null)
			previewView.startDetection();
	}

	public void stopDetection() {
		if(previewView != null)
			previewView.stopDetection();
	}

	public void setVisibility(boolean isVisible) {
		super.setTable(ATTR_WIDGET_ISVISIBLE, isVisible);
		if (anD == KONY_WIDGET_RESTORE) {
			this.previewView.setVisibility(bX(isVisible));
		}
	}
	
	public View getWidget() {
		if(previewView != null) {
			return previewView;
		}
		// A view is built only in the backup state; with no view and any other state this returns
		// null.
		if(anD == KONY_WIDGET_BACKUP) {
			previewView = new MLCameraView(KonyMain.getActivityContext());
			Object value = getTable(ATTR_WIDGET_ISVISIBLE);
			if (value != LuaNil.nil) {
				previewView.setVisibility(bX((Boolean)CommonUtil.bj(value)));
			}
			value = getTable("onFailure");
			if (value != LuaNil.nil) {
				this.previewView.setFailureListener(failureListener);
			}
			
			// Switching to restore here makes later setTable calls apply changes straight to the
			// live view.
			anD = KONY_WIDGET_RESTORE;
			Wg = previewView;
		}
		return previewView;
	}
	
	public void local_notifyFailure(final int errorCode) {
        Object listener = getTable("onFailure");
        if(listener != LuaNil.nil) {
	        // The onFailure value rides in message.obj, while the bundle carries this widget under
	        // key0 and the error code as a double under key1.
	        Message message = Message.obtain();
	        message.what = 1;
	        message.obj = listener;
			Bundle bundle = new Bundle(2);
			bundle.putSerializable("key0", this);
	        bundle.putSerializable("key1", (double)errorCode);
	        message.setData(bundle);
	        KonyMain.getActContext();
	        KonyMain.X().sendMessage(message);
        }
	}

	@Override
	public void setEnabled(boolean flag) {

	}

	@Override
	public void setFontColor(Object[] value) {

	}

	@Override
	public void setFocus() {

	}

	@Override
	public String getType() {
		return "MLCamera";
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public Object getProperty(String key) {
		return this.getTable(key);
	}

	@Override
	public Hashtable getProperties() {
		return null;
	}

	@Override
	public void setWeight() {

	}

	@Override
	public LuaWidget getChildWidget(String ID) {
		return null;
	}

	@Override
	public ArrayList<LuaWidget> getChildWidgets() {
		return null;
	}

	@Override
	public void setWidth(int width) {

	}

	@Override
	public void setHeight(int height) {

	}

	@Override
	public void handleOrientationChange(int value) {
		// tD releases the camera; the view reopens it on a later surfaceChanged if startWhenReady
		// was set.
		if(previewView != null)
			previewView.tD();
	}

	@Override
	public String getID() {
		return super.getTable(ATTR_WIDGET_ID).toString();
	}

	@Override
	public void cleanup() {
		// Releasing before dropping the reference keeps the camera from staying open after the
		// view is gone.
		if(previewView != null) {
			previewView.tE();
		}
		previewView = null;
		anD = KONY_WIDGET_BACKUP;
	}

	@Override
	public LuaWidget getParent() {
		return anQ;
	}
	
	public String toString() {
		return "LuaMLCamera: " + getTable(ATTR_WIDGET_ID);
	}
}
