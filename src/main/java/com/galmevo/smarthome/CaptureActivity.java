package com.galmevo.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ixnezo.view.AlertToast;

import java.io.IOException;
import java.util.List;

/**
 * Scans a bar code or QR code with the camera and returns its text to the caller as the "RESULT"
 * extra with RESULT_OK. Preview frames (NV21, luminance first) are decoded one at a time with
 * zxing; decodeFrame also takes a frame from elsewhere.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preview frames come in the camera's landscape orientation, so the screen matches them
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.scan);
		SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = preview.getHolder();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface) {
			openCamera();
		} else {
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeCamera();
	}

	private void openCamera() {
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			if (camera == null) {
				throw new RuntimeException("no back camera");
			}
			Camera.Parameters parameters = camera.getParameters();
			List<String> modes = parameters.getSupportedFocusModes();
			if (modes != null
					&& modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			camera.setPreviewDisplay(surfaceHolder);
			camera.setOneShotPreviewCallback(this);
			camera.startPreview();
		} catch (IOException e) {
			cameraFailed();
		} catch (RuntimeException e) {
			// 没有摄像头、摄像头被占用或没有权限
			cameraFailed();
		}
	}

	private void cameraFailed() {
		closeCamera();
		AlertToast.showAlert(this, getString(R.string.scan_faild));
		finish();
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Nothing found in this frame: ask for the next one
		if (!decodeFrame(data, size.width, size.height) && this.camera != null) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	/**
	 * Decodes one YUV frame (luminance plane first, width*height bytes). When a code is found its
	 * text goes back to the caller and this activity finishes.
	 * 
	 * @return true when a code was found
	 */
	public boolean decodeFrame(byte[] yuv, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv,
				width, height, 0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Result result;
		try {
			result = reader.decode(bitmap);
		} catch (ReaderException e) {
			return false;
		} finally {
			reader.reset();
		}
		Intent intent = new Intent();
		intent.putExtra("RESULT", result.getText());
		setResult(RESULT_OK, intent);
		finish();
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
