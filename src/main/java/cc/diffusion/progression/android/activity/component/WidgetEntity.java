/*
 * Row view that shows a reference to another record by its label, with one icon button to pick or
 * clear it. The button shows a search icon while no record is set (id 0) and a trash icon once one
 * is, and it keeps that action in its tag. A click calls the OnClickButton callback if one is set,
 * otherwise defaultOnClickButton, which either starts EntitySearchActivity for a result or clears
 * the value. The context must be a ProgressionActivity, which receives the search result under the
 * SEARCH request code.
 */
package cc.diffusion.progression.android.activity.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.EntitySearchActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.Visibility;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class WidgetEntity extends LinearLayout {
    public static final int LAYOUT = R.layout.widget_entity;

    private ProgressionActivity progressionActivity;
    private String propertyNamePrefix;
    private PropertyDefinition propDef;
    private ImageButton button;
    /**
     * setValue copies the id and label into this instance, so getValue returns the same object for
     * the widget's whole life and never a caller's ref.
     */
    private RecordRef value;

    // EVENT LISTENER: click
    public interface OnClickButton {
        public void onClickButton(WidgetEntity widget, View view);
    }

    /**
     * When null, clicks fall back to defaultOnClickButton.
     */
    private OnClickButton onClickButton;

    private OnClickListener listener = new OnClickListener() {
        public void onClick(View v) {
            if (onClickButton != null) {
                onClickButton.onClickButton(WidgetEntity.this, v);
            } else {
                defaultOnClickButton();
            }
        }
    };

    public WidgetEntity(Context context, PropertyDefinition propDef, RecordRef value, String propertyNamePrefix) {
        super(context);
        // Throws ClassCastException if the widget is built with any other kind of context.
        progressionActivity = (ProgressionActivity) context;
        this.propDef = propDef;
        this.propertyNamePrefix = propertyNamePrefix;

        inflate(context, LAYOUT, this);

        button = (ImageButton) findViewById(R.id.button);
        // The button is made visible only for READ_WRITE properties; otherwise it keeps the
        // visibility set in the layout.
        if (propDef.getVisibility() == cc.diffusion.progression.ws.mobile.base.Visibility.READ_WRITE) {
            button.setVisibility(View.VISIBLE);
        }
        button.setOnClickListener(listener);

        // Has to exist before setValue, which writes into it instead of replacing it.
        this.value = new RecordRef();
        this.setValue(value);
    }

    public void setOnClickButton(OnClickButton onClickButton) {
        this.onClickButton = onClickButton;
    }

    public WidgetEntity setValue(RecordRef value) {
        ButtonAction buttonAction = ButtonAction.search;
        String valueStr = null;

        if (value != null) {
            this.value.setId(value.getId());
            this.value.setLabel(value.getLabel());
            valueStr = value.getLabel();
            // Id 0 means no record is chosen, so a ref that has only a label still offers search.
            buttonAction = value.getId() == 0 ? ButtonAction.search : ButtonAction.delete;
        } else {
            // Clearing resets to id 0 and no label, which switches the button back to search.
            this.value.setId(0L);
            this.value.setLabel(null);
        }

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(valueStr);

        setButtonAction(buttonAction);
        return this;
    }

    public RecordRef getValue() {
        return this.value;
    }

    private void setButtonAction(ButtonAction action) {
        // An INVISIBLE button keeps its old tag and icon; any other visibility gets the new
        // action.
        if (this.button.getVisibility() == View.INVISIBLE) {
            return;
        }

        button.setTag(action);
        switch (action) {
            case search:
                button.setImageDrawable(new IconDrawable(progressionActivity, FontAwesomeIcons.fa_search).sizeDp(24).color(Color.BLACK));
                break;
            case delete:
                button.setImageDrawable(new IconDrawable(progressionActivity, FontAwesomeIcons.fa_trash).sizeDp(24).color(Color.BLACK));
                break;
        }
    }

    public void defaultOnClickButton() {
        // Reads the action that setButtonAction stored in the tag.
        ButtonAction action = (ButtonAction) button.getTag();
        switch (action) {
            case search:
                showEntitySearchActivity(progressionActivity, this.propDef.getEntityName(), this.propDef.getName());
                break;
            case delete:
                setValue(null);
                break;
        }
    }

    /**
     * Sends the entity name, property name and this widget's prefix as extras; the result comes
     * back to the activity's onActivityResult under ProgressionActivity.SEARCH, not to this
     * widget.
     */
    protected void showEntitySearchActivity(ProgressionActivity progressionActivity, String entityType, String propertyName) {
        Intent intent = new Intent(progressionActivity, EntitySearchActivity.class);
        intent.putExtra("entityName", entityType);
        intent.putExtra("propDefName", propertyName);
        intent.putExtra("targetEntityName", this.propertyNamePrefix);
        progressionActivity.startActivityForResult(intent, ProgressionActivity.SEARCH);
    }
}
