/*
 * Lets the user pick the card terminal's bluetooth device and driver adapter and store them as app
 * preferences. It starts from the saved TerminalPreferences, or an empty one, and edits that
 * object in memory as the device picker and the adapter spinner report choices. Each real change
 * marks the screen dirty. Nothing is persisted until save writes name, address and adapter, either
 * from the save button or from the confirm dialog shown when leaving with unsaved changes.
 */
package cc.diffusion.progression.android.activity.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.activity.BTDevicePickerActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.adapter.SimpleLabelAdapter;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.intelcom.R;
import cc.diffusion.progression.android.payment.PaymentTerminal;
import cc.diffusion.progression.android.payment.PaymentTerminalManager;
import cc.diffusion.progression.android.utils.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class PaymentTerminalConfigActivity extends ProgressionActivity implements DirtyAware {

    /**
     * True after any change not yet saved; onBackPressed reads it to decide whether to ask before
     * leaving.
     */
    private boolean dirty;

    private PaymentTerminalManager.TerminalPreferences terminalPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_terminal_config);

        dirty = false;

        // Without saved preferences an empty object is used, so the later getters and setters
        // always have an instance.
        terminalPreferences = PaymentTerminalManager.TerminalPreferences.get(this);
        if (terminalPreferences == null) {
            terminalPreferences = new PaymentTerminalManager.TerminalPreferences();
        }

        findViewById(R.id.selectTerminal).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaymentTerminalConfigActivity.this, BTDevicePickerActivity.class);
                // Request 11; the chosen device comes back through onActivityResult.
                startActivityForResult(intent, 11);
            }

        });

        initTerminalAdaptersList();
        showPaymentTerminalName();
    }

    private void initTerminalAdaptersList() {
        final Spinner spinner = (Spinner) findViewById(R.id.terminalDriver);

        final SimpleLabelAdapter<PaymentTerminal.ADAPTER> adapter = new SimpleLabelAdapter<PaymentTerminal.ADAPTER>(
                this, PaymentTerminal.ADAPTER.values());
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PaymentTerminal.ADAPTER selectedAdapter = (PaymentTerminal.ADAPTER) spinner.getSelectedItem();
                // The listener also fires for the selection made below. It marks the screen dirty
                // only when the choice differs from the stored adapter, so restoring the saved one
                // leaves the screen clean.
                if (selectedAdapter != terminalPreferences.getAdapter()) {
                    terminalPreferences.setAdapter(selectedAdapter);
                    setDirty();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        if (terminalPreferences != null) {
            // Selects the entry matching the stored adapter and returns; with no match, entry 0 is
            // selected.
            for (int i = 0; i < adapter.getCount(); i++) {
                PaymentTerminal.ADAPTER adapterEnum = adapter.getItem(i);
                if (adapterEnum == terminalPreferences.getAdapter()) {
                    spinner.setSelection(i);
                    return;
                }
            }
        }

        spinner.setSelection(0);
    }

    @Override
    protected void setupActionButton() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

		fab.setBackgroundTintList(new ColorStateList(
				new int[][] { new int[] { 0 } },
				new int[] { getResources().getColor(R.color.plive) }));
		// The button gets the plive tint and a white save icon.
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save)
				.color(Color.WHITE));


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves whether dirty or not, and reports RESULT_OK to the caller before closing.
                setResult(RESULT_OK);
                save();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!isDirty()) {
            finish();
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes saves and closes without setting a result, No closes and drops the
                    // edits, and Cancel keeps the screen open.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            save();
                            finish();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            finish();
                            break;
                    }

                }
            };

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(R.string.saveChanges);
            alertDialog.setPositiveButton(R.string.yes, listener);
            alertDialog.setNeutralButton(R.string.no, listener);
            alertDialog.setNegativeButton(R.string.cancel, listener);

            alertDialog.show();
        }

    }

    /**
     * Writes name, address and the adapter's string form. The adapter must be set by now, since
     * toString is called on it.
     */
    private void save() {
        Utils.savePreference(this, ProgressionPreference.PAYMENT_TERMINAL_NAME, terminalPreferences.getName());
        Utils.savePreference(this, ProgressionPreference.PAYMENT_TERMINAL_ADDRESS, terminalPreferences.getAddress());
        Utils.savePreference(this, ProgressionPreference.PAYMENT_TERMINAL_ADAPTER, terminalPreferences.getAdapter()
                .toString());
    }

    private void showPaymentTerminalName() {
        if (terminalPreferences != null) {
            TextView tv = (TextView) findViewById(R.id.paymentTerminal);
            // Called at start and again after each successful device pick.
            tv.setText(terminalPreferences.getName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                // On success, the picked device's name and address replace the stored ones and the
                // screen is marked dirty; a cancelled pick changes nothing.
                Toast.makeText(this, R.string.terminalPairingSuccess, Toast.LENGTH_LONG).show();

                terminalPreferences
                        .setName((String) data.getSerializableExtra(BTDevicePickerActivity.EXTRA_DEVICE_NAME));
                terminalPreferences.setAddress((String) data
                        .getSerializableExtra(BTDevicePickerActivity.EXTRA_DEVICE_ADDRESS));

                showPaymentTerminalName();
                setDirty();
            }
        }
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void setDirty() {
        dirty = true;
    }

    @Override
    public void setDirty(boolean dirty) {
        // Unlike the no-argument form, this can clear the flag as well as set it.
        this.dirty = dirty;
    }
}
