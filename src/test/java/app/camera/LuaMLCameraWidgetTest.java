/*
 * Robolectric tests that drive LuaMLCameraWidget and its MLCameraView through the host stubs. Each
 * test registers fake cameras with ShadowCamera, then grants the camera permission or answers its
 * request. It then fires the view's SurfaceHolder callbacks by hand and reads the camera the view
 * opened back from its private camera field by reflection. onFailure calls and classified frames
 * are captured in per-test lists by a consumer and a classifier lambda. Failures are checked only
 * after idling the main looper, where the stub KonyMain's handler runs the onFailure consumer.
 */
package app.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.konylabs.android.KonyMain;
import com.konylabs.vm.LuaTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class LuaMLCameraWidgetTest {
	/**
	 * Built fresh for each test; its onCreate makes it the current activity that
	 * KonyMain.getActContext and KonyMain.X hand out.
	 */
	private KonyMain activity;
	/**
	 * Each onFailure call adds its argument array here; the assertions below expect the widget at
	 * index 0 and the failure code at index 1.
	 */
	private final List<Object[]> failures = new ArrayList<>();
	private final Consumer<Object[]> onFailure = failures::add;
	/**
	 * The classifier stores {byte length, format, width, height} for each frame rather than the
	 * bytes themselves, so tests can compare with assertArrayEquals.
	 */
	private final List<int[]> frames = new ArrayList<>();
	private final ImageClassifier classifier = (frame, format, width, height) ->
			frames.add(new int[] {frame.length, format, width, height});

	@Before
	public void setUp() {
		// setup() runs onCreate, so the static current activity in KonyMain points at this test's
		// activity and not at one left from an earlier test.
		activity = Robolectric.buildActivity(KonyMain.class).setup().get();
	}

	/**
	 * Sensor orientation is always 90 here, so the display orientations asserted later follow from
	 * it: 90 at the default rotation and 180 at ROTATION_270.
	 */
	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(id, info);
	}

	/**
	 * With CAMERA granted on the application, checkSelfPermission reports granted and no
	 * permission request is started.
	 */
	private void grant() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	/**
	 * Null for visible or failure drops that key, because the stub LuaTable.setTable removes a key
	 * on null, so the widget sees the property as absent.
	 */
	private LuaMLCameraWidget widget(Object visible, Object failure) {
		LuaTable props = new LuaTable();
		props.setTable("id", "cam1");
		props.setTable("isVisible", visible);
		props.setTable("onFailure", failure);
		return new LuaMLCameraWidget(props, new LuaTable(), new LuaTable());
	}

	/**
	 * Robolectric's fake holder for the view; its callbacks are the ones MLCameraView registered,
	 * and the tests call them directly to stand for surface events.
	 */
	private static ShadowSurfaceView.FakeSurfaceHolder holder(View view) {
		return shadowOf((MLCameraView) view).getFakeSurfaceHolder();
	}

	private static void created(View view) {
		for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) callback.surfaceCreated(holder(view));
	}

	/**
	 * NV21 is passed as the surface format; width and height are the surface size, which the tests
	 * expect the chosen preview size to be matched against.
	 */
	private static void changed(View view, int width, int height) {
		for (SurfaceHolder.Callback callback : holder(view).getCallbacks())
			callback.surfaceChanged(holder(view), ImageFormat.NV21, width, height);
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, so the named field must be declared
	 * on that class and not inherited.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Null while the view holds no open camera, as in the no-back-camera and not-yet-granted
	 * tests.
	 */
	private static Camera camera(View view) throws Exception {
		return (Camera) field(view, "camera");
	}

	/** A widget whose view has its back camera open and the surface created, before surfaceChanged. */
	private View opened(LuaMLCameraWidget widget) {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		grant();
		// getWidget renders the view; because permission is already granted, the created call can
		// open camera 0 at once.
		View view = widget.getWidget();
		created(view);
		return view;
	}

	/**
	 * Robolectric records requestPermissions as a started activity for result; returning the names
	 * and results extras routes it to KonyMain.onRequestPermissionsResult, and from there
	 * PermissionManager calls the listener waiting under request code 4, the camera resource.
	 */
	private void answer(int result) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Intent data = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
		// Runs anything posted to the main looper in response, such as the onFailure call, before
		// the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void createKeepsIdVisibilityAndFailure() {
		LuaMLCameraWidget widget = widget(false, onFailure);
		assertEquals("cam1", widget.getID());
		assertEquals("MLCamera", widget.getType());
		assertEquals("LuaMLCamera: cam1", widget.toString());
		assertEquals(false, widget.getProperty("isVisible"));
		// The copy constructor is expected to keep the very same onFailure object, which
		// assertSame checks.
		assertSame(onFailure, new LuaMLCameraWidget(widget).getProperty("onFailure"));
	}

	@Test
	public void renderBuildsOneHiddenViewWithListener() throws Exception {
		LuaMLCameraWidget widget = widget(false, onFailure);
		View view = widget.getWidget();
		assertTrue(view instanceof MLCameraView);
		assertEquals(View.GONE, view.getVisibility());
		assertNotNull(field(view, "failureListener"));
		// The view is built once and cached: a second getWidget must return the same instance.
		assertSame(view, widget.getWidget());
	}

	@Test
	public void propertyChangesReachTheViewOnlyAfterRender() throws Exception {
		LuaMLCameraWidget widget = widget(true, null);
		// Before render, setVisibility only changes the stored property, which the first getWidget
		// then applies as GONE.
		widget.setVisibility(false);
		View view = widget.getWidget();
		assertEquals(View.GONE, view.getVisibility());
		// After render, setTable and setVisibility reach the view at once.
		widget.setTable("isVisible", true);
		assertEquals(View.VISIBLE, view.getVisibility());
		widget.setVisibility(false);
		assertEquals(View.GONE, view.getVisibility());
		// With no onFailure in the props the view has no failureListener, and setting onFailure
		// later must install one.
		assertNull(field(view, "failureListener"));
		widget.setTable("onFailure", onFailure);
		assertNotNull(field(view, "failureListener"));
	}

	@Test
	public void previewOpensFirstBackCameraAndSetsItUp() throws Exception {
		// With a front camera at id 0 and a back camera at id 1, the test expects id 1 to be
		// opened.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
		grant();
		View view = widget(true, null).getWidget();
		created(view);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera camera = camera(view);
		Camera.Parameters parameters = camera.getParameters();
		// Sizes and focus modes can only be added once surfaceCreated has opened the camera, and
		// they must be written back with setParameters before surfaceChanged reads them.
		shadowOf(parameters).addSupportedPreviewSize(1280, 720);
		shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
		shadowOf(parameters).setSupportedFocusModes("auto", "continuous-picture");
		camera.setParameters(parameters);
		// For a 1000x1800 surface the test expects 1920x1080 to win over 1280x720, and
		// continuous-picture focus to be chosen.
		changed(view, 1000, 1800);
		parameters = camera.getParameters();
		assertEquals(1920, parameters.getPreviewSize().width);
		assertEquals(1080, parameters.getPreviewSize().height);
		assertEquals("continuous-picture", parameters.getFocusMode());
		assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertEquals(1, shadowOf(camera).getAddedCallbackBuffers().size());
		// One callback buffer for an NV21 frame at 12 bits per pixel: 1920 * 1080 * 12 / 8 =
		// 3,110,400 bytes, plus one, giving 3,110,401.
		assertEquals(1920 * 1080 * 12 / 8 + 1, shadowOf(camera).getAddedCallbackBuffers().get(0).length);
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void previewFallsBackToNearestSizeThatFits() throws Exception {
		View view = opened(widget(true, null));
		Camera camera = camera(view);
		Camera.Parameters parameters = camera.getParameters();
		// Only 2000x1500 is added beside the sizes the shadow parameters already list; for a
		// 1080x1920 surface the test expects 640x480 instead.
		shadowOf(parameters).addSupportedPreviewSize(2000, 1500);
		camera.setParameters(parameters);
		changed(view, 1080, 1920);
		assertEquals(640, camera.getParameters().getPreviewSize().width);
		assertEquals(480, camera.getParameters().getPreviewSize().height);
	}

	@Test
	public void backCameraOrientationFollowsDisplayRotation() throws Exception {
		// The rotation is set before the view is built; with the sensor at 90 the expected value
		// is (90 - 270 + 360) % 360 = 180.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		View view = opened(widget(true, null));
		changed(view, 1080, 1920);
		assertEquals(180, shadowOf(camera(view)).getDisplayOrientation());
	}

	@Test
	public void noBackCameraOpensNothingAndReportsNothing() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		grant();
		View view = widget(true, onFailure).getWidget();
		created(view);
		changed(view, 1080, 1920);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(camera(view));
		assertTrue(failures.isEmpty());
	}

	@Test
	public void permissionGrantedOpensAndStartsPreview() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		View view = widget(true, onFailure).getWidget();
		created(view);
		// Without permission, surfaceCreated starts a request instead of opening, so the camera
		// stays null after surfaceChanged until answer grants it; the test then expects previewing
		// with no further surfaceChanged.
		changed(view, 1080, 1920);
		assertNull(camera(view));
		answer(PackageManager.PERMISSION_GRANTED);
		assertTrue(shadowOf(camera(view)).isPreviewing());
		assertTrue(failures.isEmpty());
	}

	@Test
	public void permissionDeniedReachesOnFailure() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		LuaMLCameraWidget widget = widget(true, onFailure);
		created(widget.getWidget());
		answer(PackageManager.PERMISSION_DENIED);
		assertEquals(1, failures.size());
		assertSame(widget, failures.get(0)[0]);
		// The code arrives as the Double 50001.0, PermissionManager's DENIED value, so
		// assertEquals must compare against a double.
		assertEquals(50001.0, failures.get(0)[1]);
	}

	@Test
	public void emptyPreviewSizesReachOnFailureAndNothingWithoutOnFailure() throws Exception {
		LuaMLCameraWidget widget = widget(true, onFailure);
		View view = opened(widget);
		Camera camera = camera(view);
		Camera.Parameters parameters = camera.getParameters();
		// The test expects an empty preview-size list to give failure code 3 and a released
		// camera.
		shadowOf(parameters).initSupportedPreviewSizes();
		camera.setParameters(parameters);
		changed(view, 1080, 1920);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, failures.size());
		assertEquals(3.0, failures.get(0)[1]);
		assertTrue(shadowOf(camera).isReleased());
		// With onFailure removed, local_notifyFailure must post nothing: the looper is still idle
		// right after, and idling leaves the count at one.
		widget.setTable("onFailure", null);
		widget.local_notifyFailure(3);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, failures.size());
	}

	@Test
	public void detectionClassifiesFramesAndAlwaysReturnsBuffers() throws Exception {
		LuaMLCameraWidget widget = widget(true, null);
		View view = opened(widget);
		changed(view, 1080, 1920);
		ShadowCamera camera = shadowOf(camera(view));
		widget.setImageClassifier(classifier);
		widget.startDetection();
		byte[] frame = new byte[10];
		camera.invokePreviewCallback(frame);
		// The frame arrives as NV21 at 640x480, the size picked for a 1080x1920 surface when no
		// sizes were added.
		assertArrayEquals(new int[] {10, ImageFormat.NV21, 640, 480}, frames.get(0));
		// The frame's array goes straight back to the camera as callback buffer index 1, after the
		// buffer added during setup.
		assertSame(frame, camera.getAddedCallbackBuffers().get(1));
		widget.stopDetection();
		camera.invokePreviewCallback(new byte[10]);
		assertEquals(1, frames.size());
		// After stopDetection the frame is not classified, but its buffer is still handed back, so
		// the count reaches three.
		assertEquals(3, camera.getAddedCallbackBuffers().size());
	}

	@Test
	public void releaseAndReopen() throws Exception {
		LuaMLCameraWidget widget = widget(true, null);
		View view = opened(widget);
		changed(view, 1080, 1920);
		Camera first = camera(view);
		widget.setImageClassifier(classifier);
		widget.startDetection();
		// The test expects handleOrientationChange to stop the preview and release the camera; a
		// late frame from the old camera must then reach no classifier.
		widget.handleOrientationChange(0);
		assertTrue(shadowOf(first).isReleased());
		assertFalse(shadowOf(first).isPreviewing());
		shadowOf(first).invokePreviewCallback(new byte[10]);
		assertTrue(frames.isEmpty());
		// surfaceChanged alone, without a new surfaceCreated, is expected to open and preview a
		// second camera.
		changed(view, 1080, 1920);
		Camera second = camera(view);
		assertTrue(shadowOf(second).isPreviewing());
		for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) callback.surfaceDestroyed(holder(view));
		assertTrue(shadowOf(second).isReleased());
		changed(view, 1080, 1920);
		Camera third = camera(view);
		// cleanup must release the current camera and drop the cached view, so the next getWidget
		// builds a new one.
		widget.cleanup();
		assertTrue(shadowOf(third).isReleased());
		assertNotSame(view, widget.getWidget());
	}
}
