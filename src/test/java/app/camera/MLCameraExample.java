/*
 * Runs the widget once under Robolectric and prints the view's and camera's state after each step.
 * It grants the permission, shows the view as content and fires surfaceCreated and surfaceChanged
 * by hand. It then feeds preview frames before and after stopDetection, hides the view, forces an
 * orientation change and cleans up.
 */
package app.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;

import com.konylabs.android.KonyMain;
import com.konylabs.vm.LuaTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * The host's part, run by Robolectric (the Android host), walked through once with what the view and
 * the camera show at each step. Left out of mvn test; start it with
 * mvn -q -B test -Dtest=MLCameraExample
 */
@RunWith(RobolectricTestRunner.class)
public class MLCameraExample {
	@Test
	public void walkThrough() throws Exception {
		// Sends android.util.Log output, such as the stub logger's, to the console beside the
		// println lines.
		ShadowLog.stream = System.out;
		KonyMain activity = Robolectric.buildActivity(KonyMain.class).setup().get();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		System.out.println("== host: activity built, one back camera (sensor 90), camera permission granted");

		LuaTable props = new LuaTable();
		props.setTable("id", "mlCamera1");
		props.setTable("isVisible", true);
		// The callback is a Consumer<Object[]>, the form in which the stub KonyMain's handler
		// calls script functions.
		props.setTable("onFailure", (Consumer<Object[]>) args -> System.out.println("== app onFailure " + Arrays.toString(args)));
		LuaMLCameraWidget widget = new LuaMLCameraWidget(props, new LuaTable(), new LuaTable());
		View view = widget.getWidget();
		activity.setContentView(view);
		System.out.println("== widget " + widget + " on screen as " + view.getClass().getSimpleName());
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((MLCameraView) view).getFakeSurfaceHolder();
		// For each registered callback, created comes before changed: the camera must be open
		// before the surface size can set up its preview.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, ImageFormat.NV21, 1080, 1920);
		}
		Field field = MLCameraView.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(view);
		show("surface created and changed to 1080x1920", view, camera);

		widget.setImageClassifier((frame, format, width, height) -> System.out.println(
				"== classifier got a frame: format " + (format == ImageFormat.NV21 ? "NV21" : format)
						+ ", " + width + "x" + height + ", " + frame.length + " bytes"));
		widget.startDetection();
		ShadowCamera shadow = shadowOf(camera);
		// get(0) stays the setup buffer, since handed-back buffers are appended after it; with
		// detection on, the classifier prints each frame.
		shadow.invokePreviewCallback(shadow.getAddedCallbackBuffers().get(0));
		shadow.invokePreviewCallback(shadow.getAddedCallbackBuffers().get(0));
		widget.stopDetection();
		// This frame is not classified after stopDetection, but its buffer is still returned, so
		// the count printed is four: the setup buffer plus one for each of the three frames.
		shadow.invokePreviewCallback(shadow.getAddedCallbackBuffers().get(0));
		System.out.println("== detection stopped, one more frame fed; buffers handed back to the camera: "
				+ shadow.getAddedCallbackBuffers().size());

		widget.setTable("isVisible", false);
		show("isVisible set to false", view, camera);
		// show still reads the old camera object, so this line shows the released camera, not a
		// reopened one.
		widget.handleOrientationChange(0);
		show("orientation changed", view, camera);
		widget.cleanup();
		System.out.println("== cleanup: the next getWidget builds a new view: " + (widget.getWidget() != view));
	}

	/**
	 * Prints one line per step from the view's visibility, the camera's current preview size and
	 * the shadow's previewing and released flags.
	 */
	private static void show(String step, View view, Camera camera) {
		ShadowCamera shadow = shadowOf(camera);
		Camera.Size size = camera.getParameters().getPreviewSize();
		System.out.println("== " + step + ": view " + (view.getVisibility() == View.VISIBLE ? "visible" : "gone")
				+ ", preview " + size.width + "x" + size.height + ", display orientation " + shadow.getDisplayOrientation()
				+ ", previewing " + shadow.isPreviewing() + ", released " + shadow.isReleased());
	}
}
