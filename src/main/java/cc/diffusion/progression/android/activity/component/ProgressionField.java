/*
 * Wraps a form view and tracks whether the user has changed it. The constructor attaches a
 * listener suited to the view's type, and that listener calls setDirty(). setDirty() passes the
 * flag on to an optional DirtyAware owner. Fields sort by an index assigned from outside, through
 * compareTo.
 */
package cc.diffusion.progression.android.activity.component;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.DirtyAware;

import java.io.Serializable;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ProgressionField implements Serializable, Comparable {

    private View component;
    private DirtyAware activity;
    private boolean isDirty;
    // When true, the next setDirty() call is consumed instead of marking the field dirty.
    private boolean skipFirstDirty;
    private int index;

    public ProgressionField(View comp) {
        this(null, comp);
    }

    public ProgressionField(final DirtyAware actvty, final View component) {
        this.component = component;
        this.activity = actvty;
        this.skipFirstDirty = false;

        // Only the first matching branch attaches a listener, and a view of none of these types
        // gets no listener here.
        if (component instanceof ComboBox) {
            ((ComboBox) component).getTextView().addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setDirty();
                }

            });
        } else if (component instanceof EditText) {
            EditText et = (EditText) component;
            et.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setDirty();
                }
            });
        } else if (component instanceof CheckBox) {
            ((CheckBox) component).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setDirty();
                }

            });
        } else if (component instanceof Button) {
            // Reached only by buttons that are not checkboxes, because CheckBox is a Button
            // subclass and is caught by the branch above. Text changes on these buttons mark the
            // field dirty.
            Button bt = (Button) component;
            bt.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setDirty();
                }
            });
        } else if (component instanceof Spinner) {
            // Ignore the first selection callback of the spinner
            this.skipFirstDirty = true;

            // The first onItemSelected call is consumed through skipFirstDirty, so only later
            // selections mark the field dirty.
            Spinner spinner = (Spinner) component;
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                        long id) {
                    setDirty();
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else if (component instanceof WidgetEntity) {
            WidgetEntity widgetEntity = (WidgetEntity) component;
            widgetEntity.setOnClickButton(new WidgetEntity.OnClickButton() {
                @Override
                public void onClickButton(WidgetEntity widget, View currentView) {
                    // Marks the field dirty first, then runs the widget's default button behavior.
                    setDirty();
                    ((WidgetEntity) component).defaultOnClickButton();
                }
            });
        }

        // A view whose R.integer.is_dirty tag is Boolean true starts dirty and notifies the owner.
        // Spinners are excluded because skipFirstDirty is set for them. A tag that is not a
        // Boolean would fail the cast.
        if (component.getTag(R.integer.is_dirty) != null &&
                (Boolean) component.getTag(R.integer.is_dirty) && !skipFirstDirty) {
            setDirty();
        }

    }

    public void setDirty() {
        // One-shot guard: for a spinner, the initial selection only clears the flag, and the next
        // user selection marks the field dirty.
        if (skipFirstDirty) {
            skipFirstDirty = false;
        } else {
            setDirty(true);
        }
    }

    // Unlike setDirty(), this ignores skipFirstDirty and can also clear the flag. The owner
    // receives the same value, so clearing one field also passes false to the activity.
    public void setDirty(boolean dirty) {
        this.isDirty = dirty;
        if (activity != null) {
            activity.setDirty(dirty);
        }
    }

    public boolean isDirty() {
        return this.isDirty;
    }

    public View getComponent() {
        return component;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int compareTo(Object another) {
        if (another instanceof ProgressionField) {
            // Orders fields by ascending index. Any object that is not a ProgressionField compares
            // as equal.
            return this.index - ((ProgressionField) another).index;
        } else {
            return 0;
        }
    }
}
