/*
 * Combines a single-line auto-complete field with a caret button into a horizontal drop-down
 * picker. The button opens the field's drop-down, and filtering is overridden so the list keeps
 * every adapter item instead of narrowing as the user types. getSelectedRecord maps the current
 * text back to an adapter item through its toString. When forceSelection is true, the field cannot
 * take focus and setEnabled leaves it alone.
 */
package cc.diffusion.progression.android.activity.component;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.diffusion.progression.android.R;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class ComboBox extends LinearLayout {

    private ProgressionAutoCompleteTextView _text;
    private ImageButton _button;
    private boolean forceSelection;

    public ComboBox(Context context) {
        super(context);
        createChildControls(context);
    }

    public ComboBox(Context context, boolean forceSelection) {
        super(context);

        // forceSelection must be set before createChildControls, which reads it for focusability;
        // the other constructors leave it false.
        this.forceSelection = forceSelection;

        createChildControls(context);
    }

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        createChildControls(context);
    }

    // Always filters on an empty string so the drop-down lists every item.
    private class ProgressionAutoCompleteTextView extends AutoCompleteTextView {

        public ProgressionAutoCompleteTextView(Context context) {
            super(context);
        }

        public ProgressionAutoCompleteTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ProgressionAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void performFiltering(CharSequence text, int keyCode) {
            String filterText = "";
            super.performFiltering(filterText, keyCode);
        }


        /**
         * Returning false keeps typing from opening the drop-down, so the list opens only through
         * the caret button.
         */
        @Override
        public boolean enoughToFilter() {
            return false;
        }


    }

    public void setMaxLength(int length) {
        // Replaces any existing input filters on the field with a single length limit.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(length);
        _text.setFilters(filterArray);
    }

    public void setHint(CharSequence hint) {
        _text.setHint(hint);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // With forceSelection the field keeps its own enabled state, and only the container
        // changes.
        if (!forceSelection) {
            _text.setEnabled(enabled);
        }
    }

    private void createChildControls(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        _text = new ProgressionAutoCompleteTextView(context);
        _text.setSingleLine();
        _text.setFocusable(!forceSelection);
        _text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done or Next moves focus to the next view; returning false still lets the
                // default editor action run.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    requestFocus(View.FOCUS_FORWARD);
                }
                return false;
            }
        });

        _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        _text.setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Weight 1 lets the field take whatever width the button leaves.
        addView(_text, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        _button = new ImageButton(context);
        _button.setBackground(null);
        _button.setPadding(18, _button.getPaddingTop(), 18, _button.getPaddingBottom());
        _button.setImageDrawable(new IconDrawable(context, FontAwesomeIcons.fa_caret_down).sizeDp(16).colorRes(R.color.defaultText));
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _text.showDropDown();
            }
        });
        addView(_button, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(ArrayAdapter adapter) {
        _text.setAdapter(adapter);
    }

    public String getText() {
        return _text.getText().toString();
    }

    public void setText(String text) {
        _text.setText(text);
    }

    public AutoCompleteTextView getTextView() {
        return _text;
    }

    public void setTextSize(int unit, float size) {
        _text.setTextSize(unit, size);
    }

    /**
     * Returns null when no adapter is set or when no item's toString equals the text exactly. With
     * duplicate labels the first match wins; for example, the text "Red" returns the first item
     * whose toString is "Red".
     */
    public Object getSelectedRecord() {
        if (_text.getAdapter() == null) {
            return null;
        }
        ArrayAdapter adapter = (ArrayAdapter) _text.getAdapter();

        String text = getText();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (text.equals(item.toString())) {
                return item;
            }
        }
        return null;
    }

}
