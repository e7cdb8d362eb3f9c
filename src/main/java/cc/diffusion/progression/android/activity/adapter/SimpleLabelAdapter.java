/*
 * Generic spinner adapter that shows, for each item, the String value of a bean property read by
 * reflection. The property is "label" by default, or a field name given at construction. The array
 * and list constructors all funnel into the four-argument one.
 */
package cc.diffusion.progression.android.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import javadz.beanutils.PropertyUtils;

import org.apache.log4j.Logger;

public class SimpleLabelAdapter<T> extends ArrayAdapter<T> {

    private static final Logger LOG = Logger.getLogger(SimpleLabelAdapter.class);

    private Activity activity;
    private String labelField;

    public SimpleLabelAdapter(Activity activity, T[] items) {
        this(activity, Arrays.asList(items));
    }

    public SimpleLabelAdapter(Activity activity, T[] items, String labelField) {
        this(activity, Arrays.asList(items), labelField);
    }

    public SimpleLabelAdapter(Activity activity, List<T> items) {
        this(activity, items, "label");
    }

    public SimpleLabelAdapter(Activity activity, List<T> items, String labelField) {
        super(activity, android.R.layout.simple_spinner_item, items);
        this.activity = activity;
        this.labelField = labelField;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new simple_spinner_item is inflated on each call; that layout's root is itself a
        // TextView, hence the cast below.
        view = inflater.inflate(android.R.layout.simple_spinner_item, null, true);
        TextView txtLabel = (TextView) view;
        T item = getItem(position);
        // If the property is missing, unreadable or not a String, the error is logged and the row
        // is left without text.
        try {
            txtLabel.setText((String) PropertyUtils.getProperty(item, labelField));
        } catch (Exception e) {
            LOG.error("Unable to read : " + labelField, e);
        }
        return view;
    }
}
