/*
 * Screen for choosing a report, filling in its parameters and opening the generated report in a
 * print preview. After a network check, a background thread searches the REPORT records visible to
 * the user's role and fills a spinner whose first entry is a blank report. Picking a report builds
 * one row per parameter, mostly through FieldFactory, with entity parameters shown as a text view
 * plus a search button that opens EntitySearchActivity; the chosen RecordRef comes back through
 * onActivityResult and is kept as a view tag. The OK button turns the parameter views into a
 * generate URL, and starts PrintPreviewActivity only when no mandatory value is blank.
 */
package cc.diffusion.progression.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ComboBox;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.command.mobile.SearchRecordsCommand;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.report.Report;
import cc.diffusion.progression.ws.mobile.report.ReportParam;
import cc.diffusion.progression.ws.mobile.report.ReportParamOption;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ReportActivity extends ProgressionActivity {

    private static final Logger log = Logger.getLogger(ReportActivity.class);

    /**
     * Filled from the search callback on the worker thread and read later on the UI thread, after
     * the spinner adapter is built over this same list.
     */
    private final List<Report> reports = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report);

        Button button = findViewById(R.id.button);
        // The OK button stays disabled until a real report is selected in the spinner.
        button.setEnabled(false);
        button.setText(android.R.string.ok);

        // Without a network the dialog from testNetworkConnected takes over, and the list loads
        // only after a successful retry.
        if (testNetworkConnected()) {
            initReportsList();
        }
    }

    private void initReportsList() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.pleaseWait), true);
        progressionServiceConnection = new ProgressionServiceConnection();
        // The Runnable runs once the service is bound; the search itself then runs on a new
        // thread, since it is a blocking web service call.
        progressionServiceConnection.bindToContext(this, new Runnable() {

            @Override
            public void run() {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Profile user = dao.getProfile(false);
                            String fromClause = "";

                            if (user != null) {
                                // With a profile, only reports whose permissions match the user's
                                // role and have a visibility above zero are searched; with no
                                // profile the clause stays empty.
                                fromClause = "permissions.role.id = " + user.getRole().getId() + " AND permissions.visibility > 0";
                            }

                            progressionServiceConnection.getProgressionService().runCommand(new SearchRecordsCommand(RecordType.REPORT, fromClause, null) {

                                @Override
                                public void processResponse(List<Record> records) {
                                    for (Record r : records) {
                                        // Each record of a REPORT search is cast to Report; the
                                        // list is filled here and displayed only in the finally
                                        // block below.
                                        reports.add((Report) r);
                                    }
                                }
                            });
                        }
                        catch (Exception e) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(ReportActivity.this, R.string.errorWebService, Toast.LENGTH_LONG).show();
                                }
                            });
                            log.error("Problem fetching Reports", e);
                        }
                        finally {
                            // The finally block runs after success and failure alike, so the
                            // dialog is always dismissed and the spinner always built, holding at
                            // least the blank entry after an error.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                    fillReportsSpinner();
                                }
                            });
                        }
                    }
                }).start();
            }
        }, null);
    }

    /*
     * Fill the Reports Spinner - the first empty item needs to be added first
     */
    private void fillReportsSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.reports);
        Report report = new Report();
        // The blank Report at position 0 has no name, so displayReportParam treats it as no
        // selection and hides the parameters.
        reports.add(0, report);
        ArrayAdapter<Report> adapter = new ArrayAdapter<Report>(this, android.R.layout.simple_spinner_item, reports);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The selected item is read from the spinner rather than from the position
                // argument; both give the same report.
                Report report = (Report) spinner.getSelectedItem();
                displayReportParam(report);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Don't do anything, user must select Report
            }
        });
    }

    private void displayReportParam(Report report) {
        ViewGroup layout = (ViewGroup) findViewById(R.id.reportParams);
        final List<View> paramViews = new ArrayList<>();
        layout.removeAllViews();

        // Covers the blank first entry: hiding the layout and disabling OK means no URL can be
        // built for it.
        if (report == null || GenericValidator.isBlankOrNull(report.getName())) {
            layout.setVisibility(View.GONE);
            findViewById(R.id.button).setEnabled(false);
        }
        else {
            // show Layout with Description and the Report Parameters
            layout.setVisibility(View.VISIBLE);

            // Ugly hack for old mobile reports, which have obsolete "From" and "To" Fields
            if (!report.isOldMobileFormat()) {
                // addReportParam skips a name the report already has, so reselecting the report or
                // defining "from" or "to" itself never adds a duplicate row; these params are
                // appended to the report's own list and stay on it.
                addReportParam(report, new ReportParam(getString(R.string.from), "from", "datetime", null, true));
                addReportParam(report, new ReportParam(getString(R.string.to), "to", "datetime", null, true));
            }

            Calendar date = Calendar.getInstance();

            // Computed once, so the default "from" and "to" values below share the same day.
            if (report.getParams() != null && report.getParams().getRecord() != null && !report.getParams().getRecord().isEmpty()) {
                // add Report Parameters
                for (Record r : report.getParams().getRecord()) {
                    ReportParam reportParam = (ReportParam) r;
                    ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.report_param, null);
                    TextView textView = container.findViewById(R.id.label);
                    textView.setText(reportParam.getLabel());
                    // Build PropertyDefinition so we can use FieldFactory to create a single method to generate
                    // required widget controls
                    PropertyDefinition propertyDefinition = new PropertyDefinition();

                    // The "options" widget is mapped to "LIST" for FieldFactory, and
                    // fillReportParamOptionList then fills the list from the param's options.
                    if ("options".equalsIgnoreCase(reportParam.getWidget())) {
                        propertyDefinition.setWidget("LIST");
                    }
                    else {
                        propertyDefinition.setWidget(reportParam.getWidget());
                    }
                    propertyDefinition.setName(reportParam.getName());
                    propertyDefinition.setVisibility(Visibility.READ_WRITE);
                    String value = null;

                    // Initial values: a "date" widget starts at the current time, a param named
                    // "from" (exact case) at the start of today and "to" (any case) at the end of
                    // today, all as millisecond strings; other params start empty.
                    if ("date".equalsIgnoreCase(reportParam.getWidget())) {
                        value = String.valueOf(System.currentTimeMillis());
                    }
                    else if ("from".equals(reportParam.getName())) {
                        value = String.valueOf(CalendarUtils.startOfTheDay(date).getTimeInMillis());
                    }
                    else if ("to".equalsIgnoreCase(reportParam.getName())) {
                        value = String.valueOf(CalendarUtils.endOfTheDay(date).getTimeInMillis());
                    }
                    View view;

                    // For ENTITY Reports (search button) - create a TextView for Display
                    if (!"entity".equalsIgnoreCase(reportParam.getWidget()) && !"compactEntityPicker".equalsIgnoreCase(reportParam.getWidget())) {
                        // The span of 2 lets the field fill both cells of the row that entity
                        // params split between text and search button.
                        view = FieldFactory.createField(this, report, propertyDefinition, value, textView, null, EditMode.CREATE);
                        ((TableRow.LayoutParams) view.getLayoutParams()).span = 2;
                    }
                    else {
                        view = new TextView(this);
                        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER_VERTICAL;
                        view.setLayoutParams(params);
                    }
                    // The default tag holds the ReportParam, which getURL reads and
                    // onActivityResult uses to find the view; the label tag is used for the
                    // mandatory message.
                    view.setTag(reportParam);
                    view.setTag(R.integer.label, textView);

                    // Only an "options" param that FieldFactory rendered as a ComboBox gets its
                    // option list.
                    if (view instanceof ComboBox && "options".equalsIgnoreCase(reportParam.getWidget())) {
                        fillReportParamOptionList((ComboBox) view, reportParam);
                    }

                    paramViews.add(view);
                    container.addView(view);

                    // For ENTITY Reports - create a search button
                    if ("entity".equalsIgnoreCase(reportParam.getWidget()) || "compactEntityPicker".equalsIgnoreCase(reportParam.getWidget())) {
                        ImageButton entityClick = new ImageButton(this);
                        entityClick.setBackground(null);
                        IconDrawable icon = new IconDrawable(this, FontAwesomeIcons.fa_search).sizeDp(24).color(Utils.getDefaultColor(this));
                        entityClick.setImageDrawable(icon);

                        entityClick.setTag(view);
                        entityClick.setOnClickListener(new EntityClickListener());
                        view.setTag(R.integer.related_view, entityClick);
                        container.addView(entityClick);
                    }

                    layout.addView(container);
                }
            }

            Button button = (Button) findViewById(R.id.button);
            button.setEnabled(true);

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View buttonView) {
                    Intent intent = new Intent(ReportActivity.this, PrintPreviewActivity.class);
                    // getURL returns null after showing a mandatory field message, in which case
                    // no preview is started.
                    String url = getURL(report, paramViews);

                    if (url == null) {
                        return;
                    }
                    intent.putExtra("reportUrl", url);
                    startActivity(intent);
                }

            });
        }
    }

    /**
     * Toggles between searching and clearing: with no RecordRef on the view it opens the entity
     * search for that param, otherwise it clears the chosen record and restores the search icon.
     */
    private class EntityClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            View view = (View) v.getTag();
            RecordRef recordRef = (RecordRef) view.getTag(R.integer.record_ref);

            if (recordRef == null) {
                // Searching
                ReportParam reportParam = (ReportParam) view.getTag();

                Intent intent = new Intent(ReportActivity.this, EntitySearchActivity.class);
                intent.putExtra("entityName", reportParam.getEntityName());
                intent.putExtra("reportParam", reportParam);
                // The ReportParam is sent along so the result can name the param, letting
                // onActivityResult find the right view.
                startActivityForResult(intent, SEARCH);
            }
            else {
                // Resetting
                ((ImageButton) v).setImageDrawable(new IconDrawable(ReportActivity.this, FontAwesomeIcons.fa_search).sizeDp(24).color(
                        Utils.getDefaultColor(ReportActivity.this)));
                view.setTag(R.integer.record_ref, null);
                ((TextView) view).setText("");
            }
        }

    }

    /**
     * Adds a param to the report only when no existing param has the same name, creating the list
     * first if the report has none.
     */
    private void addReportParam(Report report, ReportParam reportParam) {
        if (report.getParams() == null) {
            report.setParams(new ArrayOfRecord());
        }

        // If param was already present as a "dynamic" param
        for (Record r : report.getParams().getRecord()) {
            ReportParam param = (ReportParam) r;
            if (reportParam.getName().equals(param.getName())) {
                return;
            }
        }

        report.getParams().getRecord().add(reportParam);
    }

    private String getURL(Report report, List<View> paramViews) {
        String protocol = Utils.getPreference(this, ProgressionPreference.PROTOCOL, "http");
        StringBuilder url = new StringBuilder();
        url.append(protocol).append("://").append(Utils.getPreference(this, ProgressionPreference.SERVER)).append(
                "/web/mobile/reports/generate?uid=");

        try {
            url.append(URLEncoder.encode(Utils.getPreference(this, ProgressionPreference.UID), "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            url.append(Utils.getPreference(this, ProgressionPreference.UID));
        }

        // Each parameter is then appended as "&name=value"; only the value is URL-encoded, the
        // name is used as it stands.
        url.append("&reportId=").append(report.getId().toString());

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        if (!paramViews.isEmpty()) {
            for (View view : paramViews) {
                ReportParam param = (ReportParam) view.getTag();

                if (param != null) {
                    String value;

                    // Values are read per widget: the date button's text, the chosen entity id
                    // (null unless the id is above zero), the combo box text, or
                    // FieldFactory.parseValue for anything else.
                    if ("DATE".equalsIgnoreCase(param.getWidget())) {
                        Button dateButton = (Button) view;
                        value = dateButton.getText().toString();
                    }
                    else if ("ENTITY".equalsIgnoreCase(param.getWidget()) || "compactEntityPicker".equalsIgnoreCase(param.getWidget())) {
                        RecordRef entityRef = (RecordRef) view.getTag(R.integer.record_ref);
                        value = entityRef != null && entityRef.getId() > 0 ? String.valueOf(entityRef.getId()) : null;
                    }
                    else if ("OPTIONS".equalsIgnoreCase(param.getWidget())) {
                        ComboBox comboBox = (ComboBox) view;
                        value = comboBox.getText();
                    }
                    else {
                        value = (String) FieldFactory.parseValue(view);
                    }

                    // Ugly hack for old mobile reports, which have obsolete "From" and "To" Fields
                    if (!report.isOldMobileFormat()
                            && ("from".equalsIgnoreCase(param.getName()) || "to".equalsIgnoreCase(param.getName()))) {
                        value = sdf.format(new Date(Long.parseLong(value)));
                    }
                    // Boolean values become "on" or "off"; anything other than "true", including
                    // null, gives "off", so a boolean is never blank.
                    if ("boolean".equalsIgnoreCase(param.getWidget())) {
                        if ("true".equalsIgnoreCase(value)) {
                            value = "on";
                        }
                        else {
                            value = "off";
                        }
                    }

                    url.append("&").append(param.getName()).append("=");

                    // A blank optional value leaves "&name=" with nothing after it; a blank
                    // mandatory value shows the label in the fieldMandatory message, focuses the
                    // field and abandons the URL.
                    if (GenericValidator.isBlankOrNull(value)) {
                        if (param.isMandatory()) {
                            TextView label = (TextView) view.getTag(R.integer.label);
                            String text = label.getText().toString();

                            Toast.makeText(ReportActivity.this,
                                    String.format(getString(R.string.fieldMandatory), text),
                                    Toast.LENGTH_SHORT).show();
                            view.requestFocus();
                            return null;
                        }
                    }
                    else {
                        try {
                            url.append(URLEncoder.encode(value, "UTF-8"));
                        }
                        catch (UnsupportedEncodingException e) {
                            url.append(value);
                        }
                    }
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Report url = " + url.toString());
        }

        return url.toString();
    }

    private void fillReportParamOptionList(ComboBox comboBox, ReportParam param) {
        // Option records take priority: the plain optionsList strings are used only when no option
        // records exist, and with neither the combo box gets no adapter.
        boolean recordsPresent = param.getOptions() != null && param.getOptions().getRecord() != null && !param.getOptions().getRecord().isEmpty();
        boolean optionsListPresent = param.getOptionsList() != null && param.getOptionsList().getOptions() != null
                && !param.getOptionsList().getOptions().getValue().isEmpty();

        if (recordsPresent || optionsListPresent) {
            List<ReportParamOption> list = new ArrayList<ReportParamOption>();

            // Show an empty line if not mandatory
            ReportParamOption option = new ReportParamOption();
            // For a non-mandatory param an empty option is placed first; for example an optional
            // param with the strings "A" and "B" shows blank, "A", "B".
            if (!param.isMandatory()) {
                list.add(option);
            }

            if (recordsPresent) {
                for (Record record : param.getOptions().getRecord()) {
                    ReportParamOption reportParamOption = (ReportParamOption) record;
                    list.add(reportParamOption);
                }
            }
            else if (optionsListPresent) {
                for (String s : param.getOptionsList().getOptions().getValue()) {
                    // Plain strings become options whose two constructor arguments are the same
                    // string.
                    option = new ReportParamOption(s, s);
                    list.add(option);
                }
            }

            comboBox.setAdapter(new ArrayAdapter<ReportParamOption>(this, android.R.layout.simple_spinner_item, list));
        }
    }

    private boolean testNetworkConnected() {
        // On failure this shows a non-cancelable retry dialog and returns false; a retry calls
        // this method again, so each failed check shows a new dialog until the network is back or
        // the user cancels.
        if (!isNetworkAvailable(this, false, R.string.noNetwork, null)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int button) {
                    if (button == DialogInterface.BUTTON_NEGATIVE) {
                        ReportActivity.this.finish();
                    }
                    else if (button == DialogInterface.BUTTON_POSITIVE) {
                        if (testNetworkConnected()) {
                            // The initial load from onCreate was skipped, so a successful retry
                            // starts it here.
                            initReportsList();
                        }
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.reportsNoNetwork);
            builder.setPositiveButton(R.string.retry, listener);
            builder.setNegativeButton(R.string.cancel, listener);
            builder.show();

            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case SEARCH:
                // A cancelled search leaves the view and its RecordRef tag unchanged.
                if (resultCode == Activity.RESULT_CANCELED) {
                    break;
                }
                else if (intent.getExtras() != null) {
                    ReportParam reportParam = (ReportParam) intent.getExtras().getSerializable("reportParam");
                    RecordRef recordRef = (RecordRef) intent.getExtras().getSerializable("recordRef");
                    // findViewWithTag compares tags with equals, so the param returned in the
                    // result must match the one set as the view's tag in displayReportParam.
                    TextView textView = findViewById(R.id.reportParams).findViewWithTag(reportParam);
                    textView.setTag(R.integer.record_ref, recordRef);

                    // A non-null RecordRef shows its label and turns the search button into a
                    // clear button; EntityClickListener then clears it on the next click.
                    if (recordRef != null) {
                        textView.setText(recordRef.getLabel());
                        ((ImageButton) textView.getTag(R.integer.related_view)).setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_times)
                                .sizeDp(24).color(Utils.getDefaultColor(this)));
                    }
                }
        }
    }
}
