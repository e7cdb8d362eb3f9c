/*
 * Shows one equipment resource, loaded by the internal id in the launching intent, together with
 * its task, and can open an editor for it. The view is filled from the resource on every resume
 * and again when the editor returns. A broadcast receiver copies a new id and label when the same
 * record is edited elsewhere. On back, the task's matching resource reference takes the current
 * label, and the task is returned as the result so the caller sees the new name.
 */
package cc.diffusion.progression.android.activity.equipment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.BaseRecordPropActivity;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.resource.ResourceType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class EquipmentActivity extends BaseRecordPropActivity {

    /**
     * Stays null when the id is 0 or the lookup finds nothing; initView then sets only the field
     * captions.
     */
    private Resource resource = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equipment);

        Bundle bundle = getIntent().getExtras();
        // getLong gives 0 when the extra is absent, which skips the lookup below.
        long resourceId = bundle.getLong("internalResourceId");
        task = (Task) getIntent().getExtras().getSerializable("task");

        IntentFilter filter = new IntentFilter("cc.diffusion.progression.android.ACTION_EDIT_RESOURCE");
        filter.addCategory("cc.diffusion.progression.android.EDIT");
        registerManagedReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Resource resource = (Resource) intent.getExtras().getSerializable("resource");
                // The local variable hides the field, hence the qualified access. Only a broadcast
                // about the displayed resource, matched by record reference, is applied, and only
                // its id and label are copied.
                if (EquipmentActivity.this.resource != null && RecordsUtils.createRecordRef(EquipmentActivity.this.resource).equals(RecordsUtils.createRecordRef(resource))) {
                    EquipmentActivity.this.resource.setId(resource.getId());
                    EquipmentActivity.this.resource.setLabel(resource.getLabel());

                    ((TextView)findViewById(R.id.field))
                            .setText(resource.getLabel());
                    EquipmentActivity.this.setTitle(resource.getLabel());
                }
            }
        }, filter);

        if (resourceId > 0) {
            resource = dao.getResource(resourceId);
        }

        if (resource != null) {
            setTitle(resource.getLabel());
        }
    }

    @Override
    protected void setupActionButton() {
        final FloatingActionButton button = (FloatingActionButton) findViewById(R.id.fab);
        // One state set paired with one color tints the button with the plive color.
        button.setBackgroundTintList(new ColorStateList(
                new int[][] {new int[] {0}},
                new int[] {getResources().getColor(R.color.plive)}));

        button.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_edit).color(Color.WHITE));

        // Editing is offered only with update permission on Resource, when isMainHR() holds and
        // the task's current step has a logic id below 600. For example, 550 shows the button and
        // 600 hides it.
        final WorkflowStep step = (WorkflowStep) dao.get(task.getCurrentState().getWorkflowStepRef());
        if (dao.hasEntityPermission("Resource", CRUDPermission.update) && isMainHR() && step.getLogicId() < 600) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EquipmentActivity.this, EquipmentEditActivity.class);
                    intent.putExtra("resource", resource);
                    intent.putExtra("task", task);
                    // Request code 2 is not checked on return; onActivityResult reacts to any
                    // non-cancelled result.
                    startActivityForResult(intent, 2);
                }
            });
        } else
            button.hide();
    }

    /**
     * Captions are always set, but values only when a resource is loaded. A field with no
     * reference shows an empty string.
     */
    private void initView() {
        ((TextView)findViewById(R.id.lblName)).setText(getString(R.string.name) + ":");
        ((TextView)findViewById(R.id.lblType)).setText(getString(R.string.type) + ":");
        ((TextView)findViewById(R.id.lblClient)).setText(getString(R.string.client) + ":");
        ((TextView)findViewById(R.id.lblNode)).setText(getString(R.string.node) + ":");
        ((TextView)findViewById(R.id.lblHR)).setText(getString(R.string.humanResource) + ":");

        if (resource != null) {
            ((TextView)findViewById(R.id.field)).setText(resource.getLabel());
            ((TextView)findViewById(R.id.txtClient)).setText(resource.getClientRef() != null ? resource.getClientRef().getLabel() : "");
            ((TextView)findViewById(R.id.txtNode)).setText(resource.getNodeRef() != null ? resource.getNodeRef().getLabel() : "");
            ((TextView)findViewById(R.id.txtHR)).setText(resource.getHumanResourceRef() != null ? resource.getHumanResourceRef().getLabel() : "");

            // Type label and dynamic properties appear only when the type reference resolves.
            final ResourceType type = (ResourceType) dao.get(resource.getTypeRef());
            if (type != null) {
                ((TextView)findViewById(R.id.txtType)).setText(type.getLabel());
                displayDynamicProperties(type, getRecord(), task);
            }

            // Client and node rows are hidden unless the DAO reports isCieUseSpecificField.
            if (!dao.isCieUseSpecificField()) {
                findViewById(R.id.rowClient).setVisibility(View.GONE);
                findViewById(R.id.rowNode).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        RecordRef recordRef = RecordsUtils.createRecordRef(resource);
        // Only the first equal reference is relabelled, and the loop stops there.
        for (RecordRef rr : task.getResourceRefs().getRecordRef()) {
            if (rr.equals(recordRef)) {
                rr.setLabel(recordRef.getLabel());
                break;
            }
        }

        returnIntent.putExtra("task", task);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate, so the first render happens here, and again on each return to this
        // screen.
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 is RESULT_CANCELED. Any other code replaces the resource with the one in the returned
        // intent and redraws.
        if (resultCode != 0) {
            resource = (Resource) data.getExtras().getSerializable("resource");
            initView();
        }
    }

    @Override
    protected Record getRecord() {
        // Supplies the displayed resource to the dynamic-property display used in initView.
        return resource;
    }
}
