/*
 * Shows one image file in a WebView and lets the user delete the matching task attachment.
 * onCreate reads the intent extras "logicId", "attachment", "task" and "filePath". It then builds
 * a small HTML page that scales the image to the screen width, pushes it down to sit near the
 * vertical middle, and rotates it with CSS when the file reports a rotation. setupActionButton
 * turns the floating button into a delete action behind a yes/no dialog. A confirmed delete
 * removes the record locally, drops it from the task's attachment refs, queues a server delete,
 * and finishes with result DELETE and the updated task.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.command.mobile.DeleteRecordCommand;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * @brief Permet d'afficher une image
 * Permet également de supprimer l'image
 *
 */
public class ImageViewerActivity extends BaseTaskActivity {

    /** Logger */
    private static final Logger log = Logger.getLogger(ImageViewerActivity.class);

    /** Pièce jointe */
    private TaskAttachment attachment;

    /** Logique pour les permissions */
    private int logicId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.image_viewer);

        // Defaults to 0 when the extra is absent; the delete button is hidden for values of 600 or
        // more.
        this.logicId = getIntent().getIntExtra("logicId", 0);

        this.attachment = (TaskAttachment) this.getIntent().getSerializableExtra("attachment");
        this.task = (Task) this.getIntent().getSerializableExtra("task");

        // The path must be present, since new File(null) throws NullPointerException.
        final String filePath = this.getIntent().getStringExtra("filePath");
        final File imgFile = new File(filePath);
        // The file URI string becomes the img src of the generated page.
        final String image = Uri.fromFile(imgFile).toString();

        final WebView webView = (WebView) this.findViewById(R.id.webView);
        webView.setBackgroundColor(Color.WHITE);
        // The page is static HTML, so scripts stay off; file access must stay on for the file:
        // image source to load.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setPadding(0,0,0,0);
        final PictureUtils.ImageDimensions imgDimension = PictureUtils.getImageDimensions(filePath);
        // Percentage of the screen width over the image width, e.g. a 1080 px wide screen and a
        // 2160 px wide image give 50, so the image fits the width.
        final int scale = getScale(imgDimension.getWidth());
        webView.setInitialScale(scale);

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Calcule la valeur verticale, afin que l'image soit centrée sur l'écran
        // La scale est en pourcentage, donc si 50% on divise par 2
        // C'est l'opération dans la valeur double
        final double heightImgWeb = (double)imgDimension.getHeight()*(scale/100.0);
        // For example, a 1600 px high image at scale 50 is 800 px on screen; with a 1920 px
        // screen, 960 - 400 = 560 px of vertical space. The halving of heightPixels is integer
        // division, done before the cast.
        final double vSpaceValue = (double)(displayMetrics.heightPixels/2)-(heightImgWeb/2.0);

        // Crée la page web et y intègre l'image
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<html>");
        stringBuilder.append("<center>");
        stringBuilder.append("<img src=\"");
        stringBuilder.append(image);
        stringBuilder.append("\"  vspace=");
        stringBuilder.append(vSpaceValue);

        // If the rotation cannot be read, no page is loaded and only the error toast appears.
        try {
            final int rotatedDegree = PictureUtils.getRotatedDegree(new File(filePath));
            // The class attribute is added only for a positive rotation, so an unrotated image
            // gets neither a class nor a style.
            if (rotatedDegree > 0) {
                stringBuilder.append(" class=\"rotate");
                stringBuilder.append(rotatedDegree);
                stringBuilder.append("\"");
            }
            // Closes the img tag only after the optional class attribute, which has to sit inside
            // the tag.
            stringBuilder.append(">");
            if (rotatedDegree > 0) {
                // Defines the class used above. image-orientation:none stops the browser from
                // applying the file's own orientation on top of the CSS transform.
                stringBuilder.append("<style>.rotate").append(rotatedDegree)
                        .append("{image-orientation:none;-webkit-transform:rotate(").append(rotatedDegree)
                        .append("deg);transform:rotate(").append(rotatedDegree).append("deg);}</style>");
            }
            stringBuilder.append("</html>");
            // The base URL places the page in the image's directory under the file scheme.
            webView.loadDataWithBaseURL("file:///" + imgFile.getParent(), stringBuilder.toString(), "text/html", "utf-8", "");
        } catch (final IOException e) {
            // The image could not be read, just display an error message
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setupActionButton() {
        // Tints the button with the app color and shows a white trash icon.
        final FloatingActionButton fab = (FloatingActionButton) this.findViewById(R.id.fab);
        fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}},
                new int[]{this.getResources().getColor(R.color.plive)}));
        fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_trash).color(Color.WHITE));

        // Détermine la visibilité du bouton de suppression de l'image
        if (!this.dao.hasEntityPermission("txattachment", CRUDPermission.delete) || logicId >= 600) {
            fab.hide();
        }else {
            fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // A missing attachment makes the click do nothing.
                    if (ImageViewerActivity.this.attachment == null) {
                        return;
                    }
                    // One listener serves both dialog buttons; only the positive one acts, and
                    // "no" just closes the dialog.
                    final AlertDialog.OnClickListener confirmationListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Yes
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (log.isDebugEnabled()) {
                                    log.debug("remove TaskAttachment " + (ImageViewerActivity.this.attachment.getUID() != null
                                            ? ImageViewerActivity.this.attachment.getUID() : " ") + String
                                            .valueOf(ImageViewerActivity.this.attachment.getId() != null
                                                    ? ImageViewerActivity.this.attachment.getId() : 0));
                                }
                                // The same RecordRef is used for the local removal, for the
                                // removal from the task's attachment refs and for the delete
                                // command.
                                final RecordRef recordRef = RecordsUtils.createRecordRef(ImageViewerActivity.this.attachment);
                                ImageViewerActivity.this.dao.remove(recordRef);

                                // Keeps the in-memory task in step with the removed attachment
                                // before it is sent back.
                                ImageViewerActivity.this.task.getAttachmentRefs().getRecordRef().remove(recordRef);

                                // The delete is queued under the task's UID rather than sent
                                // directly.
                                ImageViewerActivity.this.dao.queueCommand(ImageViewerActivity.this,
                                        ImageViewerActivity.this.progressionServiceConnection,
                                        new DeleteRecordCommand(recordRef), ImageViewerActivity.this.task.getUID(), true);

                                final Intent returnIntent = new Intent();
                                // Returns the task with its shortened attachment list so the
                                // caller can refresh.
                                returnIntent.putExtra("task", ImageViewerActivity.this.task);

                                ImageViewerActivity.this.setResult(DELETE,
                                        returnIntent);

                                ImageViewerActivity.this.finish();
                            }
                        }
                    };
                    final AlertDialog.Builder tAlert = new AlertDialog.Builder(ImageViewerActivity.this);
                    // The dialog cannot be dismissed by backing out; the user must answer yes or
                    // no.
                    tAlert.setCancelable(false);
                    // A null attachment name is shown as an empty string in the formatted message.
                    tAlert.setMessage(String.format(ImageViewerActivity.this.getString(R.string.deleteAttachment),
                            ImageViewerActivity.this.attachment.getName() != null
                                    ? ImageViewerActivity.this.attachment.getName() : ""));
                    tAlert.setPositiveButton(R.string.yes, confirmationListener);
                    tAlert.setNegativeButton(R.string.no, confirmationListener);
                    tAlert.show();

                }
            });
        }
    }

    /**
     * Obtient la zone d'affichage
     * Renvoi en pourcentage
     * @param imgW largeur de l'image
     * @return pourcentage
     */
    private int getScale(final int imgW){
        final  Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final double deviceW = new Double(display.getWidth());
        final double imgWeb= new Double(imgW);
        // The ratio is truncated toward zero by intValue, e.g. 720 / 1000 * 100 gives 72.
        return Double.valueOf((deviceW/imgWeb)*100).intValue();
    }
}
