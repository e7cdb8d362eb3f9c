/*
 * Builds one list row per task, where each task is a HashMap carrying keys such as "uid", "color",
 * "logic_id", "opened", the label slots and addresses. On each call, getView reads the profile and
 * picks either the icon-based legacy row (getIconView) or the rectangular tag row (getRectView).
 * Both row kinds fill the same text views through getFormattedText and getFormattedRv, apply the
 * unopened-highlight and strike-through rules, and wire the selection checkbox and the map button.
 * The constructor captures the display settings and which field each label slot holds, which
 * getFormattedText consults later. The rectangular row sizes its state and type tags only after
 * layout, from measured copies of their text.
 */
package cc.diffusion.progression.android.activity.adapter;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.MapButtonListener;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.CompatibilityUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TaskListLayouts;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Raw ArrayAdapter over the task maps; getView ignores convertView, so every call inflates a fresh
 * row and no recycled state can leak between tasks.
 */
public class TasksArrayAdapter extends ArrayAdapter {

	private static final Logger LOG = Logger.getLogger(TasksArrayAdapter.class);
	/**
	 * Used for inflating rows, resources, the DAO and map listeners, so it must outlive the
	 * adapter.
	 */
	private final ProgressionActivity context;
	
	/**
	 * Same layout resource is inflated for every row in both the icon and the rectangular mode.
	 */
	private int layout;
	
	
	public TasksArrayAdapter(ProgressionActivity context, ArrayList<HashMap> tasks, int layout, boolean highLightUnopened,
								List<String> checked_tasks, OnCheckedChangeListener onCheckedChangeListener, boolean screenUseStrikeThrough) {
		super(context, layout, tasks);
		this.layout = layout;
		this.context = context;
		this.highLightUnopened = highLightUnopened;
		this.tasks = tasks;
		this.onCheckedChangeListener = onCheckedChangeListener;
		this.selectedTasksUID = checked_tasks;
		this.screenUseStrikeThrough = screenUseStrikeThrough;
		// Read once here, so a later change to the setting only shows once a new adapter is built.
		this.showWorkflowStepColor = "true".equals(RecordsUtils.getMobileSettingValue(context, MobileSetting.SHOW_WORKFLOW_STEP_COLOR));

		Profile profile = ProgressionDao.getInstance(context).getProfile(false);
		
		// Keys "label1".."label3" are the same keys looked up in each task map; each value names
		// what that slot holds, and getFormattedText checks it for "duration".
		mobileConfPropNames = new HashMap<String, String>();
		mobileConfPropNames.put("label1", RecordsUtils.getMobileSettingValue(profile, MobileSetting.TX_LIST_NUMBER));
		mobileConfPropNames.put("label2", RecordsUtils.getMobileSettingValue(profile, MobileSetting.TX_LIST_LINE_2));
		mobileConfPropNames.put("label3", RecordsUtils.getMobileSettingValue(profile, MobileSetting.TX_LIST_LINE_3));
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Profile profile = ProgressionDao.getInstance(context).getProfile(false);

		// The profile is re-read on each getView, so the row style follows the current profile
		// rather than the one seen at construction.
		if (TaskListLayouts.isLegacyGUI(profile))
			return getIconView(position);
		else
			return getRectView(position);
	}

	/**
	 * Rectangular row: text lines plus a state tag and a type tag whose widths are fitted after
	 * layout by the posted runnable below.
	 */
	private View getRectView(int position) {
		LayoutInflater inflater = context.getLayoutInflater();
		final View rowView = inflater.inflate(layout, null, true);
		HashMap txInfo = this.tasks.get(position);
		rowView.setTag(txInfo.get("uid"));

		int textColor = context.getResources().getColor(R.color.defaultText);
		Integer backgroundColor = 0;

		// The task colour gets an alpha prefix, e.g. "#FF0000" or "FF0000" both become
		// "#A2FF0000"; an unparseable colour falls back to 0 (fully transparent).
		final String color = (String) txInfo.get("color");
		if (!GenericValidator.isBlankOrNull(color)) {
			String color_code = "#A2" + (color.startsWith("#") ? color.substring(1) : color);
			try {
				backgroundColor = Color.parseColor(color_code);
			} catch (IllegalArgumentException e) {
				backgroundColor = 0;
			}
		}

		// Only with the workflow-colour setting does the row itself take the colour, with a
		// readable text colour chosen against it; otherwise the colour goes only to the state tag.
		if (showWorkflowStepColor) {
			textColor = Utils.getReadableColor(context, backgroundColor);
			rowView.setBackgroundColor(backgroundColor);
		}

		// "logic_id" must be present as an Integer; for example 600 strikes through when the
		// screen setting allows it, while 599 does not.
		boolean isProcessEnded = (Integer) txInfo.get("logic_id") > 599 && screenUseStrikeThrough;
		final boolean strikeThrough = isProcessEnded;

		final TextView txStateView = (TextView) rowView.findViewById(R.id.txtTxState);
		// mutate() gives this row its own drawable state, so tinting it below doesn't change the
		// same background on other rows.
		if (txInfo.get("task_state_label") != null && txStateView != null) {
			try {
				//Pourquoi ici ? Pourquoi pas dans le layout ?
				txStateView.setBackground(context.getResources().getDrawable(R.drawable.round_rect_task_list).mutate());
			}
			catch (Exception e) {
				LOG.error("Problem setting background", e);
			}
			setBold(txStateView, txInfo);

			// When the row is already coloured the tag turns white; otherwise the tag carries the
			// task colour.
			if (showWorkflowStepColor)
				DrawableCompat.setTint(txStateView.getBackground(), Color.WHITE);
			else
				CompatibilityUtils.setColor(txStateView.getBackground(), backgroundColor);
		}

		// The measuring copies get the text and strike-through now; the visible tags receive them
		// only in the posted runnable, once these copies have real widths.
		final TextView fakeTxStateView = (TextView) rowView.findViewById(R.id.fakeTxtTxState);
        fakeTxStateView.setText((String) txInfo.get("task_state_label"));
        setBold(fakeTxStateView, txInfo);
		if (strikeThrough) {
			fakeTxStateView.setPaintFlags(fakeTxStateView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

		final TextView txTypeView = (TextView) rowView.findViewById(R.id.txtTxType);
		setBold(txTypeView, txInfo);
		// Unlike the state view, this view is used without a null check, so the layout must
		// contain txtTxType.
		if (txInfo.get("task_type_label") != null && showWorkflowStepColor) {
            DrawableCompat.setTint(txTypeView.getBackground(), Color.WHITE);
        }

		final TextView fakeTxTypeView = (TextView) rowView.findViewById(R.id.fakeTxtTxType);
        fakeTxTypeView.setText((String) txInfo.get("task_type_label"));
        setBold(fakeTxTypeView, txInfo);
		if (strikeThrough) {
            fakeTxTypeView.setPaintFlags(fakeTxTypeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

		TextView txtCode = (TextView) rowView.findViewById(R.id.txtCode);
		setBold(txtCode, txInfo);
		txtCode.setText(getFormattedText(txInfo, "label1"));
		txtCode.setTextColor(textColor);
		if (strikeThrough) {
            txtCode.setPaintFlags(txtCode.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

		TextView txtSummary = (TextView) rowView.findViewById(R.id.txtSummary);
		setBold(txtSummary, txInfo);
		txtSummary.setText(getFormattedText(txInfo, "label2"));
		txtSummary.setTextColor(textColor);
		if (strikeThrough) {
            txtSummary.setPaintFlags(txtSummary.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

		TextView txtRv = (TextView) rowView.findViewById(R.id.txtRv);
		setBold(txtRv, txInfo);
        txtRv.setText(getFormattedRv(txInfo));
        txtRv.setTextColor(textColor);
		if (strikeThrough) {
            txtRv.setPaintFlags(txtRv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

		TextView txtDescription = (TextView) rowView.findViewById(R.id.txtDescription);
		setBold(txtDescription, txInfo);
		// Blank or "N/A" descriptions leave the layout's text, and strike-through is applied only
		// when text is actually set.
		final String description = getFormattedText(txInfo, "label3");
		txtDescription.setTextColor(textColor);
		if (!GenericValidator.isBlankOrNull(description) && !"N/A".equals(description)) {
			txtDescription.setText(description);
			if (strikeThrough) {
                txtDescription.setPaintFlags(txtDescription.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
		}
		
		// The checkbox tag holds the uid so one shared listener can tell tasks apart; the listener
		// is attached after setChecked, so pre-checking a selected task doesn't fire it.
		if (onCheckedChangeListener != null) {
			CheckBox cb = (CheckBox) rowView.findViewById(R.id.check_box);
			
			cb.setTag(txInfo.get("uid"));
			if (this.selectedTasksUID.contains(txInfo.get("uid"))) {
				cb.setChecked(true);
			}
			cb.setOnCheckedChangeListener(onCheckedChangeListener);
		}
		
		// The node address wins over the client address; with neither, the button is removed from
		// layout.
		ImageView mapButton = (ImageView) rowView.findViewById(R.id.map);
		if (mapButton != null) {
			Address addressObj = (Address) txInfo.get("nodeAddress");
			if (addressObj == null) {
				addressObj = (Address) txInfo.get("clientAddress");
			}
			if (addressObj != null) {
				mapButton.setImageDrawable(new IconDrawable(context, FontAwesomeIcons.fa_map_marker).sizeDp(30).color(textColor));
				mapButton.setOnClickListener(new MapButtonListener(this.context, addressObj));
			} else {
				mapButton.setVisibility(View.GONE);
			}
		}
		// Posted so it runs after the row is laid out and getWidth returns measured sizes rather
		// than 0.
		rowView.post(new Runnable() {
			@Override
			public void run() {
				int fakeTxStateWidth = fakeTxStateView.getWidth();
				int fakeTxTypeWidth = fakeTxTypeView.getWidth();

				Integer prevWidthState = (Integer) rowView.getTag(R.integer.fake_tx_state_width);
				Integer prevWidthType = (Integer) rowView.getTag(R.integer.fake_tx_type_width);
				// Widths are stored only after a resize below, so a repeat layout pass with
				// unchanged measurements stops here instead of resizing again.
				if (prevWidthState != null && prevWidthState == fakeTxStateWidth
						&& prevWidthType != null && fakeTxTypeWidth == prevWidthType) {
					// tells whether it is layout pass or not
					return;
				}

				View tagRowContainer = rowView.findViewById(R.id.tagRow);
				if (tagRowContainer == null)
					tagRowContainer = rowView;
				int availableWidth = tagRowContainer.getWidth() - 36; // 36 controls width margin on the starting side. That is from the border to the beginning of tag row (margins of description or summary are not counted)

				// The visible tags mirror text and paint flags from the measured copies on every
				// pass that gets this far.
				txStateView.setText(fakeTxStateView.getText());
				txTypeView.setText(fakeTxTypeView.getText());
				txStateView.setPaintFlags(fakeTxStateView.getPaintFlags());
				txTypeView.setPaintFlags(fakeTxTypeView.getPaintFlags());

				// Example with 200 available: state 150 and type 120 both exceed 100, so each gets
				// 97; state 170 and type 60 leave type alone and give state 200-60-6=134; state
				// 150 and type 40 fit, so nothing changes.
				if (fakeTxStateWidth + fakeTxTypeWidth > availableWidth) {
					int newStateWidth = fakeTxStateWidth;
					int newTypeWidth = fakeTxTypeWidth;

					if (fakeTxTypeWidth > availableWidth / 2 && fakeTxStateWidth > availableWidth / 2) {
						newStateWidth = availableWidth / 2 - 3;
						newTypeWidth = availableWidth / 2 - 3;
					} else {
						if (fakeTxStateWidth > fakeTxTypeWidth) {
							newStateWidth = availableWidth - fakeTxTypeWidth - 6;
						} else {
							newTypeWidth = availableWidth - fakeTxStateWidth -6;
						}
					}

					LOG.debug("newTypeWidth = " + newTypeWidth);
					LOG.debug("newStateWidth = " + newStateWidth);

					// Spaces between width
					int margins = Utils.dipToPixels(context, 3f);

					LinearLayout.LayoutParams typeViewLayout =
							new LinearLayout.LayoutParams(newTypeWidth, LinearLayout.LayoutParams.MATCH_PARENT);
					typeViewLayout.setMargins(margins, margins, margins, margins);
					txTypeView.setLayoutParams(typeViewLayout);

					LinearLayout.LayoutParams statusViewLayout =
							new LinearLayout.LayoutParams(newStateWidth, LinearLayout.LayoutParams.MATCH_PARENT);
					statusViewLayout.setMargins(margins, margins, margins, margins);
					txStateView.setLayoutParams(statusViewLayout);

					// Recording the widths lets the early return above skip the next pass with the
					// same sizes.
					rowView.setTag(R.integer.fake_tx_state_width, fakeTxStateView.getWidth());
					rowView.setTag(R.integer.fake_tx_type_width, fakeTxTypeView.getWidth());
				}
			}
		});
		return rowView;
	}

	/**
	 * Legacy row: a round state marker, a task-type icon and unread and helper indicators next to
	 * the same text lines.
	 */
	private View getIconView(int position) {
		LayoutInflater inflater = context.getLayoutInflater();
		final View rowView = inflater.inflate(layout, null, true);
		HashMap txInfo = this.tasks.get(position);
		rowView.setTag(txInfo.get("uid"));

		boolean isProcessEnded = (Integer) txInfo.get("logic_id") > 599 && screenUseStrikeThrough;
		final boolean strikeThrough = isProcessEnded;

		ImageView imgCurrentState = (ImageView) rowView.findViewById(R.id.imgCurrentState);
		int textColor = context.getResources().getColor(R.color.defaultText);
		final String color = (String) txInfo.get("color");
		// Sizes are in dp: a 55 outer ring around a 45 filled disc; nothing is drawn without the
		// image view or a colour.
		if (imgCurrentState != null && !GenericValidator.isBlankOrNull(color)) {
			String color_code = color.startsWith("#") ? color.substring(1) : color;
			int boxSize = Utils.dipToPixels(context, 55);
			Integer backgroundColor = 0;
			String roundBoxColor = "#A2"+color_code;
			try {
				backgroundColor = Color.parseColor(roundBoxColor);
			} catch (IllegalArgumentException e) {}

			// With workflow colours the whole row is tinted and the state marker image is left as
			// the layout set it.
			if (showWorkflowStepColor) {
				textColor = Utils.getReadableColor(context, backgroundColor);
				rowView.setBackgroundColor(backgroundColor);
			} else {

				ShapeDrawable shapeContour = new ShapeDrawable(new OvalShape());
				shapeContour.setIntrinsicHeight(boxSize);
				shapeContour.setIntrinsicWidth(boxSize);
				shapeContour.setBounds(new Rect(0, 0, boxSize, boxSize));
				shapeContour.getPaint().setStyle(Paint.Style.STROKE);
				shapeContour.getPaint().setColor(Color.LTGRAY);

				int boxSizeInner = Utils.dipToPixels(context, 45);
				ShapeDrawable shapeHollow = new ShapeDrawable(new OvalShape());
				shapeHollow.setIntrinsicHeight(boxSizeInner);
				shapeHollow.setIntrinsicWidth(boxSizeInner);
				shapeHollow.setBounds(new Rect(0, 0, boxSizeInner, boxSizeInner));
				shapeHollow.getPaint().setStyle(Paint.Style.FILL);
				shapeHollow.getPaint().setColor(backgroundColor);

				// The fill is layer 0 and the grey stroke layer 1, so the outline is drawn over
				// the disc.
				Drawable[] layers = new Drawable[2];
				layers[0] = shapeHollow;
				layers[1] = shapeContour;
				LayerDrawable layerDrawable = new LayerDrawable(layers);

				imgCurrentState.setImageDrawable(layerDrawable);
			}
		}
		
		// Icon names missing from ICON_TO_DRAWABLE leave the layout's default image.
		if (txInfo.get("task_type_icon") != null) {
			ImageView imgTaskType = (ImageView) rowView.findViewById(R.id.imgTaskType);
			if (imgTaskType != null && ICON_TO_DRAWABLE.containsKey(txInfo.get("task_type_icon"))) {
				Drawable imageResource = context.getResources().getDrawable(ICON_TO_DRAWABLE.get(txInfo.get("task_type_icon")));
				imgTaskType.setImageDrawable(imageResource);
			}
		}

		View imgUnread = rowView.findViewById(R.id.imgUnread);
		if (imgUnread != null) {
			// A null "opened" marks the task as not yet opened.
			imgUnread.setVisibility(txInfo.get("opened") == null ? View.VISIBLE : View.GONE);
		}
		View imgHrRequestedIfExists = rowView.findViewById(R.id.imgHelper);
		if (imgHrRequestedIfExists != null) {
			HumanResource hr = ProgressionDao.getInstance(context).getCurrentHumanResource();
			// Hidden when no current human resource exists or when "hrID" compares == to its id;
			// otherwise the layout's visibility stays.
			if (hr == null || txInfo.get("hrID") == hr.getId()) {
				imgHrRequestedIfExists.setVisibility(View.GONE);
			}
		}

		TextView txtCode = (TextView) rowView.findViewById(R.id.txtCode);
		// For unopened tasks alignWithParent is cleared, so txtCode no longer falls back to the
		// parent edge when its anchor view is gone.
		if (txInfo.get("opened") == null) {
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)txtCode.getLayoutParams();
			rl.alignWithParent = false;
		}
		
		// The icon row uses BOLD_ITALIC for unopened tasks, whereas setBold in the rectangular row
		// uses BOLD.
		if (this.highLightUnopened) {
			txtCode.setTypeface(txtCode.getTypeface(), txInfo.get("opened") == null ? Typeface.BOLD_ITALIC : Typeface.NORMAL);
		}
		
		txtCode.setText(getFormattedText(txInfo, "label1"));
		txtCode.setTextColor(textColor);
		if (strikeThrough) {
			txtCode.setPaintFlags(txtCode.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		TextView txtSummary = (TextView) rowView.findViewById(R.id.txtSummary);
		if (this.highLightUnopened) {
			txtSummary.setTypeface(txtSummary.getTypeface(), txInfo.get("opened") == null ? Typeface.BOLD_ITALIC : Typeface.NORMAL);
		}

		txtSummary.setText(getFormattedText(txInfo, "label2"));
		txtSummary.setTextColor(textColor);
		if (strikeThrough) {
			txtSummary.setPaintFlags(txtSummary.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		TextView txtRv = (TextView) rowView.findViewById(R.id.txtRv);
		if (this.highLightUnopened) {
			txtRv.setTypeface(txtRv.getTypeface(), txInfo.get("opened") == null ? Typeface.BOLD_ITALIC : Typeface.NORMAL);
		}
		txtRv.setText(getFormattedRv(txInfo));
		txtRv.setTextColor(textColor);

		if (strikeThrough) {
			txtRv.setPaintFlags(txtRv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		TextView txtDescription = (TextView) rowView.findViewById(R.id.txtDescription);
		if (this.highLightUnopened) {
			txtDescription.setTypeface(txtDescription.getTypeface(), txInfo.get("opened") == null ? Typeface.BOLD_ITALIC : Typeface.NORMAL);
		}
		final String description = getFormattedText(txInfo, "label3");
		txtDescription.setTextColor(textColor);
		if (!GenericValidator.isBlankOrNull(description) && !"N/A".equals(description)) {
			txtDescription.setText(description);
		}
		// Here strike-through is applied even when the description text was left unset.
		if (strikeThrough) {
			txtDescription.setPaintFlags(txtDescription.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		if (onCheckedChangeListener != null) {
			CheckBox cb = (CheckBox) rowView.findViewById(R.id.check_box);
			
			cb.setTag(txInfo.get("uid"));
			if (this.selectedTasksUID.contains(txInfo.get("uid"))) {
				cb.setChecked(true);
			}
			cb.setOnCheckedChangeListener(onCheckedChangeListener);
		}
		
		ImageView mapButton = (ImageView) rowView.findViewById(R.id.map);
		if (mapButton != null) {
			Address addressObj = (Address) txInfo.get("nodeAddress");
			if (addressObj == null) {
				addressObj = (Address) txInfo.get("clientAddress");
			}
			if (addressObj != null) {
				mapButton.setImageDrawable(new IconDrawable(context, FontAwesomeIcons.fa_map_marker).sizeDp(30).color(textColor));
				mapButton.setOnClickListener(new MapButtonListener(this.context, addressObj));
			} else {
				mapButton.setVisibility(View.GONE);
			}
		}


		return rowView;
	}

	/**
	 * When true, fields of unopened tasks get a heavier typeface in both row styles.
	 */
	private boolean highLightUnopened;
	/**
	 * Same list given to the superclass, so the adapter's count and this lookup by position agree.
	 */
	private ArrayList<HashMap> tasks;

	private boolean showWorkflowStepColor;
	
	/**
	 * Only read here, to pre-check rows whose uid is in it.
	 */
	private List<String> selectedTasksUID;
	private OnCheckedChangeListener onCheckedChangeListener;
	// Used on screen only
	private boolean screenUseStrikeThrough;
	
	/**
	 * Keeps the view's current typeface family and only switches the style between bold and normal
	 * by the "opened" key.
	 */
	private void setBold(TextView txtField, HashMap<String, Serializable> txInfo) {
		if (this.highLightUnopened) {
			txtField.setTypeface(txtField.getTypeface(), txInfo.get("opened") == null ? Typeface.BOLD : Typeface.NORMAL);
		}
	}
	
	/**
	 * Maps "task_type_icon" values to drawables; the 19 entries match the initial capacity, and
	 * keys must match exactly, e.g. "postage-van" with a hyphen.
	 */
	private static final Map<String, Integer> ICON_TO_DRAWABLE = new HashMap<String, Integer>(19);
	static {
		ICON_TO_DRAWABLE.put("dispatch_order", R.drawable.type_dispatch_order_48);
		ICON_TO_DRAWABLE.put("document", R.drawable.type_document_48);
		ICON_TO_DRAWABLE.put("gear", R.drawable.type_gear_48);
		ICON_TO_DRAWABLE.put("location", R.drawable.type_location_48);
		ICON_TO_DRAWABLE.put("machine", R.drawable.type_machine_48);
		ICON_TO_DRAWABLE.put("mail", R.drawable.type_mail_48);
		ICON_TO_DRAWABLE.put("monkey_wrench", R.drawable.type_monkey_wrench_48);
		ICON_TO_DRAWABLE.put("screw_driver", R.drawable.type_screw_driver_48);
		ICON_TO_DRAWABLE.put("send_box", R.drawable.type_send_box_48);
		ICON_TO_DRAWABLE.put("tool", R.drawable.type_tool_48);
		ICON_TO_DRAWABLE.put("wrench", R.drawable.type_wrench_48);
		ICON_TO_DRAWABLE.put("write", R.drawable.type_write_48);
		ICON_TO_DRAWABLE.put("ambulance", R.drawable.type_ambulance_48);
		ICON_TO_DRAWABLE.put("bulldozer", R.drawable.type_bulldozer_48);
		ICON_TO_DRAWABLE.put("fork_lift_truck", R.drawable.type_fork_lift_truck_48);
		ICON_TO_DRAWABLE.put("handicapped", R.drawable.type_handicapped_48);
		ICON_TO_DRAWABLE.put("postage-van", R.drawable.type_postage_van_48);
		ICON_TO_DRAWABLE.put("school_bus", R.drawable.type_school_bus_48);
		ICON_TO_DRAWABLE.put("tow_truck", R.drawable.type_tow_truck_48);
	}
	
	private Map<String, String> mobileConfPropNames;
	
	/**
	 * Returns the raw string under the slot key; if that slot is configured as "duration" (any
	 * case), the string is parsed as a long and formatted with days, so a null or non-numeric
	 * value then throws NumberFormatException.
	 */
	private String getFormattedText(HashMap<String, Serializable> taskMap, String configKey) {
		String value = (String) taskMap.get(configKey);
		// TODO make builder with given checked mobile perso fields
		if ("duration".equalsIgnoreCase(mobileConfPropNames.get(configKey))) {
			value = Utils.formatDurationWithDays(Long.parseLong(value), this.context);
		}
		return value;
	}

	/**
	 * Formats "rv" with CalendarUtils.RV_FORMAT and returns "" when the task has none, so the view
	 * is cleared rather than showing null.
	 */
	protected String getFormattedRv(HashMap<String, Serializable> taskMap) {
		String rv = "";
		if (taskMap.get("rv") != null) {
			rv = CalendarUtils.RV_FORMAT.format(taskMap.get("rv"));
		}
		
		return rv;
	}
}
