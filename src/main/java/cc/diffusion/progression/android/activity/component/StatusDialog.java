/*
 * Displays a table of status name/value pairs from Utils.getStatusDetails, built in onCreate when
 * the dialog is first shown rather than in the constructor. Each detail gets one row inflated from
 * status_item. A name starting with "----" leaves its row empty as a separator. An Outbox count
 * above zero turns both cells red and bold italic, and values are linkified so addresses and
 * numbers in them become tappable.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Property;

import java.util.List;

public class StatusDialog extends Dialog {
    private Context context;

    public StatusDialog(Context context) {
        super(context, R.style.dialogWithTitle);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.status);
        TableLayout statusTable = (TableLayout) findViewById(R.id.status);
        List<Property> statusDetails = Utils.getStatusDetails(context);
        for (Property statusDetail : statusDetails) {
            TableRow br = (TableRow) getLayoutInflater().inflate(R.layout.status_item, null);
            // The row is added before the separator check, so a separator entry still shows as an
            // empty row.
            statusTable.addView(br);

            if (statusDetail.getName().startsWith("----")) {
                continue;
            }

            // The Outbox value is cast to Integer, so that entry must carry an Integer value.
            boolean isError = statusDetail.getName().equals("Outbox") && ((Integer) statusDetail.getValue()).intValue()>0;

            TextView v = (TextView) br.findViewById(R.id.name);
            if (isError) {
                v.setTextColor(Color.RED);
                v.setTypeface(null, Typeface.BOLD_ITALIC);
            }
            v.setText(statusDetail.getName());

            v = (TextView) br.findViewById(R.id.value);
            if (isError) {
                v.setTextColor(Color.RED);
                v.setTypeface(null, Typeface.BOLD_ITALIC);
            }

            // A null value leaves the value cell with the text it has in the layout.
            if (statusDetail.getValue() != null) {
                v.setText(String.valueOf(statusDetail.getValue()));
            }

            // Any exception from Linkify is ignored, and the cell keeps its plain text.
            try {
                Linkify.addLinks(v, Linkify.ALL);
            } catch (Exception ex) {
                // do nothing
            }
        }
    }
}
