/*
 * Shows a preview of a captured or picked file, lets the user name it, and returns it to the
 * calling activity as a new TaskAttachment. onCreate reads the task, file and mode flags from the
 * Intent extras, proposes a default name that does not clash with existing ones, and wires the
 * Enter key and both save buttons to validateAndSave. It then draws a preview chosen by MIME type.
 * Saving builds the attachment and stores the file under the app's taskAttachments directory,
 * copying it in attach mode or moving it otherwise, then finishes with RESULT_OK and extras. The
 * MIME type is derived again from the file extension each time it is needed.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;

import java.io.File;
import java.util.List;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Photo preview activity
 */
public class PhotoPreviewActivity extends BaseTaskActivity {

	private static final Logger log = Logger.getLogger(PhotoPreviewActivity.class);
	private Task task;
	private File file;
	/**
	 * When true the source file is copied and kept; when false it is renamed into the attachment
	 * path.
	 */
	private boolean attachFileMode;
    /**
     * Read from the incoming Intent and echoed back unchanged in the result Intent under the same
     * key.
     */
    private boolean fromImagePicker;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_preview);

		// All extras are read through getExtras(), so the Intent must carry a bundle holding at
		// least task and file; name is optional.
		task =  (Task) getIntent().getExtras().getSerializable("task");
		file = (File) getIntent().getExtras().getSerializable("file");
		attachFileMode = (Boolean) getIntent().getExtras().getBoolean("attachMode", false);
        fromImagePicker = getIntent().getBooleanExtra("imagePicker", false);

		String name = getIntent().getExtras().getString("name");
		// With no supplied name, the default is a type label, then a two-digit counter, then the
		// file's extension, chosen so it does not match any existing attachment name of the task.
		if (GenericValidator.isBlankOrNull(name)) {
			List<String> attachmentsName = dao.getTaskAttachmentsName(task.getUID());

			String nametmp = getContentType();
			String defaultName = nametmp != null && nametmp.startsWith("image") ? getString(R.string.image) : getString(R.string.file);
			// The extension keeps its dot; a file name with no dot, or only a leading dot, gets no
			// extension.
			String defaultExt = file.getName().lastIndexOf('.') > 0 ? file.getName().substring(file.getName().lastIndexOf('.')) : "";
			if (attachmentsName == null || attachmentsName.isEmpty()) {
				name = defaultName + "_01" + defaultExt;
			} else {
				// Counting starts one past the existing count and climbs until the name is free:
				// with L_02.jpg and L_03.jpg present, count starts at 3, L_03.jpg is taken, so
				// L_04.jpg is used. Counts of 10 and above get no zero padding.
				int count = attachmentsName.size() + 1;
				do {
					name = defaultName + "_" + (count < 10 ? "0" : "") + (count++) + defaultExt;
				} while (attachmentsName.contains(name));
			}
		}
		EditText editText = (EditText) findViewById(R.id.name);
		editText.setText(name);
		editText.setImeActionLabel(getString(android.R.string.ok), EditorInfo.IME_ACTION_DONE);
		// Enter key-down saves like the Save button; returning true consumes the key so the field
		// does not handle it too.
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {

					validateAndSave(false);

					return true;
				}
				return false;
			}
		});

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndSave(false);
			}
		});

		// Save-and-new passes addAnother=true, which only travels back in the result Intent.
		findViewById(R.id.btnSaveNew).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndSave(true);
			}
		});

		showImage();
	}

	private void validateAndSave(boolean addAnother) {
		EditText mName = (EditText) findViewById(R.id.name);
		// An empty name shows a non-cancelable dialog and saves nothing; its OK button only
		// dismisses it.
		if (mName.getText().length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(R.string.nameMandatory);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} else {
			save(addAnother);
		}
	}

	@Override
	public void onBackPressed() {
		// Yes goes through validation, so an empty name keeps the user here; No deletes the
		// previewed file and finishes without setting a result; Cancel has no case and only closes
		// the dialog.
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

	/**
	 * The attachment gets a fresh UID, the MIME type and the typed name before its storage path is
	 * built.
	 */
	private void save(boolean addAnother) {
		TaskAttachment attachment = new TaskAttachment();
		attachment.setContentType(getContentType());
		attachment.setUID(Utils.createUID());
		attachment.setName(((EditText) findViewById(R.id.name)).getText().toString());

		File dir = new File(getFilesDir().getAbsolutePath() + "/taskAttachments/");
		// mkdirs creates the private taskAttachments directory on first use.
		if (! dir.exists()) dir.mkdirs();

		// The stored name is the task UID hash, the attachment UID hash, the id, and the typed
		// name with slashes turned into underscores, so a name like a/b stays one file in this
		// directory instead of a subpath. A null UID or id gives 0 in its slot.
		String filename = String.format("%d-%d-%d-%s",
				Utils.hashcode64(task.getUID()),
				attachment.getUID() != null ? Utils.hashcode64(attachment.getUID()) : 0,
				attachment.getId() != null ? attachment.getId() : 0,
				attachment.getName().replaceAll("/", "_"));
		filename = String.format("%s/%s",
				dir.getAbsolutePath(),
				filename
		);

		attachment.setFilename(filename);
		finishActivity(attachment, attachFileMode, addAnother);
	}

	/**
	 * Copying leaves the source file in place, while renameTo moves it; either way the returned
	 * attachment's filename points at the new path.
	 */
	private void finishActivity(TaskAttachment attachment, boolean attachFile, boolean addAnother) {
		if (attachFile) {
			Utils.copyfile(file.getAbsolutePath(), attachment.getFilename());
		} else {
			file.renameTo(new File(attachment.getFilename()));
		}

		Intent intent = new Intent();
		intent.putExtra("attachment", attachment);
		intent.putExtra("task", task);
		intent.putExtra("addAnother", addAnother);
        intent.putExtra("imagePicker", fromImagePicker);

		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Returns null when the file has no usable extension or MimeTypeMap does not know it;
	 * showImage treats null as an unknown type.
	 */
	private String getContentType() {
	    String type = null;
	    String extension = file.getName().lastIndexOf('.') > 0 ? file.getName().substring(file.getName().lastIndexOf('.') + 1) : null;
     	MimeTypeMap mime = MimeTypeMap.getSingleton();
		if (extension != null) type = mime.getMimeTypeFromExtension(extension);

		return type;
	}

	private void showImage() {
		ImageView imageView = (ImageView) findViewById(R.id.preview);
		String type = getContentType();
		// The PDF test comes before the general application branch so PDFs get their own icon;
		// every other application or text type gets the document icon.
		if (type == null) {
			imageView.setImageResource(R.drawable.attachment_preview__help_256);
		} else if (type.startsWith("image")) {
			try {
				// Decoding is bounded by 500x500; a null bitmap or any exception shows a toast and
				// the camera placeholder instead.
				Bitmap bitmap = PictureUtils.decodeImageFileToBitmap(file, 500, 500);
				if (bitmap != null) {
					// set the bitmap and rotate according to image meta-data
					bitmap = PictureUtils.rotate(bitmap, file);
					imageView.setImageBitmap(bitmap);
				} else {
					Toast.makeText(this, R.string.photoPreviewFailed, Toast.LENGTH_LONG).show();
					imageView.setImageResource(R.drawable.attachment_preview__photo_camera_256);
				}
			} catch (Exception e) {
				Toast.makeText(this, R.string.photoPreviewFailed, Toast.LENGTH_LONG).show();
				imageView.setImageResource(R.drawable.attachment_preview__photo_camera_256);
			}
		} else if (type.startsWith("audio")) {
			imageView.setImageResource(R.drawable.attachment_preview__music_256);
		} else if(type.equals("application/pdf")) {
			imageView.setImageResource(R.drawable.attachment_preview__pdf_file);
		} else if (type.startsWith("application") || type.startsWith("text")) {
			imageView.setImageResource(R.drawable.attachment_preview__document_256);
		} else {
			imageView.setImageResource(R.drawable.attachment_preview__help_256);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Returns RESULT_CANCELED with no data Intent and does not touch the file.
	 */
	public void onCancelClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

}
