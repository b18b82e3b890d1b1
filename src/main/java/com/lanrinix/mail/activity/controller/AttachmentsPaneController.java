/*
 * Shows a message's attachments in a collapsible pane and downloads them on demand. setAttachments
 * sizes the pane and its list, then hands the attachments to a fresh adapter. That adapter shares
 * the previews map, which DownloadAttachmentWithPreviewTask fills in the background. The toggle
 * button runs a reusable ExpandViewAnimation between the button's height and expandedHeight, and
 * isExpanded flips only when the animation ends. Tapping a loaded attachment opens it in another
 * app. Tapping one that is not loaded, or pressing "Download All", runs the task under a modal
 * progress dialog and then asks the activity to refill the pane and body.
 */
package com.lanrinix.mail.activity.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lanrinix.mail.R;
import com.lanrinix.mail.activity.MailDetailsActivity;
import com.lanrinix.mail.adapter.AttachmentsAdapter;
import com.lanrinix.mail.model.DownloadAttachmentTaskResult;
import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.service.MailAttachmentService;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.service.exception.NotEnoughStorageSpaceException;
import com.lanrinix.mail.view.AttachmentPaneCell;
import com.lanrinix.mail.view.ThemeDialog;
import com.lanrinix.mail.view.helper.ExpandViewAnimation;
import com.lanrinix.mail.view.helper.ThumbnailImageHelper;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObservable;
import com.lanrinix.mail.view.helper.appearanceprovider.AppearanceObserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentsPaneController implements AppearanceObserver, AdapterView.OnItemClickListener {

	private static final int ANIMATION_DURATION_MILLIS = 200;
	private static final int ATTACHMENT_CELL_HEIGHT_DP = 55;
	private static final int MAX_VISIBLE_ATTACHMENTS_COUNT = 4;
	private static final int DOWNLOAD_ALL_BUTTON_HEIGHT_DP = 38;
	protected static final String TAG = AttachmentsPaneController.class.getSimpleName();
	public static final int ATTACHMENT_PREVIEW_SIZE_DP = 36;

	/**
	 * Theme source; this controller registers as an observer in the constructor and unregisters in
	 * finalize().
	 */
	private final AppearanceObservable appearance;
	protected final MailDetailsActivity parentActivity;

	private LinearLayout attachmentsPaneLayout;
	private AttachmentsAdapter attachmentsAdapter;

	private Button downloadAllAttachmentsButton;
	private Button toggleButton;
	private ListView attachmentsListView;
	private ExpandViewAnimation animation;
	/**
	 * Full pane height in pixels, set by calculateExpandedHeight; it stays 0 until setAttachments
	 * has been called with a non-empty list.
	 */
	private int expandedHeight = 0;
	protected boolean isExpanded = false;
	/**
	 * Runs as a field initializer, before the constructor body, so previews stored on disk earlier
	 * are available to the first adapter.
	 */
	protected Map<Long, String> previews = getPreviews();

	public AttachmentsPaneController(AppearanceObservable appearance, MailDetailsActivity parentActivity) {
		this.appearance = appearance;
		appearance.addObserver(this);

		this.parentActivity = parentActivity;

		assignOutlets(parentActivity);
		configureButtons();
	}

	/**
	 * Builds the map of attachment id to preview file path by parsing the id back out of each
	 * stored preview file name.
	 */
	private Map<Long, String> getPreviews() {
		// The download task adds previews while the adapter reads them on the UI thread.
		Map<Long, String> previews = Collections.synchronizedMap(new HashMap<Long, String>());
		for (File previewFile : ServiceProvider.getInstance().getFilesManager().getPreviewFiles()) {
			previews.put(ServiceProvider.getInstance().getFilesManager().getAttachmentIdFromFilename(previewFile.getName()), previewFile.getAbsolutePath());
		}
		return previews;
	}

	private void assignOutlets(Activity hostActivity) {
		attachmentsPaneLayout = (LinearLayout) hostActivity.findViewById(R.id.attachments_pane);
		toggleButton = (Button) hostActivity.findViewById(R.id.toggle_attachments_pane_button);
		attachmentsListView = (ListView) hostActivity.findViewById(R.id.attachments_listview);
		downloadAllAttachmentsButton = (Button) hostActivity.findViewById(R.id.download_all_attachments_button);
	}

	private void configureButtons() {
		downloadAllAttachmentsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downloadAllInlineAttachments();
			}
		});

		toggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Button toggleButton = (Button) v;
				// The icon is picked from the state before the flip, because isExpanded changes
				// only in onAnimationEnd.
				int icon = isExpanded ? R.drawable.attachment_panel_close : R.drawable.attachment_panel_open;
				// The button stays disabled until the animation ends, so a second tap cannot start
				// another toggle while isExpanded is still stale.
				toggleButton.setEnabled(false);
				toggleButton.setBackgroundResource(icon);
				togglePaneAnimated(new Runnable() {

					@Override
					public void run() {
						toggleButton.setEnabled(true);
					}
				});
			}
		});
	}
	
	/**
	 * Reuses the single cached animation: its direction, target height and listener are
	 * overwritten on every call, so only the latest completionBlock runs.
	 */
	protected void togglePaneAnimated(final Runnable completionBlock) {
		getAnimation().expanding = !isExpanded;
		getAnimation().targetHeight = this.expandedHeight;
		getAnimation().setDuration(ANIMATION_DURATION_MILLIS);
		getAnimation().setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// isExpanded is flipped here rather than at the start, so the state only reflects
				// what is on screen.
				isExpanded = !isExpanded;
				completionBlock.run();
			}
		});

		attachmentsPaneLayout.startAnimation(getAnimation());
	}

	/**
	 * Only inline attachments are fetched; other attachments are downloaded only when their cell
	 * is tapped.
	 */
	protected void downloadAllInlineAttachments() {
		if (attachmentsAdapter != null) {
			List<MailAttachment> inlineAttachments = getInlineAttachments(attachmentsAdapter.getAttachments());
			if (inlineAttachments.size() > 0) {
				DownloadAttachmentWithPreviewTask task = new DownloadAttachmentWithPreviewTask();
				task.execute(inlineAttachments);
			}
		}
	}

	private List<MailAttachment> getInlineAttachments(List<MailAttachment> attachments) {
		List<MailAttachment> result = new ArrayList<MailAttachment>();
		for (MailAttachment mailAttachment : attachments) {
			if (mailAttachment.isInline()) {
				result.add(mailAttachment);
			}
		}
		return result;
	}

	/**
	 * Created lazily and cached; the measured width and toggle height are read once at first use,
	 * so this must first run after layout has measured the pane.
	 */
	private ExpandViewAnimation getAnimation() {
		if (animation == null) {
			animation = new ExpandViewAnimation(attachmentsPaneLayout);
			animation.isVertical = true;
			animation.targetWidth = attachmentsPaneLayout.getMeasuredWidth();
			// The collapsed pane keeps the toggle button's height, so the button stays visible.
			animation.minHeight = toggleButton.getMeasuredHeight();
		}
		return animation;
	}

	@Override
	protected void finalize() throws Throwable {
		appearance.removeObserver(this);
		super.finalize();
	}

	@Override
	public void updateAppearance() {
		downloadAllAttachmentsButton.setBackgroundColor(appearance.getThemeColor());
	}

	private void setPaneHidden(boolean shouldBeHidden) {
		attachmentsPaneLayout.setVisibility(shouldBeHidden ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Example: 6 attachments with one inline attachment not yet loaded gives 4 × 55 dp + 38 dp =
	 * 258 dp, converted to pixels with the screen density.
	 */
	private void calculateExpandedHeight(List<MailAttachment> attachments,
			boolean someOfTheAttachmentsMustBeDownloaded) {
		expandedHeight  = 0;
		int numberOfAttachments = attachments.size();
		// Caps the count at MAX_VISIBLE_ATTACHMENTS_COUNT, so more than four attachments do not
		// make the pane taller.
		numberOfAttachments = numberOfAttachments <= MAX_VISIBLE_ATTACHMENTS_COUNT ? numberOfAttachments : MAX_VISIBLE_ATTACHMENTS_COUNT;
		DisplayMetrics displayMetrics = parentActivity.getResources().getDisplayMetrics();
		expandedHeight  += ThumbnailImageHelper.dpToPx(displayMetrics, ATTACHMENT_CELL_HEIGHT_DP) * numberOfAttachments;

		if (someOfTheAttachmentsMustBeDownloaded) {
			// "Download All" button needs more space; increase height by its height
			expandedHeight  += ThumbnailImageHelper.dpToPx(displayMetrics, DOWNLOAD_ALL_BUTTON_HEIGHT_DP);
		}
	}

	/**
	 * Stops at the first inline attachment that is not loaded; non-inline attachments never count.
	 */
	private boolean containNonLoadedInlineAttachments(List<MailAttachment> attachments) {
		boolean someOfTheAttachmentsMustBeDownloaded = false;
		for (MailAttachment mailAttachment : attachments) {
			if (mailAttachment.isInline() && !ServiceProvider.getInstance().getMailAttachmentService().isAttachmentLoaded(mailAttachment)) {
				someOfTheAttachmentsMustBeDownloaded = true;
				break;
			}
		}
		return someOfTheAttachmentsMustBeDownloaded;
	}
	
	/**
	 * Same cap as calculateExpandedHeight: 2 attachments give 110 dp, and 9 give 220 dp.
	 */
	private void updateAttachmentsListViewHeight(int numberOfAttachments) {
		int listViewHeight = 0;
		if (numberOfAttachments > MAX_VISIBLE_ATTACHMENTS_COUNT) {
			listViewHeight += MAX_VISIBLE_ATTACHMENTS_COUNT
					* ThumbnailImageHelper.dpToPx(parentActivity.getResources()
							.getDisplayMetrics(), ATTACHMENT_CELL_HEIGHT_DP);
		} else {
			listViewHeight += numberOfAttachments
					* ThumbnailImageHelper.dpToPx(parentActivity.getResources()
							.getDisplayMetrics(), ATTACHMENT_CELL_HEIGHT_DP);
		}
		// The cast requires the list view's parent to be a LinearLayout; the existing params are
		// changed in place so other layout settings are kept.
		LinearLayout.LayoutParams existingLayoutParams = (LinearLayout.LayoutParams) attachmentsListView
				.getLayoutParams();
		existingLayoutParams.height = listViewHeight;
		attachmentsListView.setLayoutParams(existingLayoutParams);
		attachmentsListView.requestLayout();
	}
	
	private void updatePaneLabel(int numberOfAttachments) {
		toggleButton.setText(String.valueOf(numberOfAttachments) + " "
				+ parentActivity.getResources().getString(R.string.attachments_pane_caption));
	}
	
	/**
	 * Null or empty input only hides the pane; the previous adapter and expandedHeight are left as
	 * they were.
	 */
	public void setAttachments(List<MailAttachment> attachments) {
		if (attachments != null && attachments.size() > 0) {
			setPaneHidden(false);
			// This runs before the height calculation because the "Download All" button's
			// visibility adds its own height to the expanded pane.
			boolean someOfTheAttachmentsMustBeDownloaded = containNonLoadedInlineAttachments(attachments);
			downloadAllAttachmentsButton.setVisibility(someOfTheAttachmentsMustBeDownloaded ? View.VISIBLE : View.GONE);
			calculateExpandedHeight(attachments, someOfTheAttachmentsMustBeDownloaded);
			updateAttachmentsListViewHeight(attachments.size());
			updatePaneLabel(attachments.size());
			// The adapter is built right after this call, so it first shows the previews already
			// in the map; previews made by the task show up after the task's post-execute refill.
			updatePreviewsForDownloadedAttachments(attachments);
			displayListOfAttachments(attachments);
		} else {
			setPaneHidden(true);
		}
	}

	/**
	 * Selects image attachments that are already on disk but have no preview entry, and makes
	 * previews for them without downloading them again.
	 */
	private void updatePreviewsForDownloadedAttachments(List<MailAttachment> attachments) {
		List<MailAttachment> downloadedAttachmentsWithoutPreview = new ArrayList<MailAttachment>();
		MailAttachmentService mailAttachmentService = ServiceProvider.getInstance().getMailAttachmentService();
		for (MailAttachment attachment : attachments) {
			// Once a preview has been stored its id is in the map, so later calls skip that
			// attachment.
			if (mailAttachmentService.isAttachmentLoaded(attachment) && previews.get(attachment.getId()) == null
					&& attachment.getContentType().startsWith("image/")) {
				downloadedAttachmentsWithoutPreview.add(attachment);
			}
		}
		if (downloadedAttachmentsWithoutPreview.size() > 0) {
			DownloadAttachmentWithPreviewTask task = new DownloadAttachmentWithPreviewTask();
			task.execute(downloadedAttachmentsWithoutPreview);
		}
	}

	private void displayListOfAttachments(List<MailAttachment> attachments) {
		// A new adapter is created on every call. It is given the shared previews map, so previews
		// added by the task become visible when the list redraws.
		attachmentsAdapter = new AttachmentsAdapter(attachments, previews, appearance);
		attachmentsListView.setAdapter(attachmentsAdapter);
		attachmentsListView.setOnItemClickListener(this);
		attachmentsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View clickedCell, int cellIndex, long cellId) {
		// The cast requires the adapter to supply AttachmentPaneCell views.
		AttachmentPaneCell cell = (AttachmentPaneCell) clickedCell;
		if (ServiceProvider.getInstance().getMailAttachmentService().isAttachmentLoaded(cell.getAttachment())) {
			openAttachmentExternally(cell.getAttachment());
		} else {
			DownloadAttachmentWithPreviewTask task = new DownloadAttachmentWithPreviewTask();
			task.setShouldOpenOnDownloadComplete(true);
			// A one-element list makes the clicked attachment the first result, which
			// onPostExecute opens.
			task.execute(Collections.singletonList(cell.getAttachment()));
		}
	}

	protected void openAttachmentExternally(MailAttachment mailAttachment) {
		try {
			Intent openFileIntent = new Intent();
			openFileIntent.setAction(android.content.Intent.ACTION_VIEW);
			// ACTION_VIEW carries the attachment's public URI and its own MIME type, so the system
			// picks a viewer by content type.
			openFileIntent.setDataAndType(ServiceProvider.getInstance().getMailAttachmentService().getPublicUriForAttachment(mailAttachment), mailAttachment.getContentType());
			parentActivity.startActivity(openFileIntent);
		} catch (ActivityNotFoundException e) {
			// When no installed app handles the type, a short toast replaces the crash that
			// startActivity would otherwise cause.
			Toast.makeText(parentActivity, R.string.no_application_found_for_this_attachment_type_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Executed with one list per run: results are kept in input order, one per attachment, and
	 * previews are written into the outer previews map from the background thread.
	 */
	private class DownloadAttachmentWithPreviewTask extends AsyncTask<List<MailAttachment>, Void, Collection<DownloadAttachmentTaskResult>> {
		private boolean shouldOpenOnDownloadComplete;
		ProgressDialog progressDialog;

		@Override
		protected Collection<DownloadAttachmentTaskResult> doInBackground(List<MailAttachment>... params) {
			if (params.length < 1) {
				throw new IllegalArgumentException("MailAttachment is not passed to DownloadAttachmentTask");
			}
			Collection<DownloadAttachmentTaskResult> result = new ArrayList<DownloadAttachmentTaskResult>();
			// An already-loaded attachment counts as SUCCESS without a download, so it still gets
			// a preview if it has none.
			for (MailAttachment mailAttachment : params[0]) {
				MailAttachment resultAttachment = mailAttachment;
				int resultCode = DownloadAttachmentTaskResult.SUCCESS;
				if (!ServiceProvider.getInstance().getMailAttachmentService().isAttachmentLoaded(mailAttachment)) {
					MailMessagesService mailMessagesService = ServiceProvider.getInstance().getMailMessagesService();
					try {
					    resultAttachment = mailMessagesService.loadAttachment(mailAttachment);
					    // A null return from loadAttachment is reported as FAILURE; a storage
					    // exception is reported as NO_MEMORY, and either way no preview is made.
					    if (resultAttachment == null) {
					        resultCode = DownloadAttachmentTaskResult.FAILURE;
					    }
					} catch (NotEnoughStorageSpaceException e) {
					    resultCode = DownloadAttachmentTaskResult.NO_MEMORY;
					}
				}
				if (resultCode == DownloadAttachmentTaskResult.SUCCESS) {
					preparePreview(resultAttachment);
				}
				result.add(new DownloadAttachmentTaskResult(resultAttachment, resultCode));
			}
			return result;
		}

		/**
		 * Non-image types are skipped. An image is scaled to a square of
		 * ATTACHMENT_PREVIEW_SIZE_DP pixels, cropped, encoded as PNG and stored under the
		 * attachment id. A failure at any step leaves no map entry, so a later setAttachments
		 * tries again.
		 */
		private void preparePreview(MailAttachment mailAttachment) {
			if (mailAttachment.getContentType().startsWith("image/")) {
				InputStream is = null;
				try {
					is = ServiceProvider.getInstance().getMailAttachmentService().openInputStreamForAttachment(mailAttachment);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (is != null) {

					int previewSize = ThumbnailImageHelper.dpToPx(parentActivity.getResources().getDisplayMetrics(), ATTACHMENT_PREVIEW_SIZE_DP);
					Bitmap scaledImage = null;
					try {
						scaledImage = ThumbnailImageHelper.createScaledBitmapFromStream(is, previewSize, previewSize);
					} catch (IOException e) {
						Log.e(TAG, "Attachment preview could not be created.");
						e.printStackTrace();
					}
					if (scaledImage != null) {
						scaledImage = ThumbnailImageHelper.getCroppedBitmap(scaledImage);
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						// PNG is lossless, so the quality argument of 0 has no effect on the
						// output.
						scaledImage.compress(Bitmap.CompressFormat.PNG, 0, os);
						byte[] bytes = os.toByteArray();
						ByteArrayInputStream istream = new ByteArrayInputStream(bytes);
						String filename = null;
						try {
							filename = ServiceProvider.getInstance()
									.getFilesManager().storePreview(Long.toString(mailAttachment.getId()), istream);
						} catch (NotEnoughStorageSpaceException e) {
							parentActivity.showNotEnoughStorageSpaceErrorDialog();
							Log.w(TAG, e.getLocalizedMessage());
						}
						// storePreview's returned name is recorded only on success; a storage
						// error leaves the map unchanged.
						if (filename != null) {
							previews.put(mailAttachment.getId(), filename);
						}
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Collection<DownloadAttachmentTaskResult> result) {
			// The dialog from onPreExecute is dismissed first, so it cannot stay on screen behind
			// the error dialog.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Any NO_MEMORY result produces a single storage dialog, however many attachments
			// failed.
			if (memoryErrorOccured(result)) {
				ThemeDialog dialog = new ThemeDialog(parentActivity);
				dialog.setMessage(parentActivity.getString(R.string.not_enough_storage_space_error));
				dialog.setTitle(parentActivity.getString(R.string.not_enough_storage_space_error_dialog_caption));
				dialog.setButtons(ThemeDialog.BUTTON_OK);
				dialog.show();
			}
			// The pane and body are refilled after every run, whether or not any download
			// succeeded, so the new previews and load states are shown.
			parentActivity.fillAttachmentsPane();
			parentActivity.fillBody();
			// Only the first result can be opened. A cell click passes a one-element list, so this
			// is the clicked attachment, and only if it loaded with SUCCESS.
			if (result.size() > 0) {
				// Taking the first element of the array works because the result is an ArrayList
				// filled in input order.
				final DownloadAttachmentTaskResult firstOne = (DownloadAttachmentTaskResult) result.toArray()[0];
				if (firstOne.resultCode == DownloadAttachmentTaskResult.SUCCESS
						&& shouldOpenOnDownloadComplete) {
					openAttachmentExternally(firstOne.downloadedAttachment);
				}
			}
		}

		/**
		 * Returns true at the first NO_MEMORY result; an empty result gives false.
		 */
		private boolean memoryErrorOccured(
				Collection<DownloadAttachmentTaskResult> result) {
			for (DownloadAttachmentTaskResult downloadAttachmentTaskResult : result) {
				if (downloadAttachmentTaskResult.resultCode == DownloadAttachmentTaskResult.NO_MEMORY) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			// Open progress dialog
			ProgressDialog progressDialog = new ProgressDialog(parentActivity);
			progressDialog.setMessage(parentActivity.getString(R.string.fetching_attachment_progress_message));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// Stored so onPostExecute can dismiss it.
			this.progressDialog = progressDialog;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		/**
		 * Must be set before execute(); only cell clicks set it, so bulk and preview downloads
		 * never open a viewer.
		 */
		public void setShouldOpenOnDownloadComplete(boolean openOnDownloadComplete) {
			this.shouldOpenOnDownloadComplete = openOnDownloadComplete;
		}
	}
}
