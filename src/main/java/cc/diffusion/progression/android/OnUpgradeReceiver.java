/*
 * Runs the app's data migrations when this receiver gets a broadcast, comparing the installed
 * version code with the one last stored in preferences. onReceive reads the stored code, flags a
 * static-data reload when the two differ, and saves the new code. It then calls each migration
 * whose version range the step from old to new crosses. The migrations share the dao field, which
 * onReceive sets first. Both background services are stopped before the command-entry and
 * product-related rewrites, then started again at the end; the GPS one only when the session
 * validates.
 */
package cc.diffusion.progression.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.CreateTaskCommand;
import cc.diffusion.progression.android.command.mobile.DeleteRecordCommand;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.ProgressTaskCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldsCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordsFieldsCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.dao.ProgressionDbHelper;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.ProgressionService;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordsFieldsRequest;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class OnUpgradeReceiver extends BroadcastReceiver {
    private static final Logger log = Logger.getLogger(OnUpgradeReceiver.class);

    /**
     * Assigned at the start of every onReceive; the private migration helpers read it, so they are
     * only valid after that assignment.
     */
    protected ProgressionDao dao;

    @Override
    public void onReceive(Context context, Intent intent) {
        log.info("Upgrade receiver starts");

        dao = ProgressionDao.getInstance(context);
        try {
            PackageManager pm = context.getPackageManager();
            // getPackageInfo is the only call here that throws NameNotFoundException. It runs
            // before anything is stopped or saved, so that failure leaves services and preferences
            // untouched.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            int versionCode = pi.versionCode;
            // "0" is the default when no code was ever stored. The string compare flags a reload
            // on any change, e.g. stored "40" and installed 41 sets RELOAD_STATIC to "1".
            String versionCodeStr = dao.getPreference(ProgressionPreference.VERSION_CODE, "0");
            if (!versionCodeStr.equals(String.valueOf(versionCode))) {
                dao.savePreference(ProgressionPreference.RELOAD_STATIC, "1");
            }
            // The new code is saved before any migration runs, so a migration that fails is not
            // retried on the next broadcast. Only the range checks below read the old value.
            dao.savePreference(ProgressionPreference.VERSION_CODE, String.valueOf(versionCode));

            // An unparsable stored value leaves this at 0, which is treated as the oldest install,
            // so every range check that accepts old values at or below its bound runs.
            int oldVersionCode = 0;
            try {
                oldVersionCode = Integer.parseInt(versionCodeStr);
            } catch (Exception e) {
            }

            // This depends only on the installed code, not the old one, so it repeats on every
            // broadcast while the installed code is 67.
            if (versionCode == 67) {
                onUpgrade67(context);
            }

            // The strict less-than makes this run once, when crossing from below 130 to 130 or
            // above.
            if (oldVersionCode < 130 && versionCode >= 130) {
                onUpgrade130(context);
            }

            log.info("Version " + versionCode + " of Progression installed");
            log.info("oldVersionCode = " + oldVersionCode);

            log.info("stopService GpsService");
            context.stopService(new Intent(context, GpsService.class));
            log.info("stopService ProgressionService");
            context.stopService(new Intent(context, ProgressionService.class));

            // Uses less-than-or-equal, unlike the 130 check. An old code of exactly 137 with an
            // installed code of 137 or higher still runs it again.
            if (oldVersionCode <= 137 && versionCode >= 137) {
                onUpgrade137(context);
            }

            if (oldVersionCode <= 139 && versionCode >= 139) {
                onUpgrade139(context);
            }

            // No lower bound on the installed code, and 0 counts, so a first install or an
            // unreadable stored code also runs the driver update.
            if (oldVersionCode <= 480) {
                updateEpsonDriver(context);
            }

            log.info("startService ProgressionService");
            Intent progressionService = new Intent(context, ProgressionService.class);
            try {
                context.startService(progressionService);
            } catch (Exception ex) {
                log.error("Unable to start progression service .. ", ex);
            }
            if (Utils.validateCurrentSession(context, false)) {
                log.info("startService GpsService");
                try {
                    context.startService(new Intent(context, GpsService.class));
                } catch (Exception ex) {
                    log.error("Unable to start gps service .. ", ex);
                }
            }
            log.info("Upgrade receiver ends");
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private void onUpgrade67(Context context) {
        log.info("Convert preferences key");
        // Each row is {old key, new key}; only keys present in the file are moved.
        String[][] convertKey = new String[][]{
                {"uid", "UID"},
                {"invalidSort.alert", "INVALID_SORT_ALERT"},
                {"deviceID", "DEVICE_ID"},
                {"searchType", "SEARCH_TYPE"},
                {"username", "USERNAME"},
                {"server", "SERVER"},
                {"syncStatus", "SYNC_STATUS"},
                {"locationTracker", "LOCATION_TRACKER"}
        };
        SharedPreferences sharedPreferences = context.getSharedPreferences("Progression", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (String[] conv : convertKey) {
            String oldKey = conv[0];
            String newKey = conv[1];
            if (sharedPreferences.contains(oldKey)) {
                log.info("convert " + oldKey + " ==> " + newKey);
                // The sync status is read and written as an int and every other key as a string.
                // The getter must match the stored type, or SharedPreferences throws
                // ClassCastException.
                if (!"syncStatus".equals(oldKey)) {
                    editor.putString(newKey, sharedPreferences.getString(oldKey, null));
                    editor.remove(oldKey);
                } else {
                    editor.putInt(newKey, sharedPreferences.getInt(oldKey, 0));
                    editor.remove(oldKey);
                }
            }
        }
        // Puts and removes are applied together and written synchronously by commit; without it
        // none of the renames would be stored.
        editor.commit();
    }

    private void onUpgrade130(Context context) {
        log.debug("onUpgrade130");
        SharedPreferences sharedPreferences = context.getSharedPreferences("Progression", Context.MODE_PRIVATE);
        // Copies every entry of the SharedPreferences file into the dao preference store, with no
        // key filter. The old file is left in place.
        Map<String, ?> allPrefs = sharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            String key = String.valueOf(entry.getKey());
            // String.valueOf turns any stored type into text, e.g. int 3 becomes "3" and a null
            // value becomes "null".
            String value = String.valueOf(entry.getValue());
            dao.savePreference(key, value);
        }
    }

    private void onUpgrade137(Context context) {
        log.info("onUpgrade137");
        try {
            // One transaction covers all entries. endTransaction in finally commits only if
            // setTransactionSuccessful was reached; an exception outside the per-entry catch rolls
            // everything back.
            dao.getDb().beginTransaction();
            List<CommandEntry> commands = dao.getCommandEntries(null, null);
            for (CommandEntry entry : commands) {
                // The per-entry catch logs and skips an entry that fails, and the transaction is
                // still marked successful for the rest.
                try {
                    ICommand cmd = entry.getCommand();
                    log.debug("cmd = " + cmd.getClass().getSimpleName());
                    if (cmd instanceof CreateRecordCommand) {
                        CreateRecordCommand csrCreate = (CreateRecordCommand) cmd;
                        // A parent reference takes priority; its UID becomes the only task UID.
                        if (csrCreate.getParentRecordRef() != null) {
                            entry.setTasksUid(Arrays.asList(csrCreate.getParentRecordRef().getUID()));
                        } else if (csrCreate.getRecord() instanceof Resource) {
                            List<String> tasks = new ArrayList<>();
                            // Collects the UID of every task linked to this resource through
                            // task_resources, matched by the resource's UID.
                            Cursor cursor = dao.getDb().rawQuery("select task.uid as task_uid from task_resources join task on task._id = task_resources.internal_task_id join resource on task_resources.internal_resource_id = resource._id where resource.uid = ?", new String[]{csrCreate.getRecord().getUID()});
                            while (cursor.moveToNext()) {
                                tasks.add(cursor.getString(cursor.getColumnIndex("task_uid")));
                            }
                            cursor.close();
                            entry.setTasksUid(tasks);
                        }
                    } else if (cmd instanceof CreateTaskCommand) {
                        entry.setTasksUid(Arrays.asList(((CreateTaskCommand) cmd).getTask().getUID()));
                    } else if (cmd instanceof DeleteRecordCommand) {
                        // deletions keep their current task uids
                    } else if (cmd instanceof ProgressTaskCommand) {
                        // A progress command maps to exactly the task it references.
                        entry.setTasksUid(Arrays.asList(((ProgressTaskCommand) cmd).getTaskRef().getUID()));
                    } else if (cmd instanceof UpdateRecordCommand) {
                        // The UID is chosen in order: the parent reference, then the record itself
                        // if it is a Task, otherwise the tasks the dao finds related to the
                        // record.
                        if (((UpdateRecordCommand) cmd).getParentRecordRef() != null) {
                            entry.setTasksUid(Arrays.asList(((UpdateRecordCommand) cmd).getParentRecordRef().getUID()));
                        } else if (((UpdateRecordCommand) cmd).getRecord() instanceof Task) {
                            entry.setTasksUid(Arrays.asList(((UpdateRecordCommand) cmd).getRecord().getUID()));
                        } else {
                            entry.setTasksUid(dao.findRelatedTasksUid(((UpdateRecordCommand) cmd).getRecord()));
                        }
                    } else if (cmd instanceof UpdateRecordFieldCommand) {
                        // A reference typed TASK is used directly; any other type is resolved to
                        // related tasks through the dao.
                        if (((UpdateRecordFieldCommand) cmd).getRecordRef().getType() == RecordType.TASK) {
                            entry.setTasksUid(Arrays.asList(((UpdateRecordFieldCommand) cmd).getRecordRef().getUID()));
                        } else {
                            entry.setTasksUid(dao.findRelatedTasksUid(((UpdateRecordFieldCommand) cmd).getRecordRef()));
                        }
                    } else if (cmd instanceof UpdateRecordFieldsCommand) {
                        if (((UpdateRecordFieldsCommand) cmd).getRecordRef().getType() == RecordType.TASK) {
                            entry.setTasksUid(Arrays.asList(((UpdateRecordFieldsCommand) cmd).getRecordRef().getUID()));
                        } else {
                            entry.setTasksUid(dao.findRelatedTasksUid(((UpdateRecordFieldsCommand) cmd).getRecordRef()));
                        }
                    } else if (cmd instanceof UpdateRecordsFieldsCommand) {
                        // Merges the task UIDs of all records in the batch. Nothing is
                        // deduplicated, so a task reached through two records is listed twice.
                        List<String> tasksUid = new ArrayList<>();
                        for (UpdateRecordsFieldsRequest.RecordFields rf : ((UpdateRecordsFieldsCommand) cmd).getRecordsFields()) {
                            if (rf.getRecordRef().getType() == RecordType.TASK) {
                                tasksUid.add(rf.getRecordRef().getUID());
                            } else {
                                tasksUid.addAll(dao.findRelatedTasksUid(rf.getRecordRef()));
                            }
                        }
                        entry.setTasksUid(tasksUid);
                    }
                    // Runs for every command type, including deletions and unmatched types whose
                    // task UIDs were not changed above.
                    dao.saveCommandEntry(entry);
                } catch (Exception e) {
                    log.error("Unable to add taskUid", e);
                }
            }
            dao.getDb().setTransactionSuccessful();
        } finally {
            dao.getDb().endTransaction();
        }
    }

    private void onUpgrade139(Context context) {
        log.info("onUpgrade139");
        List<String> productRelatedIdsToDelete = new ArrayList<>();
        // Ordering by product_id then parent_product_id puts rows with the same pair next to each
        // other, so duplicates can be found by comparing each row with the one before.
        Cursor c = dao.getDb().query(ProgressionDbHelper.PRODUCT_RELATED, null, null, null, null, null, "product_id, parent_product_id");
        long productId = 0L;
        long parentProductId = 0L;
        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("product_id"));
            long parentId = c.getLong(c.getColumnIndex("parent_product_id"));
            // Within a run of equal pairs, the first row returned is kept and each later one is
            // marked. For example, rows _id 5 (10,3), _id 9 (10,3) and _id 7 (10,4) mark only 9.
            if (id == productId && parentId == parentProductId) {
                productRelatedIdsToDelete.add(String.valueOf(c.getLong(c.getColumnIndex("_id"))));
            }
            productId = id;
            parentProductId = parentId;
        }
        c.close();
        if (!productRelatedIdsToDelete.isEmpty()) {
            String[] ids = new String[productRelatedIdsToDelete.size()];
            productRelatedIdsToDelete.toArray(ids);
            // The ids are bound as arguments, one per placeholder, in a single delete; the call is
            // skipped when nothing was marked.
            dao.getDb().delete(ProgressionDbHelper.PRODUCT_RELATED, "_id in (" + dao.makePlaceholders(productRelatedIdsToDelete.size()) + ")", ids);
        }
    }

    private void updateEpsonDriver(Context context) {
        log.info("UpdateEpsonDriver");
        String printerDriver = dao.getPreference(ProgressionPreference.PRINTER_DRIVER, null);
        String printerName = dao.getPreference(ProgressionPreference.PRINTER_NAME, null);
        // Both preferences must be set. The driver matches case-insensitively, e.g. "ipc-dpp"
        // qualifies.
        if (printerDriver != null && printerName != null && "IPC-DPP".equalsIgnoreCase(printerDriver)) {
            // The prefix test is case-sensitive, so a name like "TM-P80II" switches the driver to
            // "TM-P80" but "tm-p80" does not.
            if (printerName.startsWith("TM-P80")) {
                log.info("UpdateEpsonDriver save Printer driver ==> TM-P80");
                dao.savePreference(ProgressionPreference.PRINTER_DRIVER, "TM-P80");
            }
        }
    }
}
