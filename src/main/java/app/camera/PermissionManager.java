package app.camera;

import android.Manifest;
import android.content.pm.PackageManager;

import com.konylabs.android.KonyMain;

import java.util.HashMap;

public final class PermissionManager {
	// 50002 means granted, 50001 denied.
	static final int GRANTED = 50002, DENIED = 50001;
	// Listeners wait here, by request code, until KonyMain hands on the request's result.
	private static final HashMap<Integer, PermissionListener> pending = new HashMap<>();

	public interface PermissionListener {
		void onPermissionsResult(int result);
	}

	// Resource 4 is the camera, the only resource this widget asks for.
	private static String permissionOf(int resource) {
		// Any other resource gives null, which both callers pass straight on to the platform.
		return resource == 4 ? Manifest.permission.CAMERA : null;
	}

	public static int checkPermission(int resource) {
		return KonyMain.getActContext().checkSelfPermission(permissionOf(resource))
				== PackageManager.PERMISSION_GRANTED ? GRANTED : DENIED;
	}

	public static void requestPermission(int resource, PermissionListener listener) {
		// The resource number is also the request code, so a second request for the same resource
		// replaces the first listener, which is then never called.
		pending.put(resource, listener);
		KonyMain.getActContext().requestPermissions(new String[] {permissionOf(resource)}, resource);
	}

	public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
		// Removing the listener calls it at most once; results for unknown codes are dropped.
		PermissionListener listener = pending.remove(requestCode);
		if (listener != null) {
			// An empty result array counts as denied.
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			listener.onPermissionsResult(granted ? GRANTED : DENIED);
		}
	}
}
