/*
 * Binds the generic PaymentTerminal to this payment provider. The constructor passes its arguments
 * to the superclass and then installs a TerminalCommunicator built from the same activity and
 * preferences, replacing the inherited field's value. getSystemName supplies the display name.
 */
package cc.diffusion.progression.android.payment.globalPayment;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.payment.PaymentTerminal;
import cc.diffusion.progression.android.payment.PaymentTerminalManager;

import org.apache.log4j.Logger;

public class GlobalPaymentTerminal extends PaymentTerminal {
    private static final Logger LOG = Logger.getLogger(GlobalPaymentTerminal.class);

    public GlobalPaymentTerminal(ProgressionActivity activity, PaymentTerminalManager.TerminalPreferences terminalPreferences) {
        super(activity, terminalPreferences);
        this.terminalCommunicator = new TerminalCommunicator(activity, terminalPreferences);
    }

    @Override
    public String getSystemName() {
        return "Global Payment";
    }

}
