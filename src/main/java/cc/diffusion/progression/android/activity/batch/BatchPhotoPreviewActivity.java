/*
 * Previews one captured file and, once the user gives it a name, copies it into app storage as a
 * separate attachment for every task passed in the launching intent. onCreate reads the "tasks"
 * and "file" extras, fills the name field with a timestamp, and routes the Enter key and both save
 * buttons to validateAndSave. validateAndSave rejects an empty name and otherwise calls save. save
 * stores and links each copy, queues a create command per task, deletes the source file and
 * returns attachments, tasks and an addAnother flag to the caller.
 */
package cc.diffusion.progression.android.activity.batch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class BatchPhotoPreviewActivity extends ProgressionActivity {

	private final static Logger log = Logger
			.getLogger(BatchPhotoPreviewActivity.class);
	private File file;
	private ArrayList<Task> tasks;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_preview);

		// Both extras are required: save iterates tasks, and getContentType and showImage read
		// file.
		tasks = (ArrayList<Task>) getIntent().getExtras().getSerializable(
				"tasks");
		file = (File) getIntent().getExtras().getSerializable("file");

		EditText txtName = (EditText) findViewById(R.id.name);

		// The default name is the current local time at one-second resolution plus ".jpg". That
		// suffix is added whatever the file's real type is, since getContentType looks at the
		// file, not this name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String text = sdf.format(new Date(System.currentTimeMillis()))
				+ ".jpg";

		txtName.setText(text);
		txtName.setImeActionLabel(getString(android.R.string.ok),
				EditorInfo.IME_ACTION_DONE);

		// Only the key-down of Enter is consumed. Key-up and every other key return false so the
		// EditText still handles normal typing.
		txtName.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					validateAndSave(false);
					return true;
				}

				return false;
			}
		});

		View buttonSave = findViewById(R.id.btnSave);
		buttonSave.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				validateAndSave(false);

			}
		});

		// Passing true ends up in the addAnother result extra, so the caller knows to capture
		// another picture.
		View buttonSaveNew = findViewById(R.id.btnSaveNew);
		buttonSaveNew.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				validateAndSave(true);
			}
		});

		showImage();

	}

	private void validateAndSave(final boolean continuePictures) {

		EditText txtName = (EditText) findViewById(R.id.name);
		// Only a zero-length name is refused; a name of spaces passes. The dialog's OK only
		// dismisses it, leaving the user on this screen to fix the name.
		if (txtName.getText().length() == 0) {
			Builder builder = new AlertDialog.Builder(BatchPhotoPreviewActivity.this);
			builder.setCancelable(false);
			builder.setMessage(R.string.nameMandatory);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					});
			builder.show();
		} else {
			save(continuePictures);
		}

	}
	
	/**
	 * Back never finishes directly. Yes saves, or shows the empty-name warning. No deletes the
	 * source file and finishes without calling setResult, so the caller gets Android's default
	 * cancelled result. Cancel just closes the dialog.
	 */
	@Override
	public void onBackPressed() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            validateAndSave(false);
		            break;

		        case DialogInterface.BUTTON_NEUTRAL:
		        	file.delete();
					finish();
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            // Cancel button clicked
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(R.string.saveChanges);
		builder.setPositiveButton(R.string.yes, dialogClickListener);
		builder.setNeutralButton(R.string.no, dialogClickListener);
		builder.setNegativeButton(R.string.cancel, dialogClickListener);
		builder.show();
	}

	private void save(boolean addAnother) {

		ArrayList<TaskAttachment> attachments = new ArrayList<TaskAttachment>();
		// Each task gets its own attachment with a fresh UID and its own copy of the file. With an
		// empty task list nothing is saved, but the source is still deleted and an empty list
		// returned.
		for (Task task : tasks) {
			TaskAttachment attachment = new TaskAttachment();
			attachment.setContentType(getContentType());
			attachment.setUID(Utils.createUID());
			attachment.setName(((EditText) findViewById(R.id.name)).getText()
					.toString());

			File folder = new File(getFilesDir().getAbsolutePath()
					+ "/taskAttachments/");
			if (!folder.exists()) {
				folder.mkdirs();
			}

			// The name is built from the task UID hash, the attachment UID hash (0 if null), the
			// id (0 if null) and the user's name with every "/" turned into "_". For example,
			// "a/b.jpg" becomes "a_b.jpg", so the name cannot point into a subfolder.
			String filename = String.format("%d-%d-%d-%s",
					Utils.hashcode64(task.getUID()),
					attachment.getUID() != null ? Utils.hashcode64(attachment
							.getUID()) : 0L,
					attachment.getId() != null ? attachment.getId() : 0,
					attachment.getName().replaceAll("/", "_"));

			attachment.setFilename(String.format("%s/%s",
					folder.getAbsolutePath(), filename));

			// The source is copied, not moved, because every task needs its own file. It is
			// deleted only after the loop ends.
			Utils.copyfile(file.getAbsolutePath(), attachment.getFilename());

			attachments.add(attachment);

			// Save on local store
			dao.saveTaskAttachment(task.getUID(), attachment);

			// The reference list is created on first use. The modified task objects go back to the
			// caller in the "tasks" extra.
			if (task.getAttachmentRefs() == null) {
				task.setAttachmentRefs(new ArrayOfRecordRef());
			}
			task.getAttachmentRefs().getRecordRef()
					.add(RecordsUtils.createRecordRef(attachment));

			// Create command
			CreateRecordCommand createCommand = new CreateRecordCommand(
					attachment, RecordsUtils.createRecordRef(task));

			// Queue command and create the attachment
			dao.queueCommand(BatchPhotoPreviewActivity.this,
					progressionServiceConnection, createCommand, task.getUID(),
					true);
		}
		file.delete();

		finishActivity(attachments, addAnother);
	}

	private void finishActivity(ArrayList<TaskAttachment> attachments,
			boolean addAnother) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("attachments", attachments);
		returnIntent.putExtra("tasks", tasks);
		returnIntent.putExtra("addAnother", addAnother);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Takes the text after the last dot only when that dot is not the first character. "photo.jpg"
	 * gives "jpg", while "photo" or ".hidden" give null. It also returns null when MimeTypeMap
	 * does not know the extension.
	 */
	private String getContentType() {

		String extension = null;
		int extensionIndex = file.getName().lastIndexOf('.');
		if (extensionIndex > 0) {
			extension = file.getName().substring(
					file.getName().lastIndexOf('.') + 1);
		}

		MimeTypeMap mime = MimeTypeMap.getSingleton();

		String contentType = null;
		if (extension != null) {
			contentType = mime.getMimeTypeFromExtension(extension);
		}
		return contentType;
	}

	/**
	 * The icon is chosen by MIME type. "application/pdf" is tested before the broader
	 * "application" prefix, or PDFs would get the generic document icon. Images are decoded with
	 * 500 and 500 passed as size arguments, then rotated. Any failure shows a toast and falls back
	 * to the camera icon.
	 */
	private void showImage() {

		final ImageView imageView = (ImageView) findViewById(R.id.preview);
		String contentType = getContentType();

		if (contentType == null) {
			imageView.setImageResource(R.drawable.attachment_preview__help_256);
		} else if (contentType.startsWith("image")) {
			try {
				Bitmap bitmap = PictureUtils.decodeImageFileToBitmap(file, 500,
						500);

				// the photo came from the camera, so we need to rotate the
				// bitmap according to the image's "orientation" exif parameter
				bitmap = PictureUtils.rotate(bitmap, file);
				imageView.setImageBitmap(bitmap);
			} catch (Exception e) {
				Toast.makeText(this, R.string.photoPreviewFailed,
						Toast.LENGTH_LONG).show();
				imageView
						.setImageResource(R.drawable.attachment_preview__photo_camera_256);
			}
		} else if (contentType.startsWith("audio")) {
			imageView.setImageResource(R.drawable.attachment_preview__music_256);
		} else if (contentType.equals("application/pdf")) {
			imageView
					.setImageResource(R.drawable.attachment_preview__pdf_file);
		} else if (contentType.startsWith("application")
				|| contentType.startsWith("text")) {
			imageView
					.setImageResource(R.drawable.attachment_preview__document_256);
		} else {
			imageView.setImageResource(R.drawable.attachment_preview__help_256);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Unlike the back-press "no" choice, this leaves the source file in place.
	 */
	public void onCancelClick(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
