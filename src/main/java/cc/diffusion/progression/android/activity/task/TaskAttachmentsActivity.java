/*
 * Shows a task's attachments as a grid of preview tiles and lets the user add, view, download,
 * rename and delete them. Attachments are read from the local dao store. Once the service is
 * bound, records still lacking a name are fetched through the web service before the grid is
 * filled. Tapping a tile either opens the local file in a viewer or, when the file is missing,
 * offers to download it through the web service or a direct HTTP request, depending on its size.
 * Additions, renames and deletions are applied to the local store first and then queued as
 * commands for the web service, while downloads run off the UI thread and report back through
 * updateProgressStatus and onLoadCompleted, which share the progress dialog and the cancel flag.
 */
package cc.diffusion.progression.android.activity.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.ProgressionFileProvider;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ImageViewerActivity;
import cc.diffusion.progression.android.activity.PhotoPreviewActivity;
import cc.diffusion.progression.android.activity.component.FilePickerDialog;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.DeleteRecordCommand;
import cc.diffusion.progression.android.command.mobile.GetFilesDataCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class TaskAttachmentsActivity extends BaseTaskActivity {

	private static final Logger log = Logger.getLogger(TaskAttachmentsActivity.class);

	/**
	 * Item id of the single Delete entry added to a tile's context menu.
	 */
	private static final int MENU_DELETE = 1;
    /**
     * Request code for viewer launches; onActivityResult uses it to delete the temporary copy made
     * by callViewerAttachment.
     */
    private static final int VIEWER = 100;

	/**
	 * Attachments read in initList to decide which records need fetching;
	 * displayAttachmentsThumbnails reads its own fresh list rather than this one.
	 */
	private List<TaskAttachment> taskAttachments;

    /**
     * Read from the launching intent; the add button, the delete menu entry and the rename button
     * are only offered while it is below 600.
     */
    private int logicId;

    /**
     * Set by the progress dialog's cancel listener and checked before each read in
     * loadAttachmentFromWeb; it is reset to false at the start of each web download and after a
     * cancelled one.
     */
    private boolean cancel = false;

    /**
     * World-readable copy handed to the viewer; it stays set until the VIEWER result deletes it,
     * or is nulled when copying fails.
     */
    private File tempFile;

    /**
     * Built once here and shared by every grid row's rename button.
     */
    private IconDrawable editIcon;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.task_attachments);

        editIcon = new IconDrawable(this,
                com.joanzapata.iconify.fonts.FontAwesomeIcons.fa_edit).sizeDp(20).colorRes(R.color.defaultText);

        // The task and logicId must be in the launching intent's extras; if the intent has no
        // extras bundle, getExtras returns null and this line throws.
        task = (Task) this.getIntent().getExtras().getSerializable("task");

        logicId = getIntent().getExtras().getInt("logicId");
	}




	/**
	 * Loading waits for the service binding because initList needs the service connection to fetch
	 * missing records.
	 */
	@Override
	protected void onServiceBound() {
		initList();
	}


	@Override
	protected void setupActionButton() {
		// The file and photo buttons start hidden and only appear when the main button is toggled.
		final FloatingActionButton fab = (FloatingActionButton) this.findViewById(R.id.fab);
        final FloatingActionButton fabFile = (FloatingActionButton) this.findViewById(R.id.file);
        final FloatingActionButton fabPhoto = (FloatingActionButton) this.findViewById(R.id.photo);

        fabFile.hide();
        fabPhoto.hide();

		// The add buttons are offered only when logicId is below 600, the user may create
		// TXAttachment records and isMainHR holds; otherwise the main button is hidden, so the
		// hidden sub-buttons can never be reached.
		if (logicId < 600 && this.dao.hasEntityPermission("TXAttachment", CRUDPermission.create) && isMainHR()) {
                // Each button gets a one-entry ColorStateList that supplies a single tint color.
                fabFile.setBackgroundTintList(new ColorStateList(
                        new int[][]
                                {
                                        new int[]{0}
                                },
                        new int[]{getResources().getColor(R.color.plive)}));
                fabPhoto.setBackgroundTintList(new ColorStateList(
                        new int[][]
                                {
                                        new int[]{0}
                                },
                        new int[]{getResources().getColor(R.color.plive)}));
				fab.setBackgroundTintList(new ColorStateList(
						new int[][]
								{
										new int[]{0}
								},
						new int[]{getResources().getColor(R.color.plive)}));

                fabFile.setImageDrawable(
                        new IconDrawable(this,
                                FontAwesomeIcons.fa_folder_open_o).color(Color.WHITE));
                fabPhoto.setImageDrawable(
                        new IconDrawable(this,
                                FontAwesomeIcons.fa_picture_o).color(Color.WHITE));
				fab.setImageDrawable(
                        new IconDrawable(this,
                                FontAwesomeIcons.fa_plus).color(Color.WHITE));

            fabFile.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openFilePicker();
                        }
                    }
            );

            fabPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPhotoPicker();
                }
            });

            // Toggles the sub-buttons, using the file button's visibility as the open or closed
            // state. When it is GONE, both are shown and the main button switches to the close
            // icon and close color; otherwise both are hidden and the plus icon with the plive
            // tint is restored.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fabFile.getVisibility() == View.GONE) {
                        fabFile.show();
                        fabPhoto.show();

                        fab.setImageDrawable(new IconDrawable(TaskAttachmentsActivity.this, FontAwesomeIcons.fa_close).color(Color.WHITE));
                        fab.setBackgroundTintList(new ColorStateList(
                                new int[][]
                                        {
                                                new int[]{0}
                                        },
                                new int[]{getResources().getColor(R.color.close_floating_action_button)}));
                    } else {
                        fabFile.hide();
                        fabPhoto.hide();

                        fab.setImageDrawable(new IconDrawable(TaskAttachmentsActivity.this, FontAwesomeIcons.fa_plus).color(Color.WHITE));
                        fab.setBackgroundTintList(new ColorStateList(
                                new int[][]
                                        {
                                                new int[]{0}
                                        },
                                new int[]{getResources().getColor(R.color.plive)}));
                    }
                }
            });
		}
		else {
			fab.hide();
		}
	}



    /**
     * Also reopened from the PREVIEW_PHOTO result when the user asked to add another attachment
     * that did not come from the gallery.
     */
    protected void openFilePicker() {
        final FilePickerDialog filePickerDialog = new FilePickerDialog(this, task, null);

        filePickerDialog.createDialog();
    }



    /**
     * Asks any gallery app for an image; the chosen item comes back to onActivityResult under
     * SELECT_PHOTO, which resolves its path and opens the preview.
     */
    protected void openPhotoPicker() {

        Intent photoIntent = new Intent(Intent.ACTION_PICK);
        photoIntent.setType("image/*");

        startActivityForResult(photoIntent, SELECT_PHOTO);
    }


	private void fixMarginPreLOLLIPOP(FloatingActionButton fab) {
		fab.setCompatElevation(0);
	}



	/**
	 * Fetches the given attachment records in the background while holding a lock on the service
	 * object, so it never overlaps loadAttachmentFromWS, which locks the same object. Success and
	 * failure both end in onLoadCompleted with no attachment, which refreshes the grid.
	 */
	public void loadAttachments(final ArrayOfRecordRef taskAttachmentsToFetch) throws ProgressionWebServiceFault {

		updateProgressStatus(getString(R.string.loading));

		Utils.run(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (progressionServiceConnection.getProgressionService()) {
						GetFilesDataCommand cmd = new GetFilesDataCommand(taskAttachmentsToFetch, true, 1l);
						progressionServiceConnection.getProgressionService().runCommand(cmd);
					}

					updateProgressStatus(getString(R.string.loadCompleted));
					onLoadCompleted(null, null);
				}
				catch (Exception e) {
					log.error("An error occured calling WEB service", e);
					onLoadCompleted(e.getMessage(), null);
				}
			}
		});

	}



	/**
	 * Does nothing but log when the service is not bound. Only records whose name is still null
	 * are sent to the web service. For example, with three stored attachments of which one has no
	 * name, a single RecordRef is fetched and the grid is drawn after the load completes. If no
	 * names are missing, the grid is drawn straight away.
	 */
	private void initList() {

		if (this.progressionServiceConnection != null && this.progressionServiceConnection.isBinded()) {
			taskAttachments = dao.getTaskAttachments(task.getUID());
			if (taskAttachments != null && !taskAttachments.isEmpty()) {
				// call webservice only if necessary
				ArrayOfRecordRef taskAttachmentsToFetch = new ArrayOfRecordRef();
				for (TaskAttachment taskAttachment : taskAttachments) {
					if (taskAttachment.getName() == null) {
						taskAttachmentsToFetch.getRecordRef().add(RecordsUtils.createRecordRef(taskAttachment));
					}
				}
				if (!taskAttachmentsToFetch.getRecordRef().isEmpty()) {
					try {
						loadAttachments(taskAttachmentsToFetch);
					} catch (ProgressionWebServiceFault e) {
						Toast.makeText(TaskAttachmentsActivity.this, R.string.error, Toast.LENGTH_LONG).show();
					}
				} else {
					displayAttachmentsThumbnails();
				}
			}
		} else {
			log.warn("progressionServiceConnection null ou non bindé");
		}
	}


	/**
	 * Reload photo list when coming back from  PhotoPreviewActivity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the viewer, the preview or a picker always
		// redraws from the store.
		displayAttachmentsThumbnails();
	}



	/**
	 * Re-reads the attachments from the store on each call and installs a new adapter. When none
	 * remain, the existing adapter is cleared instead, since the grid would otherwise keep showing
	 * the old tiles.
	 */
	private void displayAttachmentsThumbnails() {
		List<TaskAttachment> taskAttachments = dao.getTaskAttachments(task.getUID());

		final GridView gridView = (GridView) findViewById(R.id.grid);

		TaskAttachmentsArrayAdapter taskAttachmentsListArrayAdapter=null;
		if(taskAttachments != null && !taskAttachments.isEmpty()){
			taskAttachmentsListArrayAdapter = new TaskAttachmentsArrayAdapter(this,taskAttachments);
			gridView.setAdapter(taskAttachmentsListArrayAdapter);
		}
		else{

			// need to empty grid view
			if (gridView.getAdapter() != null) {
				((TaskAttachmentsArrayAdapter) gridView.getAdapter()).clear();
			}
		}
	}

    /**
     * A null attachment or filename only shows an error toast. Otherwise the stored file is copied
     * into the public temp directory under a name built from the current millisecond count and the
     * attachment name with slashes replaced. For example, name "a/b.pdf" at 1234 ms becomes
     * "1234_a_b.pdf". The viewer receives this copy, not the original file.
     */
    public void callViewerAttachment(TaskAttachment taskAttachment) {
    	if(taskAttachment == null || taskAttachment.getFilename() == null) {
			Toast.makeText(TaskAttachmentsActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
        }
        else  {
			try{
				File from = new File(taskAttachment.getFilename());
				// A record can point to a file that no longer exists; in that case only the error
				// toast is shown, while tiles route such records to askForDownload instead.
				if(!from.exists()){
					log.error("Unable file does not exists "+ from.getAbsolutePath()) ;
					Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
					return;
				}

				// need to copy it to a "world readable" tmpDir
				tempFile = new File(Utils.getPublicTempDirectory(this) + "/" +System.currentTimeMillis()+"_" + taskAttachment.getName().replaceAll("/", "_"));

				Utils.copyfile(from.getAbsolutePath(), tempFile.getAbsolutePath());

				log.info("Utils.copyfile "+ from.getAbsolutePath()+ " ==> "+tempFile.getAbsolutePath());

			} catch (Exception e) {
				// Any copy failure ends here, including the NullPointerException from a null name.
				// tempFile is reset so that onActivityResult has nothing to delete.
				log.error("Error calling viewerAttachment", e);
				if (e.getMessage() != null) {
					Toast.makeText(TaskAttachmentsActivity.this, getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(TaskAttachmentsActivity.this, getString(R.string.error) + ": " + e.toString(), Toast.LENGTH_LONG).show();
				}
				tempFile = null;
				return;
			}


            /*if start with image viewer*/

            if (taskAttachment.getContentType() != null
                    && taskAttachment.getContentType().startsWith("image/")
                    && "true".equalsIgnoreCase(RecordsUtils.getMobileSettingValue(this, MobileSetting.INTERNAL_IMAGE_VIEWER))) {
                // Image types go to ImageViewerActivity only when the INTERNAL_IMAGE_VIEWER mobile
                // setting equals "true" in any case. It receives the copy's path plus the
                // attachment, task and logicId, and its VIEWER result is handled in
                // onActivityResult.
                log.info("Using internal viewer");
                Intent intent = new Intent(this, ImageViewerActivity.class);


                intent.putExtra("filePath", tempFile.getAbsolutePath());
                intent.putExtra("attachment", taskAttachment);
                intent.putExtra("task", task);
                intent.putExtra("logicId", logicId);

                startActivityForResult(intent, VIEWER);
            } else {
                // Other types open through ACTION_VIEW with a file-provider URI and a read grant,
                // so the receiving app can read the copy.
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                try {
                    Uri uri = ProgressionFileProvider.getUriForFile(this, getApplication().getPackageName() + ".provider", tempFile);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        intent.setDataAndType(uri, taskAttachment.getContentType());

                        startActivityForResult(intent, VIEWER);
                    } catch (ActivityNotFoundException     e) {
                        //try with */* to open chooser
                        intent.setDataAndType(uri, "*/*");

                        startActivityForResult(intent, VIEWER);

                    }
                } catch (Exception e) {
                    log.error("Problem opening attachment", e);
                    if (e.getMessage() != null) {
                        Toast.makeText(TaskAttachmentsActivity.this, getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(TaskAttachmentsActivity.this, getString(R.string.error) + ": " + e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }
		}
    }



    /**
     * Offers a download only when isNetworkAvailable reports a connection. One listener serves
     * both buttons and acts only on BUTTON_POSITIVE, so No simply closes the dialog.
     */
    public void askForDownload(final TaskAttachment taskAttachment) {

    	if (!(isNetworkAvailable(this, false, R.string.noNetwork, null))) {
    		Toast.makeText(this, R.string.downloadAttachmentsErrorNoNetwork, Toast.LENGTH_LONG).show();
    	}
    	else {
    		DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int choice) {
				    if (choice == DialogInterface.BUTTON_POSITIVE) {
				    	// small files go through the web service, larger ones are downloaded directly
				    	if (taskAttachment.getSize() <= 2097152L) {
				    		// The limit is 2097152 bytes, which is 2 MiB. A 1,500,000-byte file
				    		// goes through loadAttachmentFromWS, while a 3,000,000-byte file goes
				    		// through loadAttachmentFromWeb.
				    		loadAttachmentFromWS(taskAttachment);
				    	}
				    	else {
				    		loadAttachmentFromWeb(taskAttachment);
				    	}
				    }
				}
			};

			// create a builder
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			// The formatted size fills the placeholder in the downloadAttachments message.
			String fileSize = Utils.formatFileSize(taskAttachment.getSize());
			builder.setMessage(String.format(getString(R.string.downloadAttachments),fileSize));
			builder.setPositiveButton(R.string.yes, onYes);
			builder.setNegativeButton(R.string.no, onYes);
			builder.show();
    	}
    }



    /**
     * Downloads the attachment over HTTP on a background task into the app's private
     * taskAttachments directory. It records the local path on the attachment, saves the record,
     * then hands it to onLoadCompleted so it is opened.
     */
    private void loadAttachmentFromWeb(final TaskAttachment taskAttachment) {

    	updateProgressStatus(getString(R.string.loading));

    	Utils.run(new Runnable() {
    		@Override
			public void run() {
    			String server = Utils.getPreference(TaskAttachmentsActivity.this, ProgressionPreference.SERVER, "");
    			String protocol = Utils.getPreference(TaskAttachmentsActivity.this, ProgressionPreference.PROTOCOL, "http");
    			String uid = progressionServiceConnection.getProgressionService().getCurrentUid();
    			cancel = false;
    			try {
    				// Slashes are replaced before URL encoding, so "a b/c.pdf" becomes
    				// "a+b_c.pdf". That encoded name forms the path segment after
    				// /web/exe/attachment/, and the query carries the service's current uid and
    				// the attachment id.
    				String encodedFileName = URLEncoder.encode(taskAttachment.getName().replaceAll("/", "_"), "utf-8");
    				String urlString = String.format(
							"%s://%s/web/exe/attachment/%s?uid=%s&id=%d&entityName=TXAttachment",
							protocol, server, encodedFileName, uid, taskAttachment.getId());

					if (log.isDebugEnabled()) {
						log.debug("url=" + urlString);
					}

    				URL url = new URL(urlString);

                    // Files live under the app's private files directory; mkdirs runs only when
                    // the folder is missing.
                    File dir = new File(getFilesDir().getAbsolutePath()+"/taskAttachments/");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // The local name is made of the task UID hash, the attachment UID hash or 0,
                    // the id or 0, and then the slash-free name. For example, an attachment with
                    // no UID, id 42 and name x.jpg becomes "<task hash>-0-42-x.jpg", so same-named
                    // records with different ids or tasks get different files.
                    String fileName= String.format("%d-%d-%d-%s",Utils.hashcode64(task.getUID()),
                                 (taskAttachment.getUID() != null ? Utils.hashcode64(taskAttachment.getUID()): 0L),
                                 (taskAttachment.getId() != null ? taskAttachment.getId(): 0L),
                                 taskAttachment.getName().replaceAll("/", "_"));

                    // The path is set before downloading so that the same value is both the write
                    // target and what dao.saveRecord stores.
                    taskAttachment.setFilename(String.format("%s/%s", dir.getAbsolutePath(), fileName));

                    int count;
    				File file = new File(taskAttachment.getFilename());
    				long start = System.currentTimeMillis();
					if (log.isDebugEnabled()) {
						log.debug("download beginning");
						log.debug("download url:" + url);
						log.debug("downloaded file name:" + fileName);
					}

	    			URLConnection conection = url.openConnection();
	    			// Sets a 30-second limit on each blocking read; no connect timeout is set.
	    			conection.setReadTimeout(30000);
					FileOutputStream os = new FileOutputStream(file);
					InputStream is = null;
					boolean done = false;
					try {
						is = conection.getInputStream();
						// getContentLength returns -1 when the server sends no length, and that
						// value is what the progress text then formats.
						int fileLenght = conection.getContentLength();
						byte[] data = new byte[1024];
						int total = 0;
						// Cancel is checked before each 1024-byte read; the loop ends when read
						// returns -1 at the end of the stream.
						while(!cancel && (count = is.read(data)) > 0) {
							os.write(data, 0, count);
							total += count;
							updateProgressStatus(String.format("%s\n%s / %s", getString(R.string.loading),
									Utils.formatFileSize(total),
									Utils.formatFileSize(fileLenght)));
						}
						// done marks a loop that finished or was cancelled. If anything throws
						// first, the finally block deletes the partial file after closing both
						// streams.
						done = true;
					} finally {
						try {
							if (is != null) {
								is.close();
							}
						} finally {
							os.close();
							if (!done) {
								file.delete();
							}
						}
					}

					// A cancelled download leaves a partial file, so it is removed and the
					// filename cleared before saving, which returns the tile to the needs-download
					// state.
					if (cancel) {
						cancel = false;

						file.delete();
						taskAttachment.setFilename(null);
					}
					// Saving persists the new filename, so the next tap finds the file and opens
					// it directly.
					dao.saveRecord(taskAttachment);

					updateProgressStatus(getString(R.string.loadCompleted));
					onLoadCompleted(null, taskAttachment);
				}
				catch (Exception e) {
					// A failure reports its message with no attachment, so onLoadCompleted only
					// refreshes the grid, and the filename set above is not saved.
					log.error("An error occured downloading", e);
					onLoadCompleted(e.getMessage(), null);
				}
			}
		});
    }



	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// Adds a Delete entry only when the user has delete permission on txattachment and logicId
		// is below 600. The attachment comes from the long-pressed tile's tag, which getView sets.
		if (this.dao.hasEntityPermission("txattachment", CRUDPermission.delete) && logicId < 600) {
			MenuItem menuItem;

			menuItem = menu.add(0, MENU_DELETE, 0, R.string.delete);
			menuItem.setOnMenuItemClickListener(
					new MenuItemClickListener((TaskAttachment)view.getTag()) {
						@Override
						public boolean onMenuItemClick(final MenuItem menuItem) {
							// A tile without a tag has nothing to delete; returning true still
							// consumes the click.
							if (attachment == null) {
								return true;
							}

							DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int choice) {
								    if (choice == DialogInterface.BUTTON_POSITIVE) {
								    	if (log.isDebugEnabled()) {
								    		log.debug("remove TaskAttachment " + (attachment.getUID() != null ? attachment.getUID() : " ")
								    				+ String.valueOf(attachment.getId() != null ? attachment.getId().longValue() : 0));
								    	}

										// The same RecordRef is used to remove the local record,
										// drop the task's link and build the queued
										// DeleteRecordCommand.
										RecordRef ref = RecordsUtils.createRecordRef(attachment);

										//remove TaskAttachment and create a DeleteRecordCommand to send on WS
										dao.remove(ref);

										if (task.getAttachmentRefs() != null) {
											task.getAttachmentRefs().getRecordRef().remove(ref);
										}

										// The server learns of the deletion through this queued
										// command, after the local store and the task have already
										// been updated.
										dao.queueCommand(TaskAttachmentsActivity.this, progressionServiceConnection, new DeleteRecordCommand(ref), task.getUID(), true);

										/*Refresh thumbnails*/
										displayAttachmentsThumbnails();
								    }
								}
							};

							AlertDialog.Builder adBuilder = new AlertDialog.Builder(TaskAttachmentsActivity.this);
							adBuilder.setCancelable(false);
							// Both buttons share onYes, which acts only on BUTTON_POSITIVE; a null
							// name appears as an empty string in the message.
							adBuilder.setMessage(String.format(TaskAttachmentsActivity.this.getString(R.string.deleteAttachment), attachment.getName() != null ? attachment.getName() : ""));
							adBuilder.setPositiveButton(R.string.yes, onYes);
							adBuilder.setNegativeButton(R.string.no, onYes);
							adBuilder.show();

							return true;
						}
					});
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Three request codes come back here: the viewer, the photo preview and the gallery pick.
		switch (requestCode) {
			case VIEWER:
				// A DELETE result redraws the grid and replaces the task with the one returned in
				// the result data.
				if (resultCode == DELETE) {
					/*Refresh thumbnails*/
					displayAttachmentsThumbnails();

					task = (Task) data.getSerializableExtra("task");
				}

				// The temporary copy is removed whatever result the viewer returned.
				if (this.tempFile != null && this.tempFile.exists()) {
					this.tempFile.delete();
					this.tempFile = null;
				}
				break;

			case PREVIEW_PHOTO:
				// Result of photo preview
				if (resultCode == Activity.RESULT_OK) {
					// An accepted preview returns the new attachment and the updated task, and
					// both must be present in the extras.
					final TaskAttachment taskAttachment = (TaskAttachment) data.getExtras().getSerializable("attachment");

					//update
					task = (Task) data.getExtras().getSerializable("task");

					//save TaskAttachment and create a CreateRecordCommand to send on WS

					dao.saveTaskAttachment(task.getUID(), taskAttachment);

					// link attachment
					if (task.getAttachmentRefs() == null) {
						// The attachment is saved locally, linked in the task's attachment refs
						// (the list is created on first use) and queued as a CreateRecordCommand
						// under the task's ref.
						task.setAttachmentRefs(new ArrayOfRecordRef());
					}
					task.getAttachmentRefs().getRecordRef().add(RecordsUtils.createRecordRef(taskAttachment));
					dao.queueCommand(this, progressionServiceConnection, new CreateRecordCommand(taskAttachment, RecordsUtils.createRecordRef(task)), task.getUID(), true);
					// With addAnother set, the picker the attachment came from is reopened. When
					// imagePicker is true that is the gallery, and the grid redraws later through
					// onResume; otherwise the grid is redrawn first and then the file picker
					// opens.
					if (data.getBooleanExtra("addAnother", false)) {
						if (data.getBooleanExtra("imagePicker", false)) {
							openPhotoPicker();
						}
						else {
							displayAttachmentsThumbnails();
							openFilePicker();
						}
					}
					else {
						displayAttachmentsThumbnails();
					}
				}
				break;
            case SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {

                    // getPath can return null, and new File(null) then throws a
                    // NullPointerException, which lands in the catch below and shows
                    // photoPreviewFailed.
                    String path = getPath(data.getData());

                    File file = null;
                    try {
                        file = new File(path);

                        openPreviewPhotoActivity(file);
                    } catch (Exception e) {
                        log.error("Impossible to open photo for path : " + path);
                        Toast.makeText(this, R.string.photoPreviewFailed, Toast.LENGTH_LONG).show();
                    }
                }
                break;

		}
	}


    /**
     * Sends the picked file to PhotoPreviewActivity in attach mode with imagePicker set, so that
     * its PREVIEW_PHOTO result reopens the gallery when the user adds another.
     */
    private void openPreviewPhotoActivity(File file) {

        Intent intent = new Intent(this, PhotoPreviewActivity.class);
        intent.putExtra("task", task);
        intent.putExtra("file", file);
        intent.putExtra("name", file.getName());
        intent.putExtra("attachMode", true);
        intent.putExtra("imagePicker", true);

        startActivityForResult(intent, PREVIEW_PHOTO);
    }


    /**
     * Resolves a content URI to a file path through the MediaStore DATA column. It returns null
     * when the query gives no cursor, the column is absent or there are no rows; otherwise it
     * returns the first row's value. Once a cursor is obtained, it is closed on every path.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        CursorLoader loader = new CursorLoader(this, uri, projection, null, null, null);
        Cursor cursor = loader.loadInBackground();
        if (cursor == null) {
            return null;
        }
        try {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index < 0 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }


	/**
	 * Lets the menu's click handler carry the attachment that was taken from the tile when the
	 * menu was built.
	 */
	private abstract class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
		protected TaskAttachment attachment;

		public MenuItemClickListener(final TaskAttachment attachment){
			this.attachment = attachment;
		}

		public TaskAttachment getAttachment(){
			return attachment;
		}
	}



	/**
	 * Adapter that feeds the attachments to the grid; each tile gets its attachment as a tag,
	 * which the click handler and the context menu read back.
	 */
	private class TaskAttachmentsArrayAdapter extends ArrayAdapter {

		private List<TaskAttachment> taskAttachments;
        private TaskAttachmentsActivity activity;

		public TaskAttachmentsArrayAdapter(final TaskAttachmentsActivity activity, final List<TaskAttachment> taskAttachments) {
			// The layout given to the superclass is never used for drawing, because getView
			// inflates task_attachment_item itself.
			super(TaskAttachmentsActivity.this, R.layout.tasks_list_line, taskAttachments);
			this.taskAttachments = taskAttachments;
            this.activity = activity;
		}


		@Override
		public View getView(final int position, final View view, final ViewGroup parent) {
			// A new view is inflated for every position; the recycled view passed in is not
			// reused.
			View itemView = TaskAttachmentsActivity.this.getLayoutInflater().inflate(R.layout.task_attachment_item, null, true);

			final TaskAttachment taskAttachment = taskAttachments.get(position);

			final TextView label = (TextView) itemView.findViewById(R.id.label);
			label.setText(taskAttachment.getName());

			ImageView imageAttachment = (ImageView) itemView.findViewById(R.id.image);

			itemView.setTag(taskAttachment);
			TaskAttachmentsActivity.this.registerForContextMenu(itemView);
			// A tap chooses between download and view by checking the stored path and whether that
			// file still exists.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TaskAttachment taskAttachment = (TaskAttachment) view.getTag();

					if (taskAttachment.getFilename() == null) {
						// ask for download
						askForDownload(taskAttachment);
					}
					else {
						// download file if really not present and call viewerAttachment
						File file = new File(taskAttachment.getFilename());

						if (!file.exists()) {
							// ask for download
							askForDownload(taskAttachment);
						}
						else {
							// call viewerAttachment
							callViewerAttachment(taskAttachment);
						}
					}
				}
			});

			// The preview is chosen from the content type in this order: null gives the help icon;
			// image types get a thumbnail when the file exists and the camera icon otherwise;
			// audio gets music; exactly application/pdf gets the PDF icon before the broader
			// application test; other application and text types get the document icon; anything
			// else gets help. For example, application/zip shows the document icon.
			if (taskAttachment.getContentType() == null) {
				imageAttachment.setImageResource(R.drawable.attachment_preview__help_256);
			}
			else if(taskAttachment.getContentType().startsWith("image")){

                //set the preview element
                if (taskAttachment.getFilename() != null){
                    File imgFile = new File(taskAttachment.getFilename());
                    if (imgFile.exists()){
                        // A failed decode shows a photoPreviewFailed toast for that tile and sets
                        // no image here.
                        try {
                            //Build a 92x92 resized bitmap
                            Bitmap attachmentBitmap = PictureUtils.decodeImageFileToBitmap(imgFile, 92, 92);
                            imageAttachment.setImageBitmap(PictureUtils.rotate(attachmentBitmap, imgFile));
                        } catch (Exception e){
                            Toast.makeText(TaskAttachmentsActivity.this, R.string.photoPreviewFailed, Toast.LENGTH_LONG).show();
                            log.error("Error", e);
                        }
                    } else {
                        imageAttachment.setImageResource(R.drawable.attachment_preview__photo_camera_256);
                    }
                } else {
                    imageAttachment.setImageResource(R.drawable.attachment_preview__photo_camera_256);
                }
			}
			else if(taskAttachment.getContentType().startsWith("audio")){
				imageAttachment.setImageResource(R.drawable.attachment_preview__music_256);
			}
			else if(taskAttachment.getContentType().equals("application/pdf")){
				imageAttachment.setImageResource(R.drawable.attachment_preview__pdf_file);
			}
			else if(taskAttachment.getContentType().startsWith("application")
					|| taskAttachment.getContentType().startsWith("text")){
				imageAttachment.setImageResource(R.drawable.attachment_preview__document_256);
			}
			else {
				imageAttachment.setImageResource(R.drawable.attachment_preview__help_256);
			}

            ImageButton editBtn = (ImageButton) itemView.findViewById(R.id.editBtn);
            // Renaming follows the same rule as adding: logicId below 600, isMainHR, and update
            // permission on TXAttachment; otherwise the button is removed from the layout.
            if ((logicId < 600) && isMainHR()
                    && dao.hasEntityPermission("TXAttachment", CRUDPermission.update)) {
                editBtn.setImageDrawable(editIcon);
                editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Dialog inputDialog = new Dialog(activity, R.style.dialogWithTitle);
                        inputDialog.setTitle(R.string.name);
                        inputDialog.setContentView(R.layout.input_box);

                        final EditText input = (EditText) inputDialog.findViewById(R.id.field);
                        input.setText(taskAttachment.getName());

                        Button okButton = (Button) inputDialog.findViewById(R.id.okButton);


                        // Pressing Enter submits through the OK button's click handler, so both
                        // paths share the same validation.
                        input.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                                    okButton.performClick();
                                    return true;
                                }
                                return false;
                            }
                        });

                        okButton.setText(android.R.string.ok);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // An empty name only shows the nameMandatory alert and keeps the
                                // input dialog open.
                                if (input.getText().length() == 0) {
                                    AlertDialog.Builder adBuilder = new AlertDialog.Builder(activity);
                                    adBuilder.setCancelable(false);
                                    adBuilder.setMessage(R.string.nameMandatory);
                                    adBuilder.setPositiveButton(android.R.string.ok, null);
                                    adBuilder.show();
                                }
                                else {
                                    // The new name is saved locally, sent as a single-field
                                    // UpdateRecordFieldCommand for name, and shown on the tile
                                    // without rebuilding the grid.
                                    taskAttachment.setName(input.getText().toString());

                                    dao.saveTaskAttachment(task.getUID(), taskAttachment);

                                    RecordRef ref = RecordsUtils.createRecordRef(taskAttachment);

                                    RecordField field = new RecordField(RecordFieldType.FIELD, "name", input.getText().toString());

                                    dao.queueCommand(activity, progressionServiceConnection, new UpdateRecordFieldCommand(ref, field), task.getUID(), true);

                                    label.setText(input.getText());

                                    inputDialog.dismiss();
                                }
                            }
                        });

                        inputDialog.show();
                    }
                });

            }
            else {
                editBtn.setVisibility(View.GONE);
            }

			return itemView;
		}
	}




	/**
	 * Fetch attachment content from WS.
	 */
	private void loadAttachmentFromWS(final TaskAttachment taskAttachment) {
		// Unlike loadAttachmentFromWeb, this runs on a plain Thread, and it locks the service
		// object like loadAttachments does. The command gets the attachment's ref and the same
		// 2097152 limit that askForDownload uses. On success the attachment is passed to
		// onLoadCompleted, so it is reloaded and opened.
		updateProgressStatus(getString(R.string.loading));

    	new Thread(new Runnable() {
    		@Override
			public void run() {
				try {
					synchronized (progressionServiceConnection.getProgressionService()) {
						GetFilesDataCommand cmd = new GetFilesDataCommand(RecordsUtils.createRecordRef(taskAttachment), true, 2097152L);
						progressionServiceConnection.getProgressionService().runCommand(cmd);
					}

					updateProgressStatus(getString(R.string.loadCompleted));
					onLoadCompleted(null, taskAttachment);
				}
				catch (Exception e) {
					log.error("An error occured calling WEB service", e);
					onLoadCompleted(e.getMessage(), null);
				}
			}}
    	).start();
	}




	/**
	 * Called from the background tasks, it switches to the UI thread. It dismisses and drops the
	 * progress dialog so the next updateProgressStatus creates a fresh one, and shows any
	 * non-blank error. It then either opens the attachment reloaded from the store by task UID,
	 * attachment UID and id, so the viewer sees a filename saved during the load, or redraws the
	 * grid when no attachment is given.
	 */
	private void onLoadCompleted(final String error, final TaskAttachment taskAttachment) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						// A failed dismiss is ignored so the result is still shown.
						progressDialog.dismiss();
					}
					catch (Exception e) {
						// ignored
					}
					progressDialog = null;
				}

				if (!GenericValidator.isBlankOrNull(error)) {
		    		Toast.makeText(TaskAttachmentsActivity.this, "ERROR: " + error, Toast.LENGTH_LONG).show();
				}

				if (taskAttachment != null) {
					// reload from DB
					callViewerAttachment(dao.getTaskAttachment(task.getUID(), taskAttachment.getUID(), taskAttachment.getId()));
				}
				else {
					displayAttachmentsThumbnails();
				}
			}
		});
	}




	/**
	 * Logs the message, then on the UI thread creates the progress dialog on first use and
	 * afterwards only updates its text, so the download loop's repeated calls reuse one dialog.
	 * Cancelling the dialog sets cancel and redraws the grid; among the loaders, only
	 * loadAttachmentFromWeb checks that flag.
	 */
	private void updateProgressStatus(final String messageStatus) {
		log.info(messageStatus);
    	runOnUiThread(new Runnable() {
    		@Override
			public void run() {
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(TaskAttachmentsActivity.this, "", getString(R.string.loading), true);
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							cancel = true;
							displayAttachmentsThumbnails();
						}
					});
				}
				progressDialog.setMessage(messageStatus);
    		}
    	});
	}

}
