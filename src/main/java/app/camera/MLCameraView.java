/*
 * Shows the back-facing camera's preview on a SurfaceView and, while detection is on, passes each
 * NV21 preview frame to an ImageClassifier. Surface callbacks drive the lifecycle: surfaceCreated
 * checks or requests permission and opens the camera, surfaceChanged records the size, reopens the
 * camera if needed and (re)starts the preview, and surfaceDestroyed releases it. startPreview
 * picks a preview size matching the surface's aspect ratio, sets focus, rotation and format, and
 * queues one callback buffer that the frame callback hands back after each frame. Failures to
 * start the preview and a denied permission are reported through the optional FailureListener.
 */
package app.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.konylabs.android.KonyApplication;
import com.konylabs.android.KonyMain;
import com.konylabs.api.ui.q;
import com.konylabs.api.util.x;

import java.util.List;

public final class MLCameraView extends SurfaceView implements SurfaceHolder.Callback,q {
private SurfaceHolder surfaceHolder;
	private ImageClassifier imageClassifier;
	private FailureListener failureListener;
	/**
	 * Toggled by startDetection and stopDetection; the frame callback checks it on every frame, so
	 * a change takes effect on the next frame without restarting the preview.
	 */
	private boolean detecting = false;
	private Camera camera;
	private static String TAG = "KonyMLCamera";
	/**
	 * Index of the chosen back camera, or -1 when none was found; getDisplayOrientation reads it.
	 */
	private int cameraId = -1;
	private boolean surfaceAvailable = false;
	private int surfaceWidth, surfaceHeight;
	Camera.Size previewSize;
	/**
	 * Tracks whether stopPreview is needed before reconfiguring or releasing the camera.
	 */
	private boolean previewStarted = false;
	/**
	 * Set once permission is known to be granted; surfaceChanged reopens a released camera only
	 * when this is set.
	 */
	private boolean startWhenReady = false;
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] frame, Camera cameras) {
			if(detecting && imageClassifier != null) {
				// previewSize is set in startPreview before this callback is registered, so its
				// width and height describe the frame bytes.
				imageClassifier.processFrame(frame, ImageFormat.NV21, previewSize.width, previewSize.height);
			}
			camera.addCallbackBuffer(frame); //frame should be added to buffer again to get new data from camera.
		}
	};

	public interface FailureListener {
		void onCameraFailure(int errorCode);
	}
	
	public MLCameraView(KonyMain context) {
		super(context);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setSizeFromLayout();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		KonyApplication.getKonyLoggerInstance().c(0, TAG, "surfaceCreated called");
		surfaceAvailable = true;
		// With permission already granted the camera opens here and the preview starts in the
		// surfaceChanged that follows.
		if(PermissionManager.checkPermission(4) == PermissionManager.GRANTED) {
			startWhenReady = true;
			openCamera();
		} else {
			PermissionManager.requestPermission(
					4,
					new PermissionManager.PermissionListener() {
						@Override
						public void onPermissionsResult(int result) {
							x logger = KonyApplication.getKonyLoggerInstance();
							logger.c(0, TAG, "onPermissionsResult called");
							if (result == PermissionManager.GRANTED) {
								startWhenReady = true;
								logger.c(0, TAG, "isSurfaceViewAvailable = " + surfaceAvailable);
								// If the surface still exists the preview is started directly,
								// because the earlier surfaceChanged ran while camera was null and
								// did nothing; otherwise the callback is registered again to wait
								// for a new surface.
								if (surfaceAvailable) {
									openCamera();
									startPreview();
								} else {
									surfaceHolder.addCallback(MLCameraView.this);
								}
							} else {
								logger.c(0, TAG, "PERMISSION_DENIED Error");
								if (failureListener != null) {
									failureListener.onCameraFailure(PermissionManager.DENIED);
								}
							}
						}
					});
		}

	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		KonyApplication.getKonyLoggerInstance().c(0, TAG, "surfaceChanged called : width = "+width+"height = "+height);
		surfaceWidth = width;
		surfaceHeight = height;
		// After a release from an orientation change or a destroyed surface camera is null, and it
		// is reopened here only if permission was granted earlier.
		if(null == camera && startWhenReady) {
			openCamera();
		}
		startPreview();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		KonyApplication.getKonyLoggerInstance().c(0, TAG, "surfaceDestroyed called ");
		surfaceAvailable = false;
		releaseCamera();
	}
	
	public boolean openCamera() {

		KonyApplication.getKonyLoggerInstance().c(0, TAG, "openCameraAndSetPreviewDisplay called");

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// The loop keeps the first back-facing camera; with none, openCamera returns false and
		// camera stays as it was.
		int cameraId = -1;

		// Search for the back facing camera
		// get the number of cameras
		int numberOfCameras = Camera.getNumberOfCameras();
		// for every camera check
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}

		this.cameraId = cameraId;
		if( this.cameraId == -1 ) {
			return false; //no back facing camera found
		}

		// Attaching the holder makes the preview render on this view.
		camera = Camera.open(this.cameraId); //opens a camera.
		if(camera != null) {
			try {
				camera.setPreviewDisplay(this.getHolder());
			} catch (Exception e) {
				KonyApplication.getKonyLoggerInstance().c(0, TAG, "Exception:"+e.toString());
				if (failureListener != null) {
					failureListener.onCameraFailure(3);
					releaseCamera();
					return false;
				}
			}
		}
		return true;
	}

	public void setImageClassifier(ImageClassifier detector) {
		KonyApplication.getKonyLoggerInstance().c(0, TAG, "setKonyImageClassifier called");
		this.imageClassifier = detector;
	}
	
	public void setFailureListener(FailureListener listener) {
		KonyApplication.getKonyLoggerInstance().c(0, TAG, "setOnMLCameraFailureListener called");
		this.failureListener = listener;
	}

	public void startDetection() {
		KonyApplication.getKonyLoggerInstance().c(0, TAG, "startDetection called");
		detecting = true;
	}

	public void stopDetection() {
		KonyApplication.getKonyLoggerInstance().c(0, TAG, "stopDetection called");
		detecting = false;
	}

	public void startPreview() {
		KonyApplication.getKonyLoggerInstance().c(0, TAG, "setCameraParametersAndStartPreview called");
		if (camera == null) {
			KonyApplication.getKonyLoggerInstance().c(0, TAG, "mCamera is null");
			return;
		}
		// set parameters and start preview.
		try {
			Camera.Parameters parameters = camera.getParameters();

			// Chosen from the recorded surface size; when nothing fits it is null, and the
			// camera's current preview size is used below for the buffer.
			previewSize = chooseOptimalPreviewSize(surfaceWidth, surfaceHeight);
			if(previewSize != null)
				parameters.setPreviewSize(previewSize.width, previewSize.height); //preview size is chosen to match the aspect ratio of surfaceview.

			List<String> modes = parameters.getSupportedFocusModes();
			if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}

			// set the rotation of the frames
			int rotate = getDisplayOrientation();
			// getDisplayOrientation returns -1 only when there is no activity context, in which
			// case rotation is left as it is.
			if (rotate != -1) {
				camera.setDisplayOrientation(rotate);
				parameters.setRotation(rotate);
			}

			parameters.setPreviewFormat(ImageFormat.NV21);
			camera.setPreviewCallbackWithBuffer(previewCallback);

			if (previewSize == null)
				previewSize = camera.getParameters().getPreviewSize();
			// With setPreviewCallbackWithBuffer the camera fills only queued buffers, so this
			// single buffer is reused by being queued again in the frame callback.
			byte[] buffer = createPreviewBuffer(previewSize);
			camera.addCallbackBuffer(buffer);


			//set the parameters and start the preview;
			if (previewStarted)
				camera.stopPreview();

			// Preview size and format are applied only after a running preview was stopped above,
			// since they can't change while a preview runs.
			camera.setParameters(parameters);
			camera.startPreview();
			previewStarted = true;
		} catch (Exception e) {
			// Any failure is reported with code 3 and the camera released, so the next
			// surfaceChanged with startWhenReady set opens it again.
			KonyApplication.getKonyLoggerInstance().c(2, TAG, e.toString());
			if (failureListener != null) {
				failureListener.onCameraFailure(3);
			}
			releaseCamera();
		}
	}



	private int getDisplayOrientation() {
		KonyMain ctx = KonyMain.getActContext();
		if (null == ctx) {
			return -1;
		}

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		int rotation = ctx.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				break;
		}

		int result;
		// Example: a back camera with orientation 90 gives (90 - 0 + 360) % 360 = 90 at ROTATION_0
		// and 0 at ROTATION_90; a front camera with orientation 270 at ROTATION_0 gives 270,
		// mirrored to (360 - 270) % 360 = 90.
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (cameraInfo.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}
		return result;
	}

	private Camera.Size chooseOptimalPreviewSize(int w, int h) {

		List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
		KonyApplication.getKonyLoggerInstance().c(0, TAG, "Previewsize list");
		for(Camera.Size size : sizes) {
			KonyApplication.getKonyLoggerInstance().c(0, TAG, size.width + " x " + size.height);
		}
		Camera.Size bestPreviewSize = null;
		// Swaps w and h without a temporary so the target has the same orientation as the first
		// supported size; for example a 1080x1920 surface becomes 1920x1080 when that size is
		// landscape.
		if(sizes.get(0).width > sizes.get(0).height) {
			if(w < h) {
				w = w + h;
				h = w - h;
				w = w - h;
			}
		} else if(w > h) {
			w = w + h;
			h = w - h;
			w = w - h;
		}


		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) w / h;

		// Try to find an size match aspect ratio and size
		double minDiff = Double.MAX_VALUE;
		int targetHeight = h;
		int targetWidth = w;
		// Among sizes within 0.1 of the target ratio, keeps the one whose height is nearest the
		// target, the earlier one on ties. For a 1920x1080 target (1.778), 1280x720 and 1920x1080
		// qualify and 1920x1080 wins with difference 0, while 640x480 (1.333) is skipped.
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				bestPreviewSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (bestPreviewSize == null) {
			KonyApplication.getKonyLoggerInstance().c(0, TAG, "optimalSize = null");
			// Falls back to the size no larger than the target in either dimension that is nearest
			// by straight-line distance; the result stays null if every size is larger.
			double distance, minDistance = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (size.width > targetWidth || size.height > targetHeight) continue;
				distance = Math.hypot(size.height - targetHeight, size.width - targetWidth);
				if (distance < minDistance) {
					bestPreviewSize = size;
					minDistance = distance;
				}
			}
		}
		if(bestPreviewSize != null)
			KonyApplication.getKonyLoggerInstance().c(0, TAG, "selected PreviewSize = "+bestPreviewSize.width + " x " + bestPreviewSize.height);
		return bestPreviewSize;
	}

	private static byte[] createPreviewBuffer(Camera.Size previewSize) {
		// NV21 reports 12 bits per pixel, so 1280x720 needs 1280 * 720 * 12 / 8 = 1382400 bytes,
		// plus one.
		int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
		// Multiplying as long keeps large sizes from overflowing int before the division.
		long sizeInBits = (long) previewSize.height * previewSize.width * bitsPerPixel;
		int bufferSize = (int) Math.ceil(sizeInBits/8.0) + 1;
		return new byte[bufferSize];
	}

	@Override
	public String ia() {
		return "KonyMLCamera";
	}
	
	@Override
	public void tD() {
		KonyApplication.getKonyLoggerInstance().c(0, TAG, "handleOrientationChange is called");
		releaseCamera();
	}
	
	private void releaseCamera() {
		KonyApplication.getKonyLoggerInstance().c(0, TAG, "releaseCameraResource() called ");
		if( camera != null ) {
			if( previewStarted ){
				camera.stopPreview();
				previewStarted = false;
			}
			// The callback is cleared before release so no frame reaches previewCallback after
			// camera becomes null.
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		// Zeroed sizes are replaced by the next surfaceChanged before startPreview runs again.
		surfaceWidth = 0;
		surfaceHeight = 0;
	}

	@Override
	public void tE() {
		releaseCamera();
	}
}
