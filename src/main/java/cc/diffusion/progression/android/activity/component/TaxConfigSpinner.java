/*
 * Spinner that lists tax configurations for a taxable record and writes the chosen one back to it.
 * fillList loads configs from the dao and puts a blank entry first to stand for no tax. It appends
 * the record's current config if that config is marked removed, selects it, then installs a
 * listener. On each selection the listener stores a ref to the chosen config, or null for the
 * blank entry, and recomputes a task's item totals. It also marks a DirtyAware host dirty, except
 * on its first callback.
 */
package cc.diffusion.progression.android.activity.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatSpinner;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.tax.TaxableRecord;

import java.util.List;

public class TaxConfigSpinner extends AppCompatSpinner {

    /**
     * True until the listener's first callback, which is treated as the initial selection from
     * fillList rather than a user change.
     */
    private boolean initializing = true;

    public TaxConfigSpinner(Context context) {
        super(context);
    }

    public TaxConfigSpinner(Context context, int mode) {
        super(context, mode);
    }

    public TaxConfigSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TaxConfigSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TaxConfigSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }

    public void fillList(TaxableRecord taxableRecord, String activeFilter) {
        ProgressionDao dao = ProgressionDao.getInstance(getContext());
        final Spinner spinner = (Spinner) findViewById(R.id.taxConfig);
        final List taxConfigs = dao.getTaxConfigs(activeFilter, null);
        TaxConfig emptyTaxConfig = new TaxConfig();
        // Position 0 is a TaxConfig with no id: selectTaxConfig starts its search at 1, and the
        // listener turns it into a null ref.
        taxConfigs.add(0, emptyTaxConfig);

        if (taxableRecord.getTaxConfigRef() != null) {
            TaxConfig taxConfig = (TaxConfig) dao.get(taxableRecord.getTaxConfigRef());
            // A config marked removed is appended at the end so the record's current choice can
            // still be shown and selected.
            if (taxConfig!=null && taxConfig.getRemoved()!=null) {
                taxConfigs.add(taxConfig);
            }
        }

        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, taxConfigs);
        spinner.setAdapter(adapter);
        // The listener is installed after this, and its first callback is treated as this initial
        // selection.
        select(taxableRecord.getTaxConfigRef());

        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (getContext() instanceof DirtyAware) {
                    if (!initializing) {
                        ((DirtyAware)getContext()).setDirty();
                    } else {
                        initializing = false;
                    }
                }

                TaxConfig selectedTaxConfig = (TaxConfig) spinner.getSelectedItem();
                // The blank entry has no id, so choosing it clears the record's tax config.
                taxableRecord.setTaxConfigRef(selectedTaxConfig.getId() != null ? RecordsUtils.createRecordRef(selectedTaxConfig) : null);
                if (taxableRecord instanceof Task) {
                    Task task = (Task) taxableRecord;
                    if (task.getTaskItemList() != null) {
                        // Totals are recomputed with no config for the blank entry and with the
                        // chosen config otherwise.
                        task.getTaskItemList().recomputeTotals(dao, selectedTaxConfig.getId() == null ? null : selectedTaxConfig);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void select(RecordRef taxConfigRef) {
        ProgressionDao dao = ProgressionDao.getInstance(getContext());
        // Selection is skipped when dao.isCieHasModule("product") is false, leaving the spinner on
        // whatever it shows.
        if (!dao.isCieHasModule("product")) {
            return;
        }
        selectTaxConfig(taxConfigRef);
    }

    private void selectTaxConfig(RecordRef taxConfigRef) {
        if (taxConfigRef == null) {
            setSelection(0);
            return;
        }

        ArrayAdapter adapter = (ArrayAdapter) getAdapter();
        // Skips the blank entry at 0. A config matches by id when the ref's id is positive, or by
        // label ignoring case; e.g. a ref with id 0 and label "GST" matches a config labelled
        // "gst". With no match the blank entry is selected.
        for (int itemPos = 1; itemPos < adapter.getCount(); itemPos++) {
            TaxConfig taxConfig = (TaxConfig)adapter.getItem(itemPos);
            if (taxConfig != null && ((taxConfigRef.getId() > 0 && taxConfig.getId().equals(taxConfigRef.getId())) ||
                    taxConfig.getLabel().equalsIgnoreCase(taxConfigRef.getLabel()))) {
                setSelection(itemPos);
                return;
            }
        }
        setSelection(0);
    }
}
