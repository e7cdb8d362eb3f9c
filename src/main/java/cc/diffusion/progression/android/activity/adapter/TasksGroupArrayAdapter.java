/*
 * Builds rows for a task list grouped by some value: each group name in groupsValues shows its
 * total, and, for open-task lists, its new and alert counts. The counts come from groupsCounts
 * under the same name, whose inner maps must hold "total", "new" and "alert".
 */
package cc.diffusion.progression.android.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.utils.Utils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TasksGroupArrayAdapter extends ArrayAdapter {
	private final Activity context;


	private Map<String, Map> groupsCounts;
	private List<String> groupsValues;
	private boolean closedTasks;
	public TasksGroupArrayAdapter(Activity context, List<String> groupsValues, Map<String, Map> groupsCounts, boolean closedTasks) {
		// The adapter's count comes from this array copy of groupsValues, while getView reads the
		// list itself by position.
		super(context, R.layout.tasks_list_line,  groupsValues.toArray());
		this.context = context;
		this.groupsCounts = groupsCounts;
		this.groupsValues = groupsValues;
		this.closedTasks = closedTasks;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// No convertView reuse: every call inflates a new group row.
		View rowView = inflater.inflate(R.layout.tasks_group_by_list_line, null, true);
		String currentValue = this.groupsValues.get(position);
		
		ImageView imgArrow = (ImageView) rowView.findViewById(R.id.imgArrow);
		IconDrawable drawable = new IconDrawable(context, FontAwesomeIcons.fa_chevron_right)
	        .color(Utils.getDefaultColor(context))
	        .actionBarSize();
		imgArrow.setImageDrawable(drawable);
		
		TextView txtLabel = (TextView) rowView.findViewById(R.id.line1);
		// Every group name needs an entry in groupsCounts, or get() returns null and this line
		// throws.
		txtLabel.setText(currentValue + ": " + this.groupsCounts.get(currentValue).get("total"));
		
		TextView txtPending = (TextView) rowView.findViewById(R.id.line2);
		if (!this.closedTasks) {
			txtPending.setVisibility(View.VISIBLE);
			txtPending.setTextSize(10);
			// The label is lowercased with French locale rules, e.g. "3 nouveaux, 1 alert" style
			// text at 10sp.
			txtPending.setText(this.groupsCounts.get(currentValue).get("new") + " " + context.getString(R.string.lblNewFP).toLowerCase(Locale.FRENCH) + ", " 
					+ this.groupsCounts.get(currentValue).get("alert") + " " + context.getString(R.string.alert));
		} else {
			// Lists of closed tasks hide the second line entirely.
			txtPending.setVisibility(View.GONE);
		}
		
		return rowView;
	}
}
