/*
 * Shows an about dialog whose info text holds the app's version name and code plus a fixed build
 * time, rendered from HTML and linkified, with a privacy policy link below it. onCreate inflates
 * the layout, fills the text from getContent and makes the policy link clickable.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import cc.diffusion.progression.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutDialog extends Dialog {

    /**
     * Formats the build time to the minute, in the device's default time zone.
     */
    private final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private Context context;

    public AboutDialog(Context context) {
        super(context, R.style.dialogWithTitle);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.about);

        TextView textView = (TextView) findViewById(R.id.info_text);
        textView.setText(Html.fromHtml(getContent()));
        // Linkify failures are swallowed so the dialog still shows the plain text.
        try {
            Linkify.addLinks(textView, Linkify.ALL);
        } catch (Exception e) {
        }

        TextView privacyPolicy = (TextView) findViewById(R.id.privacyPolicy);
        privacyPolicy.setText(R.string.privacyPolicyLink);
        // Without this movement method, taps on links inside the string resource do nothing.
        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private String getContent() {
        StringBuilder text = new StringBuilder();
        // Both start empty, so if the package lookup throws, the HTML reduces to two line breaks.
        String version = "";
        String buildDate = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            buildDate = DF.format(new Date(1724691544194L));
            // For example, name 3.1 and code 42 give "Version: 3.1 (42)".
            version = String.format("Version: %s (%d)", versionName, versionCode);
        } catch (Exception e) {
        }

        text.append(version)
                .append("<br/>").append(buildDate).append("<br/>");

        return text.toString();
    }
}
