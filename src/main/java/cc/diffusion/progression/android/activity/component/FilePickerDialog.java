/*
 * Lets the user browse device storage and pick a file to preview. With no starting path, the first
 * level lists storage roots, which are kept in parentFileList to return to. createDialog loads the
 * current directory into fileList, builds an adapter and shows an AlertDialog. Each click on a
 * directory or "Up" updates path, pathHistory and firstLvl, dismisses the dialog and calls
 * createDialog again for the new level. A chosen file over 2 MiB shows a toast and reopens the
 * list; otherwise PhotoPreviewActivity is started for a result with the task and the file.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.PhotoPreviewActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.task.TaskAttachmentsActivity;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class FilePickerDialog {
    private static final Logger log = Logger.getLogger(FilePickerDialog.class);
    private static final int DIALOG_LOAD_FILE = 1000;
    private static final Pattern DIR_SEPORATOR = Pattern.compile("/");
    private File path;
    /**
     * Current entries, indexed in step with the adapter rows and the click position.
     */
    private FileItem[] fileList;
    private FileItem[] parentFileList;
    private String chosenFile;
    private ListAdapter adapter;
    /**
     * Each name entered, starting with the full root path, so "Up" can cut the last segment off
     * path.
     */
    ArrayList<String> pathHistory = new ArrayList<>();
    /**
     * While true, no "Up" row is added.
     */
    private Boolean firstLvl = true;
    private ProgressionActivity activity;
    private Task task;

    public FilePickerDialog(ProgressionActivity activity, Task task, File path) {
        this.activity = activity;
        this.task = task;

        if (path == null) {
            String[] externalStorageDirectories = getStorageDirectories(activity);
            fileList = new FileItem[externalStorageDirectories.length];
            for (int i = 0; i < fileList.length; i++) {
                fileList[i] = new FileItem(externalStorageDirectories[i], R.drawable.directory_icon);
            }
            parentFileList = fileList;
        } else {
            this.path = path;
        }
    }

    /**
     * A null path means the storage-roots level, so fileList is kept as is. Otherwise the
     * directory is created if missing, and its non-hidden files and directories are listed, sorted
     * by name, with "Up" at index 0 below the first level.
     */
    private void loadFileList() {
        if (path == null) {
            setupAdapter();
            return;
        }

        chosenFile = "";
        try {
            path.mkdirs();
        } catch (SecurityException e) {
            log.error("unable to write on the sd card ");
        }
        if (path.exists()) {
            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    return (sel.isFile() || sel.isDirectory()) && !sel.isHidden();

                }
            };

            String[] fList = path.list(filter);

            // File.list returns null on failure, and fileList then keeps whatever it held; the
            // click handlers set it to null first.
            if (fList != null) {
                List<String> strList = Arrays.asList(fList);
                Collections.sort(strList);
                fileList = new FileItem[strList.size()];
                for (int i = 0; i < strList.size(); i++) {
                    fileList[i] = new FileItem(strList.get(i), R.drawable.file_icon);
                    if (new File(path, strList.get(i)).isDirectory()) {
                        fileList[i].icon = R.drawable.directory_icon;
                        log.debug("DIRECTORY = " + fileList[i].file);
                    } else {
                        log.debug("FILE = " + fileList[i].file);
                    }
                }
            }
            if (!firstLvl) {
                FileItem temp[];
                if (fileList != null) {
                    temp = new FileItem[fileList.length + 1];
                    for (int i = 0; i < fileList.length; i++) {
                        temp[i+1] = fileList[i];
                    }
                    temp[0] = new FileItem("Up", R.drawable.directory_up);
                } else {
                    temp = new FileItem[] { new FileItem("Up", R.drawable.directory_up) };
                }

                fileList = temp;
            }
        } else {
            log.error("path does not exist");
        }

        setupAdapter();
    }

    /**
     * A null list becomes empty so the adapter always has an array. Rows show FileItem.toString
     * plus the entry's icon, with 5 dp of padding converted to pixels, for example 10 px at
     * density 2.0.
     */
    private void setupAdapter() {
        if (fileList == null) {
            fileList = new FileItem[0];
        }

        adapter = new ArrayAdapter<FileItem>(activity,
                android.R.layout.select_dialog_item, android.R.id.text1,
                fileList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view
                        .findViewById(android.R.id.text1);
                textView.setCompoundDrawablesWithIntrinsicBounds(fileList[position].icon, 0, 0, 0);
                int dp5 = (int) (5 * activity.getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(dp5);
                return view;
            }
        };
    }

    /**
     * Reloads the list on every call, so each navigation step rebuilds the dialog.
     */
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        loadFileList();

        if ( fileList == null ) {
            log.error("No files loaded");
            return builder.create();
        }

        builder.setTitle(R.string.chooseFile);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a null path the string would begin with "null/", so roots use the stored
                // full path instead.
                chosenFile = fileList[which].file;
                File sel = new File(path + "/" + chosenFile);
                if (path == null)
                    sel = new File(chosenFile);
                if (sel.isDirectory()) {
                    firstLvl = false;

                    // Adds chosen directory to list
                    pathHistory.add(chosenFile);
                    fileList = null;
                    path = new File(sel + "");
                    loadFileList();

                    dialog.dismiss();
                    createDialog();
                    if (log.isDebugEnabled() && path!=null) log.debug("current path = " + path.getAbsolutePath());

                }else if(chosenFile.equalsIgnoreCase("up") && !sel.exists()){

                    String s = pathHistory.remove(pathHistory.size() - 1);
                    path = new File(path.toString().substring(0, path.toString().lastIndexOf(s)));
                    fileList = null;
                    if (!path.exists()) {
                        path = null;
                        fileList = parentFileList;
                    }
                    if(pathHistory.isEmpty()){
                        firstLvl = true;
                    }
                    loadFileList();

                    dialog.dismiss();
                    createDialog();
                    if (log.isDebugEnabled() && path!=null) log.debug("current path: " + path.getAbsolutePath());
                } else {
                    // 2097152 bytes is 2 MiB.
                    if (sel.length() > 2097152L) {
                        loadFileList();

                        dialog.dismiss();
                        createDialog();
                        Toast.makeText(activity, R.string.fileTooBig, Toast.LENGTH_LONG).show();
                        return;
                    }

                    dialog.dismiss();
                    Intent intent = new Intent(activity, PhotoPreviewActivity.class);
                    intent.putExtra("task", task);
                    intent.putExtra("file", sel);
                    intent.putExtra("name", sel.getName());
                    // attachMode is true when the picker was opened from TaskAttachmentsActivity,
                    // and the result comes back to the activity as PREVIEW_PHOTO.
                    intent.putExtra("attachMode", activity instanceof TaskAttachmentsActivity);
                    activity.startActivityForResult(intent, ProgressionActivity.PREVIEW_PHOTO);
                }

            }
        });

        return builder.show();
    }

    /**
     * Returns all the possible storage paths
     */
    private static String[] getStorageDirectories(Context context) {
        // A HashSet drops duplicate paths, so the returned order is unspecified. If
        // EMULATED_STORAGE_TARGET is unset, EXTERNAL_STORAGE is used, or /storage/sdcard0 when
        // that is empty too.
        Set<String> storage = new HashSet<>();
        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        String rawEmulatedStorage = System.getenv("EMULATED_STORAGE_TARGET");
        if (TextUtils.isEmpty(rawEmulatedStorage)) {
            if (TextUtils.isEmpty(rawExternalStorage)) {
                storage.add("/storage/sdcard0");
            } else {
                storage.add(rawExternalStorage);
            }
        } else {
            String rawUserId;
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            String[] folders = DIR_SEPORATOR.split(path);
            // If the external storage directory ends in a number such as 0, that user id is
            // appended, giving EMULATED_STORAGE_TARGET/0.
            String lastFolder = folders[folders.length - 1];
            boolean isDigit;
            try {
                Integer.valueOf(lastFolder);
                isDigit = true;
            } catch (NumberFormatException e) {
                isDigit = false;
                log.error("Error while finding the sdcard path", e);
            }
            rawUserId = isDigit ? lastFolder : "";
            if (TextUtils.isEmpty(rawUserId)) {
                storage.add(rawEmulatedStorage);
            } else {
                storage.add(rawEmulatedStorage + File.separator + rawUserId);
            }
        }
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // SECONDARY_STORAGE may list several paths joined by File.pathSeparator.
            String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            Collections.addAll(storage, rawSecondaryStorages);
        }
        return storage.toArray(new String[storage.size()]);
    }

    /**
     * A list row: the name shown (a full path for roots, or "Up") and its drawable id.
     */
    private class FileItem {
        public String file;
        public int icon;

        FileItem(String file, Integer icon) {
            this.file = file;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return file;
        }
    }
}
