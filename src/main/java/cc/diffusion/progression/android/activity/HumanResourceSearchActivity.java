/*
 * Lets the user pick a human resource for a task and returns the chosen RecordRef in the "hrRef"
 * extra with RESULT_OK. The candidate list starts with the task's main human resource and its
 * helpers, all flagged as in-task. When the toggle is checked, a worker thread runs a search
 * command through the bound service and merges the remote records into that list without
 * duplicates. showList then filters and sorts a copy for display, and every rebuild runs on the UI
 * thread. The worker thread and the progress dialog are kept in fields so that cancelling the
 * dialog, the back button and onDestroy can stop them.
 */
package cc.diffusion.progression.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.command.mobile.SearchRecordsCommand;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.FaultType;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Activity to search a human resource to assign to the Process.
 */
public class HumanResourceSearchActivity extends BaseTaskActivity implements DirtyAware {

    private static final Logger log = Logger.getLogger(HumanResourceSearchActivity.class);

    private final int SEARCH_LIMIT = 100;

    /**
     * All candidates: in-task entries first, then merged remote ones. It is rebuilt rather than
     * appended to on each fetch, and the displayed list is always a filtered copy of it.
     */
    private ArrayList<Result> results;

    private ListView resultsList;

    private EditText editTextSearch;
    private ToggleButton searchButton;
    private ProgressDialog progressDialog;
    /**
     * Null until the first remote fetch. It is kept so the dialog's cancel listener and onDestroy
     * can interrupt the search.
     */
    private Thread searchThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.human_resource_search);

        searchButton = (ToggleButton) findViewById(R.id.searchButton);
        editTextSearch = (EditText) findViewById(R.id.search);

        // Extract the task from the starting intent
        task = (Task) getIntent().getSerializableExtra("task");

        // Must run after task is read from the intent, because it dereferences task to seed the
        // list.
        initHumanResourceRefs();

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetching happens only when the toggle turns on. Turning it off only re-filters,
                // which hides remote entries without discarding them from results.
                if (((ToggleButton) v).isChecked()) {
                    fetchRemoteHumanResourceRefs();
                }
                // Shows the current data right away; when a fetch was started, its finally block
                // refreshes the list again once the thread ends.
                showList();
            }
        });

        editTextSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-filters the existing results locally; no network call is
                // made.
                showList(searchButton.isChecked(), s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }

        });

        resultsList = (ListView) findViewById(R.id.results);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row selects and returns that person immediately, with no confirmation.
                save((Result) resultsList.getItemAtPosition(position));
            }
        });

        // The first display depends on the toggle's initial state: unchecked shows only in-task
        // entries.
        showList();
    }

    /**
     * Builds a fresh list holding the main human resource, then each helper, all with inTask true.
     * Later fetches call it again so the task's people keep their in-task flag and their lead
     * position.
     */
    private void initHumanResourceRefs() {
        results = new ArrayList<Result>();
        results.add(new Result(task.getHumanResourceRef(), true));
        if (task.getHelpersRefs() != null) {
            for (RecordRef hrRef : task.getHelpersRefs().getRecordRef()) {
                results.add(new Result(hrRef, true));
            }
        }
    }

    private void fetchRemoteHumanResourceRefs() {

        // Offline: nothing is fetched and no dialog is shown. The caller still refreshes the list
        // with whatever is already loaded.
        if (!ProgressionActivity.isNetworkAvailable(this, true, R.string.noNetwork, null)) {
            return;
        }

        // Without a bound service the fetch is skipped silently.
        if (!progressionServiceConnection.isBinded()) {
            return;
        }

        searchThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Searches human-resource records with the condition "removed IS NULL"; the
                    // response is handled in processResponse below.
                    SearchRecordsCommand command = new SearchRecordsCommand(RecordType.HUMAN_RESOURCE,
                            "removed IS NULL", null, null, null) {
                        @Override
                        public void processResponse(final List<Record> records) {
                            // The merge and the redraw run on the UI thread because results and
                            // the ListView are also used by UI callbacks.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reinit the data to keep the one from the task at the top
                                    initHumanResourceRefs();
                                    // contains() relies on Result.equals, which compares only the
                                    // RecordRef. A remote record that is already the task's human
                                    // resource or a helper is therefore skipped and keeps its
                                    // in-task flag; only new people are appended with inTask
                                    // false.
                                    for (Record record : records) {
                                        Result result = new Result(RecordsUtils.createRecordRef(record), false);
                                        if (!results.contains(result)) {
                                            results.add(result);
                                        }
                                    }

                                    showList();
                                }
                            });
                        }
                    };
                    progressionServiceConnection.getProgressionService().runCommand(command);
                } catch (final ProgressionWebServiceFault e) {
                    // An invalid session closes the dialog and hands control to the service's
                    // session handling, with no toast. Any other fault is shown to the user and
                    // logged.
                    if (e.getFaultInfo().getType() == FaultType.INVALID_SESSION) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        progressionServiceConnection.getProgressionService().manageInvalidSession();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HumanResourceSearchActivity.this,
                                        String.format("%s %s", getText(R.string.error), e.getMessage()),
                                        Toast.LENGTH_LONG).show();
                            }
                        });

                        log.error("Error", e);
                    }
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HumanResourceSearchActivity.this,
                                    String.format("%s %s", getText(R.string.error), e.getMessage()),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                    log.error("Error", e);
                } finally {
                    // Runs after success, failure or interrupt, so the list is always redrawn and
                    // the dialog closed once the thread ends.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showList();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        };

        // The last argument makes the dialog cancelable, so the back key can cancel it. The cancel
        // listener registered next turns that into an interrupt of the search thread.
        progressDialog = ProgressDialog.show(this, "", getText(R.string.pleaseWait), true, true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Only requests a stop; the running command decides whether it reacts. The finally
                // block still runs when the thread ends.
                searchThread.interrupt();
            }
        });
        searchThread.start();
    }

    /**
     * Re-filters using the current toggle and text state.
     */
    private void showList() {
        showList(searchButton.isChecked(), editTextSearch.getText().toString());
    }

    /**
     * Builds the displayed list: when network is false only in-task entries remain, and a
     * non-blank filter keeps labels containing it. Both sides are lowercased with the French
     * locale and passed through Utils.replaceAccents, so the filter "MAR" matches "Jean Martin".
     */
    private void showList(boolean network, final String filter) {
        // With nothing to show, the existing adapter is emptied instead of a new one being built.
        // The adapter holds an earlier toDisplay copy, so results itself is not touched.
        if (results == null || results.isEmpty()) {
            if (resultsList.getAdapter() != null) {
                ((ArrayAdapter) resultsList.getAdapter()).clear();
            }
            return;
        }

        List<Result> toDisplay = new ArrayList<Result>(results.size());
        for (Result result : results) {
            if (!network && !result.isInTask()) {
                continue;
            }
            if (GenericValidator.isBlankOrNull(filter)
                    || Utils.replaceAccents(result.toString().toLowerCase(Locale.FRENCH)).contains(
                            Utils.replaceAccents(filter.toLowerCase(Locale.FRENCH)))) {
                toDisplay.add(result);
            }
        }

        // Order: the task's main human resource first, then other in-task entries, then the rest,
        // each group sorted by label with case-sensitive String.compareTo. For example, main
        // "Zoé", helper "Bob" and remote "Alice" display as Zoé, Bob, Alice.
        Collections.sort(toDisplay, new Comparator<Result>() {

            @Override
            public int compare(Result lhs, Result rhs) {
                if (lhs.getRecordRef().equals(task.getHumanResourceRef())) {
                    return rhs.getRecordRef().equals(task.getHumanResourceRef()) ? 0 : -1;
                } else if (rhs.getRecordRef().equals(task.getHumanResourceRef())) {
                    return 1;
                } else if (lhs.isInTask() && !rhs.isInTask()) {
                    return -1;
                } else if (!lhs.isInTask() && rhs.isInTask()) {
                    return 1;
                }

                return lhs.getRecordRef().getLabel().compareTo(rhs.getRecordRef().getLabel());
            }
        });

        // A new adapter is created on every refresh over the freshly filtered list.
        resultsList.setAdapter(new HRArrayAdapter(toDisplay));
    }

    @Override
    public void onBackPressed() {
        // cancel() fires the dialog's cancel listener, which interrupts the search thread.
        // Clearing the field prevents a second cancel.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }

        if (!isDirty()) {
            setResult(Activity.RESULT_CANCELED);
            finish();

            return;
        }

        // Yes saves the selected row, No finishes without a result, and Cancel matches no case, so
        // the dialog just closes and the user stays on the screen.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        save();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.saveChanges);
        builder.setPositiveButton(R.string.yes, listener);
        builder.setNeutralButton(R.string.no, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        builder.show();
    }

    private void save() {
        // Uses the list's selection, not a tap. With no selected item nothing happens and the
        // activity stays open.
        Result selectedItem = (Result) resultsList.getSelectedItem();
        if (selectedItem != null) {
            save(selectedItem);
        }
    }

    private void save(final Result result) {
        Intent dataIntent = new Intent();
        // The caller reads the chosen reference from the "hrRef" extra.
        dataIntent.putExtra("hrRef", result.getRecordRef());
        setResult(Activity.RESULT_OK, dataIntent);
        finish();
    }

    protected void onDestroy() {
        // Stops an in-progress search when the screen goes away; the thread may still post its
        // finally block afterwards.
        if (searchThread != null) {
            searchThread.interrupt();
        }

        super.onDestroy();
    }

    /**
     * This entity organize the recordRef and a information about whether it is in the task or not (since the task is
     * already being fetch with the results, it does not require a new fetch to determine its position in the list.
     */
    private class Result {

        /**
         * May be null. toString, hashCode and equals each check for that case.
         */
        private RecordRef recordRef;
        private boolean inTask;

        public Result(RecordRef recordRef, boolean inTask) {
            super();
            this.recordRef = recordRef;
            this.inTask = inTask;
        }

        public RecordRef getRecordRef() {
            return recordRef;
        }

        public boolean isInTask() {
            return inTask;
        }

        public String toString() {
            if (getRecordRef() == null) {
                return "";
            } else {
                return recordRef.getLabel();
            }
        }

        /**
         * Hashes only the RecordRef so that equal references land in the same bucket, matching
         * equals.
         */
        public int hashCode() {
            if (getRecordRef() != null) {
                return getRecordRef().hashCode();
            } else {
                return super.hashCode();
            }
        }

        /**
         * Two Results are equal when their RecordRefs are equal, or both are null; inTask is
         * ignored, which is what makes the merge keep the in-task copy.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof Result)) {
                return false;
            }

            if (this.getRecordRef() == null && ((Result) obj).getRecordRef() == null) {
                return true;
            }

            Result result = (Result) obj;
            if (result.getRecordRef() == null) {
                return false;
            }

            if (this.getRecordRef() == null) {
                return false;
            }

            return getRecordRef().equals(result.getRecordRef());
        }
    }

    /**
     * ArrayAdapter to handle the HumanResources.
     */
    private class HRArrayAdapter extends ArrayAdapter {

        public HRArrayAdapter(List<Result> results) {
            // The layout passed here is never used, because getView inflates hr_search_line
            // itself.
            super(HumanResourceSearchActivity.this, R.layout.entity_item, results);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // A new row is inflated for every call; convertView is not reused.
            View row = inflater.inflate(R.layout.hr_search_line, null, true);

            TextView l = (TextView) row.findViewById(R.id.label);

            Result result = (Result) getItem(position);

            l.setText(result.toString());

            // Main human resource in bold italic, helpers in italic, remote results in normal
            // style.
            if (result.isInTask()) {
                l.setTypeface(l.getTypeface(), Typeface.ITALIC);
                if (task.getHumanResourceRef().equals(result.getRecordRef())) {
                    l.setTypeface(l.getTypeface(), Typeface.BOLD_ITALIC);
                }
            } else {
                l.setTypeface(l.getTypeface(), Typeface.NORMAL);
            }

            return row;
        }
    }

    @Override
    public boolean isDirty() {
        // Dirty only while the list has a selected position, for example from keyboard navigation.
        // Taps save straight away and never reach this state.
        return resultsList.getSelectedItemPosition() != AdapterView.INVALID_POSITION;
    }

    @Override
    public void setDirty() {
        // Nothing to do.
    }

    @Override
    public void setDirty(boolean dirty) {
        // Nothing to do: dirty statement is managed by this activity.
    }
}
