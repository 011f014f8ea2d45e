package app.camera;

/**
 * Takes the camera's preview frames while detection runs; the app hands one in through
 * LuaMLCameraWidget.setImageClassifier.
 */
public interface ImageClassifier {
	/**
	 * The buffer goes back to the camera after this call, so copy anything that must outlive it.
	 */
	void processFrame(byte[] frame, int format, int width, int height);
}
