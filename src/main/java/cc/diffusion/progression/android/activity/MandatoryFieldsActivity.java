package cc.diffusion.progression.android.activity;

import cc.diffusion.progression.android.activity.batch.BatchMandatoryFieldsActivity;

/**
 * Fills the mandatory fields of one task before a workflow transition (extras "tasks", holding the
 * task, and "toStep"), the way the batch screen does it for several tasks, with the same result.
 */
public class MandatoryFieldsActivity extends BatchMandatoryFieldsActivity {
}
