/*
 * Lets the signed-in user view, replace or remove their own signature. On create it reads the
 * profile's human resource and the stored signature; if the stored file exists it is shown as an
 * image, and the drawing panel and save button are hidden until the user erases it from the menu.
 * Saving either deletes the existing signature record, when the panel is empty, or checks the
 * drawn vectors, deletes the old record and creates a new one. Each change is applied to the local
 * dao and queued as a command for the service. Dirty state lives entirely in the drawing panel.
 */
package cc.diffusion.progression.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.DrawingPanel;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.DeleteRecordCommand;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.ProgressionSignatureDecoder;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Activity to manage a signature for a Human Resource. If an existing signature is retrieved, it allows the user to
 * remove the current signature to sign a new one. To save or clear the signing panel, the user uses the options menu.
 */
public class HumanResourceSignatureActivity extends ProgressionActivity implements DirtyAware,
        ActionMenuActivity {
    private static final Logger log = Logger.getLogger(HumanResourceSignatureActivity.class);

    private DrawingPanel panel;
    private ImageView signatureView;
    private HumanResource hr;
    /**
     * Looked up in both onCreate and setupActionButton; onCreate hides it while a stored signature
     * is shown.
     */
    private FloatingActionButton floatingActionButton;

    /**
     * Compared against the selected menu item's id in onOptionsItemSelected, next to R.id.clear.
     */
    private static final int MENU_SAVE = 1;
    private static final int MENU_CLEAR = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.human_resource_signature);
        setTitle(R.string.mySignature);

        signatureView = (ImageView) findViewById(R.id.signatureView);
        signatureView.setVisibility(View.GONE);
        panel = (DrawingPanel) findViewById(R.id.drawingPanel);
        panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);

        // Without a profile, hr stays null; save and the clear action both dereference it.
        Profile profile = dao.getProfile(false);
        if (profile != null) {
            hr = profile.getHumanResource();
        }

        HumanResourceSignature signature = dao.getHumanResourceSignature();
        if (signature != null) {
            File signatureFile = new File(signature.getFilename());
            // When the stored file is missing, the panel stays visible so a new signature can be
            // drawn at once.
            if (signatureFile.exists()) {
                try {
                    // If decoding fails, the error is logged and the screen stays in drawing mode.
                    Bitmap bitmap = PictureUtils.decodeImageFileToBitmap(signatureFile, 500, 500);
                    signatureView.setImageBitmap(bitmap);
                    signatureView.setVisibility(View.VISIBLE);

                    // With the panel and button hidden, the user must use the clear menu item,
                    // which calls eraseCurrentSignature, before drawing.
                    panel.setVisibility(View.GONE);
                    floatingActionButton.setVisibility(View.GONE);
                } catch (Exception e) {
                    log.error("Error while showing Human Resource Signature", e);
                }
            }
        }
    }

    @Override
    protected void setupActionButton() {
        floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);

        floatingActionButton.setBackgroundTintList(new ColorStateList(new int[][]{
                new int[]{0},
        }, new int[]{
                getResources().getColor(R.color.plive),
        }));

        floatingActionButton.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
        // The button saves whatever is on the panel, including an empty panel, which removes the
        // signature.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    /**
     * Sign the signature in the panel, delete a potential previous signature, and queue this in commands
     */
    public void save() {
        // The current signature reference from the profile's human resource decides whether an old
        // record must be deleted.
        RecordRef signatureRef = hr.getSignatureRef();

        // No strokes means removal: the existing record is deleted locally and a delete is queued.
        // The erase toast shows even when there was nothing to delete.
        if (panel.getPaths().isEmpty()) {
            if (signatureRef != null) {
                dao.remove(signatureRef);
                dao.queueCommand(this, progressionServiceConnection, new CommandEntry(
                        (ICommand) new DeleteRecordCommand(signatureRef), (String) null), true);
            }
            Toast.makeText(this, R.string.mySignatureEraseConfirm, Toast.LENGTH_LONG).show();
        } else {
            // Serialized strokes; the same bytes are test-decoded below and then stored as the
            // signature data.
            byte[] vectors = panel.getVectors();

            // A signature that cannot be decoded is rejected here. The panel is cleared and the
            // method returns without finishing, and the old signature is left intact.
            try {
                // Test that we can convert the signature to a bitmap to limit the risks of exceptions
                // somewhere else...
                ProgressionSignatureDecoder.signatureToBitmap(vectors);
            } catch (Exception e) {
                // Something went wrong when drawing the signature, show an alert and clear the
                // signing panel.

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setMessage(R.string.signatureProblem);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do.
                    }
                });
                builder.show();

                panel.clear();

                return;
            }

            // The old record is deleted only after the new drawing passed the decode check, so a
            // bad drawing never loses the existing signature.
            if (signatureRef != null) {
                dao.remove(signatureRef);
                dao.queueCommand(this, progressionServiceConnection, new CommandEntry(
                        (ICommand) new DeleteRecordCommand(signatureRef), (String) null), true);
            }

            // The new record gets a fresh UID, the raw vectors and the signature content type. It
            // is linked to the human resource through the reference passed to CreateRecordCommand.
            HumanResourceSignature signature = new HumanResourceSignature();
            signature.setUID(Utils.createUID());
            signature.setData(vectors);
            signature.setContentType("image/x-progression-signature-v2");

            RecordRef hrRef = RecordsUtils.createRecordRef(hr);

            dao.saveRecord(signature);
            dao.queueCommand(this, progressionServiceConnection, new CommandEntry(
                    (ICommand) new CreateRecordCommand(signature, hrRef), (String) null), true);

            Toast.makeText(HumanResourceSignatureActivity.this, R.string.mySignatureSaveConfirm,
                    Toast.LENGTH_LONG).show();
        }

        // Both the delete and the create paths close the screen; the decode-failure path returned
        // earlier.
        finish();
    }

    /**
     * Hide the image of the current signature to allow the user to sign a new one.
     */
    public void eraseCurrentSignature() {
        // Marking dirty makes the back button offer to save even before anything is drawn, and
        // saving an empty panel then deletes the stored signature.
        panel.setDirty(true);
        signatureView.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);
        floatingActionButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (!isDirty()) {
            setResult(Activity.RESULT_CANCELED);
            finish();

            return;
        }

        // Yes runs save, which finishes; No finishes without saving; Cancel matches no case, so
        // the dialog closes and the screen stays.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // findItem returns null when the menu lacks R.id.clear, so the menu built by the
        // superclass must contain that item.
        menu.findItem(R.id.clear).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_eraser).actionBarSize().color(Color.WHITE));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the stored image is shown, clear switches to drawing mode. Otherwise it wipes the
        // strokes and stays dirty only if a stored signature exists, so leaving still asks whether
        // to delete it.
        if (item.getItemId() == R.id.clear) {
            if (signatureView.getVisibility() == View.VISIBLE) {
                eraseCurrentSignature();
            } else {
                panel.clear();
                panel.setDirty(hr.getSignatureRef() != null);
            }
        } else if (item.getItemId() == MENU_SAVE) {
            save();
        }

        // The superclass's handling runs for every item and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getMenuId() {
        return R.menu.task_signature;
    }

    @Override
    public boolean isDirty() {
        return panel.isDirty();
    }

    @Override
    public void setDirty() {
        panel.setDirty();
    }

    @Override
    public void setDirty(boolean dirty) {
        panel.setDirty(dirty);
    }
}
