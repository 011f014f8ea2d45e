// Stand-in for the host platform's activity (com.konylabs is served by no registry): the running screen,
// its main-looper handler that runs the app's script callbacks (here a Consumer<Object[]>), and the
// hand-on of permission results.
package com.konylabs.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.camera.PermissionManager;

import java.util.ArrayList;
import java.util.function.Consumer;

public class KonyMain extends Activity {
	private static KonyMain current;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Bundle data = msg.getData();
				ArrayList<Object> args = new ArrayList<>();
				for (int i = 0; data.containsKey("key" + i); i++) {
					args.add(data.get("key" + i));
				}
				((Consumer<Object[]>) msg.obj).accept(args.toArray());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
	}

	public static KonyMain getActivityContext() {
		return current;
	}

	public static KonyMain getActContext() {
		return current;
	}

	public static Handler X() {
		return current.handler;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionManager.onRequestPermissionsResult(requestCode, grantResults);
	}
}
