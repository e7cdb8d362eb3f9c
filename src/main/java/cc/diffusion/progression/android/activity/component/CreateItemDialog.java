/*
 * Offers a titleless dialog of buttons for task item types so the user can choose what kind of
 * item to create. fillTypeList builds an optional no-type button first, then one button per
 * allowed type sorted by label. Each click passes the dialog and the chosen type, null for no
 * type, to the OnTypeSelectedListener. When opened from TaskItemListActivity, a product-search
 * button is offered too; otherwise its row is hidden. Choosing a type does not dismiss the dialog
 * here; that is left to the listener.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.TaskItemListActivity;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CreateItemDialog extends Dialog {
    private boolean allowNoTypeItem;
    private List<TaskItemType> allowedTypes;
    private OnTypeSelectedListener onTypeSelectedListener;

    private Context context;

    public CreateItemDialog(Context context, boolean allowNoTypeItem, List<TaskItemType> allowedTypes, OnTypeSelectedListener onTypeSelectedListener) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.task_item_create_dialog);

        this.allowNoTypeItem = allowNoTypeItem;
        this.allowedTypes = allowedTypes;
        this.onTypeSelectedListener = onTypeSelectedListener;

        Button selectProduct = (Button) findViewById(R.id.selectProduct);
        // Product search needs TaskItemListActivity; from any other context the button's parent
        // row is hidden.
        if (context instanceof TaskItemListActivity) {
            selectProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TaskItemListActivity) CreateItemDialog.this.context).startProductSearch(null, null);
                    // Starts the product search with both arguments null, then closes the dialog.
                    dismiss();
                }
            });
            selectProduct.setCompoundDrawables(new IconDrawable(this.context, FontAwesomeIcons.fa_search).actionBarSize().color(Utils.getDefaultColor(this.context)), null, null, null);
            selectProduct.setBackground(context.getResources().getDrawable(android.R.drawable.btn_default));
        } else {
            ((LinearLayout) selectProduct.getParent()).setVisibility(View.GONE);
        }

        fillTypeList();
    }

    protected void fillTypeList() {
        LinearLayout typeListLayout = (LinearLayout) findViewById(R.id.typeList);

        Button item;

        if (allowNoTypeItem) {
            item = new Button(context);
            item.setTextColor(Utils.getDefaultColor(context));
            item.setText(R.string.withoutType);
            // A null type stands for an item without a type.
            item.setOnClickListener(new TypeClickListener(this, null));
            typeListLayout.addView(item);
        }

        // Sorts the caller's list in place, so its order changes for the caller too. The
        // comparison is case-sensitive, so uppercase labels come before lowercase ones.
        Collections.sort(
                allowedTypes, new Comparator<Type>() {
                    @Override
                    public int compare(Type lhs, Type rhs) {
                        return lhs.getLabel().compareTo(rhs.getLabel());
                    }
                });

        for (TaskItemType taskItemType : allowedTypes) {
            item = new Button(context);
            item.setTextColor(Utils.getDefaultColor(context));
            item.setText(taskItemType.getLabel());
            item.setOnClickListener(new TypeClickListener(this, taskItemType));
            typeListLayout.addView(item);
        }
    }

    public interface OnTypeSelectedListener {
        public void onClick(CreateItemDialog dialog, TaskItemType taskItemType);
    }

    /**
     * Holds one type per button, so a single listener class serves every button.
     */
    private class TypeClickListener implements View.OnClickListener {
        private TaskItemType taskItemType;
        private CreateItemDialog createItemDialog;

        public TypeClickListener(CreateItemDialog createItemDialog, TaskItemType taskItemType) {
            this.taskItemType = taskItemType;
            this.createItemDialog = createItemDialog;
        }

        @Override
        public void onClick(View v) {
            onTypeSelectedListener.onClick(createItemDialog, taskItemType);
        }
    }
}
