/*
 * Loads a Facebook user's large profile picture in the background and hands it to an ImageUpdater
 * on the UI thread as a scaled, cropped thumbnail in bytes. The caller passes the user's JSON
 * object to execute. doInBackground reads its "id", builds the picture URL and decodes the
 * downloaded stream into a Bitmap, returning null if anything fails. onPostExecute hides the
 * progress dialog in both cases and calls the updater only when a bitmap arrived.
 */
package com.lanrinix.mail.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.lanrinix.mail.activity.controller.ProgressDialogController;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestFacebookImage extends AsyncTask<JSONObject, Void, Bitmap> {

	private ProgressDialogController progressDialogController;
	private ImageUpdater imageUpdater;

	public void setProgressDialogController(ProgressDialogController progressDialogController) {
		this.progressDialogController = progressDialogController;
	}

	private String generateUserPictureUrl(String userId) {
		// Appends the user id into the Graph picture path and asks for the large size variant.
		return "https://graph.facebook.com/" + userId + "/picture?type=large";
	}

	/**
	 * Interface for requesting picture and updating the UI. Implement it in
	 * your Activity
	 * 
	 */
	public interface ImageUpdater {
		void startUpdateImage(byte[] avatar);
	}

	public void setImageUpdater(ImageUpdater imageUpdater) {
		this.imageUpdater = imageUpdater;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (progressDialogController != null) {
			progressDialogController.showProgressDialog("Loading pictures from Facebook...");
		}
	}

	@Override
	protected Bitmap doInBackground(JSONObject... params) {
		// Only the first JSON object passed to execute is used.
		final JSONObject facebookObject = params[0];
		Bitmap facebookPictureBitmap = null;
		try {
			String userId = facebookObject.getString("id");
			// The name value is not kept, but a missing "name" key still throws JSONException,
			// which makes the task yield null.
			facebookObject.getString("name");
			String userPictureUrl = generateUserPictureUrl(userId);
			// getContent on this URL returns the response body as a stream, which BitmapFactory
			// decodes directly.
			InputStream is = (InputStream) new URL(userPictureUrl).getContent();
			facebookPictureBitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (JSONException e) {

			e.printStackTrace();
		} catch (MalformedURLException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return facebookPictureBitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		/* nothing to show if the picture could not be loaded */
		if (result == null) {
			if (progressDialogController != null) {
				progressDialogController.hideProgressDialog();
			}
			super.onPostExecute(result);
			return;
		}
		/* update UI with received bitmap */
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality value 100, so the bitmap becomes exact bytes
		// that prepareAvatar decodes again.
		result.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] pictureByteArray = stream.toByteArray();

		if (progressDialogController != null) {
			progressDialogController.hideProgressDialog();
		}
		// The updater is called after the dialog is hidden, and imageUpdater must be set whenever
		// a bitmap can come back.
		imageUpdater.startUpdateImage(prepareAvatar(pictureByteArray));

		super.onPostExecute(result);
	}

	private byte[] prepareAvatar(byte[] avatar) {
		// Read from the inside out: decode the bytes, scale to 115 pixels, crop, then encode back
		// to bytes.
		return ThumbnailImageHelper.getBitmapBytes(ThumbnailImageHelper
				.getCroppedBitmap(ThumbnailImageHelper
						.getScaledBitmap(ThumbnailImageHelper
								.getBitmapFromBytes(avatar),
								115)));
	}

}
