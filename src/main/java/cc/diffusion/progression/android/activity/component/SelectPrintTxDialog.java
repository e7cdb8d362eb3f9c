/*
 * Shows a dialog with no title and two buttons that open a print view for the transaction code
 * txCode. The desktop button uses TXPrintGenerator's desktop print URL, and the mobile button uses
 * its plain URL. Either button passes its URL to an ACTION_VIEW intent started from the given
 * context, then closes the dialog.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.utils.TXPrintGenerator;

/**
 * Widget to create a dialog to select desktop or mobile print format
 */
public class SelectPrintTxDialog extends Dialog {

    public SelectPrintTxDialog(final Context context, final TXPrintGenerator txPrintGenerator,
                               final String txCode) {
        super(context);
        // requestWindowFeature has to run before setContentView; Android throws if a window
        // feature is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_print_tx_format_dialog);

        Button selectDesktop_button = findViewById(R.id.selectDesktop);
        selectDesktop_button.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                String urlStr = txPrintGenerator.getDesktopPrintUrl(txCode);
                // ACTION_VIEW hands the URL to whichever installed app handles it, such as a
                // browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                context.startActivity(intent);
                SelectPrintTxDialog.this.dismiss();
            }
        });

        Button selectMobile_button = findViewById(R.id.selectMobile);
        selectMobile_button.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                String urlStr = txPrintGenerator.getUrl(txCode);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                context.startActivity(intent);
                SelectPrintTxDialog.this.dismiss();
            }
        });
    }
}
