/*
 * Turns a bitmap into a thumbnail off the UI thread. It rotates the image first if the caller set
 * a matrix, then scales it to imageSize and crops it. The result goes to a listener on the UI
 * thread after the progress dialog is hidden. The matrix, size, dialog and listener setters are
 * meant to be called before execute.
 */
package com.lanrinix.mail.asynctask;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.lanrinix.mail.activity.controller.ProgressDialogController;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;

/**
 * Performs background processing of thumbnail image.
 * 
 * 
 */
public class ThumbnailImageProcessingTask extends AsyncTask<Bitmap, Void, Bitmap> {

	public interface ThumbnailImageProcessingTaskListener {
		public void onThumbnailImageProcessingTaskFinished(Bitmap result);
	}

	/**
	 * Rotation matrix.
	 */
	private Matrix rotationMatrix;

	/**
	 * Width and height in pixels.
	 */
	private int imageSize;

	private ProgressDialogController progressDialogController;

	private ThumbnailImageProcessingTaskListener listener;

	@Override
	protected void onPreExecute() {
		if (progressDialogController != null) {
			progressDialogController.showProgressDialog();
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (progressDialogController != null) {
			progressDialogController.hideProgressDialog();
		}
		if (listener != null) {
			listener.onThumbnailImageProcessingTaskFinished(result);
		}
		super.onPostExecute(result);
	}

	@Override
	protected Bitmap doInBackground(Bitmap... params) {
		// With no bitmap or a null bitmap the task returns null, and the listener still receives
		// that null.
		if (params.length == 0 || params[0] == null) {
			return null;
		}

		// first, rotating
		Bitmap result = params[0];
		// A null matrix skips the rotated copy and keeps the input bitmap. The true argument asks
		// for filtering while transforming.
		if (rotationMatrix != null) {
			result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), rotationMatrix, true);
		}

		// second, scaling and cutting ;)
		result = ThumbnailImageHelper.getCroppedBitmap(ThumbnailImageHelper.getScaledBitmap(result, imageSize));

		// Scaling runs before cropping, so the crop works on an image already sized to imageSize.
		return result;
	}

	public void setRotationMatrix(Matrix rotationMatrix) {
		this.rotationMatrix = rotationMatrix;
	}

	public void setProgressDialogController(ProgressDialogController controller) {
		this.progressDialogController = controller;
	}

	public void setListener(ThumbnailImageProcessingTaskListener listener) {
		this.listener = listener;
	}

	public void setImageSize(int imageSize) {
		// imageSize stays 0 unless this is called before execute, and that 0 is what
		// getScaledBitmap then receives.
		this.imageSize = imageSize;
	}

}
