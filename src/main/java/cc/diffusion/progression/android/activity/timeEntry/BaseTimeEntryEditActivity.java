/*
 * Screen for creating or editing one time entry and turning the result into a create, update or
 * delete command. onCreate reads the entry and its task from the launching intent, builds a fresh
 * entry when none was passed, and then wires the views. In Standard mode the views are start and
 * end date-time pickers; in NET mode they are a date picker plus a duration picker. Listeners
 * write edits straight into the shared timeEntry and usually mark the screen dirty, and save,
 * delete and the back prompt act on that object, the dirty flag and the update permission.
 * Subclasses supply delete, setTaskRef and sendCommand, and can override hooks for the network
 * check, task identity and local saving.
 */
package cc.diffusion.progression.android.activity.timeEntry;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.component.DateTimePickerDialog;
import cc.diffusion.progression.android.activity.component.DurationPickerDialog;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.DeleteRecordCommand;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TimesheetUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.validator.GenericValidator;

public abstract class BaseTimeEntryEditActivity extends BaseTaskActivity implements DirtyAware, ActionMenuActivity {

	/**
	 * Record being edited; every listener mutates it in place, and doSave sends this same object
	 * in its command.
	 */
	protected TimeEntry timeEntry;

	/**
	 * Used only to format the opposite bound in the start/end validation toasts; the picker
	 * buttons themselves use Utils.DATETIME_FORMAT.
	 */
	private DateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	// Format date only
	private DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Chosen once in onCreate from a mobile setting; Standard shows start/end pickers, NET shows
	 * date plus duration and also lets initStartTime apply the configured start hour.
	 */
	protected TimeEntryEditMode timeEntryEditMode;

	/**
	 * CREATE when the intent carried no entry, otherwise UPDATE; decides between create and update
	 * commands, whether delete is offered and whether the screen can become read-only.
	 */
	protected EditMode mode;

	private boolean dirty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_entry_edit);

		timeEntry = (TimeEntry) getIntent().getSerializableExtra("timeEntry");
		// Must be resolved before the create branch below, because initStartTime reads it.
		timeEntryEditMode = getTimeEntryEditMode();
		// Task lookup order: the "task" extra, then the "taskUid" extra, then the entry's own task
		// ref; task stays null when none of these yields a UID.
		task = (Task) getIntent().getSerializableExtra("task");
		if (task == null) {
			String taskUid = getIntent().getStringExtra("taskUid");
			if (taskUid == null && timeEntry != null && timeEntry.getTaskRef() != null) {
				taskUid = timeEntry.getTaskRef().getUID();
			}
			if (taskUid != null) {
				task = dao.getTaskByUID(taskUid);
			}
		}

		if (timeEntry == null) {
			mode = EditMode.CREATE;
			// A new entry starts dirty so that backing out prompts to save even before any field
			// is touched.
			setDirty();

			timeEntry = new TimeEntry();
			timeEntry.setUID(Utils.createUID());
			timeEntry.setHumanResourceRef(RecordsUtils.createRecordRef(humanResource));

			// A caller may preset the start day through the "calendar" extra; otherwise the
			// current time is used.
			Calendar cal = (Calendar) getIntent().getSerializableExtra("calendar");
			if (cal == null) {
				cal = Calendar.getInstance();
			}

			initStartTime(cal);

			// Start is truncated to a whole minute, as the picker callbacks also do; e.g.
			// 09:15:42.317 becomes 09:15:00.000.
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			timeEntry.setStart(cal.getTime());
			setTaskRef();
			// Creator is null when no profile is stored.
			timeEntry.setCreatorRef(dao.getProfile(false) != null ? dao.getProfile(false).getUserRef() : null);
		} else {
			mode = EditMode.UPDATE;
		}

		showSearchHR();

		// Each label gets a colon appended at runtime, e.g. "Start" becomes "Start:"; every id
		// listed must exist in time_entry_edit or the cast text lookup fails.
		int lblIds[] = {
		R.id.lblHR,
		R.id.lblActivity,
		R.id.lblStart,
		R.id.lblEnd,
		R.id.lblDate,
		R.id.lblDuration,
		R.id.lblDurationPicker,
		R.id.lblComment,
		R.id.lblBilled,
		R.id.lblActivityReadOnly
		};

		for (int lblId : lblIds) {
			TextView lbl = (TextView) findViewById(lblId);
			lbl.setText(lbl.getText() + ":");
		}

		setTitle();

		showAdditionalRow();

		initActivitySpinner();

		initView();

		// Existing entries start clean, so leaving without edits finishes without a prompt.
		if (mode == EditMode.UPDATE) {
			setDirty(false);
		} else {
			// New entries take the spinner's initial selection as their activity, because the
			// first selection callback is swallowed by the skip_listener flag and would not set
			// it.
			Spinner inputActivity = (Spinner) findViewById(R.id.activity);
			timeEntry.setActivityRef(RecordsUtils.createRecordRef((Activity) inputActivity.getSelectedItem()));
		}
	}

	/**
	 * Only in NET mode: the timesheet config's "startTime" property, read as epoch milliseconds,
	 * supplies an hour and minute in the device time zone that replace those of cal while its day
	 * stays put; e.g. cal at 14:05 and a startTime of 08:30 give 08:30 on the same day. A missing
	 * config or a non-numeric value leaves cal unchanged.
	 */
	private void initStartTime(Calendar cal) {
		if (timeEntryEditMode == TimeEntryEditMode.NET) {
			ModuleConfig conf = dao.getModuleConfig("timesheet");
			if (conf != null) {
				String startTime = (String) RecordsUtils.getPropertyValue(conf, "startTime");
				if (GenericValidator.isLong(startTime)) {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(Long.parseLong(startTime));
					cal.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
					cal.set( Calendar.MINUTE, c.get(Calendar.MINUTE));
				}
			}
		}
	}

	/**
	 * HR search is hidden by default; onActivityResult handles the HR_SEARCH result for screens
	 * that show it.
	 */
	protected void showSearchHR() {
		((ImageButton) findViewById(R.id.searchHR)).setVisibility(View.GONE);
	}

	/**
	 * The task code row is hidden by default; overriding this is how an extra row can be shown.
	 */
	protected void showAdditionalRow() {
		findViewById(R.id.rowTaskCode).setVisibility(View.GONE);
	}

	protected void setTitle() {
		setTitle(R.string.timeEntry);
	}

	@Override
	public int getMenuId() {
		return R.menu.time_entry_edit;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picked HR marks dirty only when it replaces a different existing ref; filling an empty
		// ref does not.
		if (requestCode == HR_SEARCH) {
			if (resultCode == RESULT_OK) {
				// process the value entered by the user
				RecordRef hrRef = (RecordRef) data.getSerializableExtra("hrRef");
				if (hrRef != null) {
					if (timeEntry.getHumanResourceRef() != null && !hrRef.equals(timeEntry.getHumanResourceRef())) {
						setDirty();
					}
					timeEntry.setHumanResourceRef(hrRef);
					TextView hrField = (TextView) findViewById(R.id.hr);
					hrField.setText(hrRef.getLabel());
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem deleteItem = menu.findItem(R.id.delete);
		deleteItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_trash).actionBarSize().color(Color.WHITE));
		// Delete is offered only for existing entries and only with delete permission.
		deleteItem.setVisible(mode == EditMode.UPDATE && dao.hasEntityPermission("TimeEntry", CRUDPermission.delete));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete) {

			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button acts; "no" just closes the non-cancelable dialog.
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE :
							// The id is zeroed before the delete ref is built; the local copy is
							// removed by UID and the subclass then dispatches the command.
							timeEntry.setId(0L);
							DeleteRecordCommand deleteCommand = new DeleteRecordCommand(RecordsUtils.createRecordRef(timeEntry));
							dao.removeTimeEntry(timeEntry.getUID());
							delete(deleteCommand);
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(R.string.deleteTimeEntry);
			builder.setPositiveButton(R.string.yes, listener);
			builder.setNegativeButton(R.string.no, listener);
			builder.show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	protected void initView() {
		if (timeEntry.getHumanResourceRef() != null) {
			TextView hrText = (TextView) findViewById(R.id.hr);
			hrText.setText(timeEntry.getHumanResourceRef().getLabel());
		}

		if (timeEntry.getActivityRef() != null) {
			selectActivity(timeEntry.getActivityRef());
		}

		// Standard mode shows a duration text only once an end exists; NET mode replaces these
		// rows entirely.
		if (timeEntryEditMode == TimeEntryEditMode.Standard) {
			initCalendarButtons();

			if (timeEntry.getEnd() != null) {
				TextView durationText = (TextView) findViewById(R.id.duration);
				durationText.setText(Utils.formatDuration(timeEntry.getDuration()));
			}
		} else {
			initTimeEntryEditModeNet();
		}

		showBilled();

		EditText commentEditText = (EditText) findViewById(R.id.comment);

		// The comment is prefilled before the watcher is attached, so the prefill does not mark
		// the screen dirty.
		if (!GenericValidator.isBlankOrNull(timeEntry.getComment())) {
			commentEditText.setText(timeEntry.getComment());
		}
		commentEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String comment = String.valueOf(((EditText) findViewById(R.id.comment)).getText());
				// Dirty only when the text differs from the stored comment; the stored value is
				// replaced on every change, so clearing the field stores "" rather than null.
				if (!comment.equals(timeEntry.getComment())) {
					setDirty();
				}
				timeEntry.setComment(comment);
			}
		});

		// Runs last so that its hiding and disabling wins over the visibility set above.
		setReadOnly();
	}

	/**
	 * Each button keeps its Calendar under the datetime_value tag for the picker dialog; start
	 * defaults to now when the entry has no start, and end's tag stays null until an end exists.
	 */
	private void initCalendarButtons() {
		final Button start = (Button) findViewById(R.id.start);
		final Button end = (Button) findViewById(R.id.end);

		Calendar calStart = Calendar.getInstance();
		if (timeEntry.getStart() != null) {
			calStart.setTime(timeEntry.getStart());
		}

		start.setText(Utils.DATETIME_FORMAT.format(calStart.getTimeInMillis()));
		start.setTag(R.integer.datetime_value, calStart);

		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Accepted picks are truncated to the minute, stored as start, and then the
				// duration is recomputed, which also marks dirty.
				final DateTimePickerDialog dateTimeDialog = new DateTimePickerDialog(BaseTimeEntryEditActivity.this, start, new DateTimePickerDialog.OnDateTimeChangeListener() {
					@Override
					public void onDateTimeChange(DateTimePickerDialog dtDialog, Calendar cal) {
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						timeEntry.setStart(cal.getTime());
						updateDuration();
					}
				}, new DateTimePickerDialog.DateValidator() {
					@Override
					public boolean isValid(Calendar newDateTime) {
						// Any start is accepted while there is no end; otherwise it must be
						// strictly before the end, and a rejection shows the end time in a toast.
						if (timeEntry.getEnd() == null) {
							return true;
						}
						if (newDateTime == null) {
							return true;
						}
						boolean isValid = newDateTime.getTime().before(timeEntry.getEnd());
						if (!isValid) {
							Toast.makeText(BaseTimeEntryEditActivity.this, MessageFormat.format(getString(R.string.startDateInvalid), DATETIME_FORMAT.format(timeEntry.getEnd())), Toast.LENGTH_LONG).show();
						}
						return isValid;
					}
				});

				// The button's picker tag and setPickerButton track this dialog from creation,
				// again on show, until dismissal clears both.
				v.setTag(R.integer.picker, dateTimeDialog);
				setPickerButton((Button) v);

				dateTimeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				    @Override
				    public void onShow(DialogInterface dialog) {
						v.setTag(R.integer.picker, dialog);
						setPickerButton((Button) v);
				    }
				});
				dateTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				    @Override
				    public void onDismiss(DialogInterface dialog) {
						v.setTag(R.integer.picker, null);
						setPickerButton(null);
				    }
				});

				dateTimeDialog.show();
			}
		});

		Calendar calEnd = null;
		if (timeEntry.getEnd() != null) {
			calEnd = Calendar.getInstance();
			calEnd.setTime(timeEntry.getEnd());
			end.setText(Utils.DATETIME_FORMAT.format(calEnd.getTimeInMillis()));
		}
		end.setTag(R.integer.datetime_value, calEnd);

		end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// With no end yet and a start on a day other than today, the end picker is seeded
				// with the start so it opens on the start's day; on the same day the tag stays
				// null.
				if (v.getTag(R.integer.datetime_value) == null) {
					Calendar cal = Calendar.getInstance();
					Calendar startDate = Calendar.getInstance();
					startDate.setTime(timeEntry.getStart());
					if (!CalendarUtils.isSameDay(cal, startDate)) {
						cal.setTime(timeEntry.getStart());
						v.setTag(R.integer.datetime_value, cal);
					}
				}

				final DateTimePickerDialog dateTimeDialog = new DateTimePickerDialog(BaseTimeEntryEditActivity.this, end, new DateTimePickerDialog.OnDateTimeChangeListener() {
					@Override
					public void onDateTimeChange(DateTimePickerDialog dtDialog, Calendar cal) {
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						timeEntry.setEnd(cal.getTime());
						updateDuration();
					}
				}, new DateTimePickerDialog.DateValidator() {
					@Override
					public boolean isValid(Calendar newDateTime) {
						// End must be strictly after start, so equal times fail; e.g. start 09:00
						// rejects 09:00 and accepts 09:01.
						boolean isValid = true;
						if (timeEntry.getStart() != null) {
							isValid = newDateTime.getTime().after(timeEntry.getStart());
						}
						if (!isValid) {
							Toast.makeText(BaseTimeEntryEditActivity.this, MessageFormat.format(getString(R.string.endDateInvalid), DATETIME_FORMAT.format(timeEntry.getStart())), Toast.LENGTH_LONG).show();
						}
						return isValid;
					}
				});

				v.setTag(R.integer.picker, dateTimeDialog);
				setPickerButton((Button) v);

				dateTimeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				    @Override
				    public void onShow(DialogInterface dialog) {
						v.setTag(R.integer.picker, dialog);
						setPickerButton((Button) v);
				    }
				});
				dateTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				    @Override
				    public void onDismiss(DialogInterface dialog) {
						v.setTag(R.integer.picker, null);
						setPickerButton(null);
				    }
				});

				dateTimeDialog.show();
			}
		});
	}

	/**
	 * NET mode hides start, end and duration text, shows date and duration picker, and derives end
	 * from start plus duration.
	 */
	private void initTimeEntryEditModeNet() {
		findViewById(R.id.rowStart).setVisibility(View.GONE);
		findViewById(R.id.rowEnd).setVisibility(View.GONE);
		findViewById(R.id.rowDate).setVisibility(View.VISIBLE);
		findViewById(R.id.rowDuration).setVisibility(View.GONE);
		findViewById(R.id.rowDurationPicker).setVisibility(View.VISIBLE);

		final Button durationPicker = (Button) findViewById(R.id.durationPicker);

		durationPicker.setText(Utils.formatDuration(timeEntry.getDuration()));
		durationPicker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog gets the current duration and the timesheet rounding period; a change
				// stores the duration, marks dirty, refreshes the label and recomputes end.
				DurationPickerDialog dpd = new DurationPickerDialog(BaseTimeEntryEditActivity.this, timeEntry.getDuration(), getRoundPeriod(), new DurationPickerDialog.Callback() {
					@Override
					public void onDurationChanged(long duration) {
						timeEntry.setDuration(duration);
						setDirty();

						Button durationPicker = (Button) findViewById(R.id.durationPicker);
						durationPicker.setText(Utils.formatDuration(timeEntry.getDuration()));
						updateEnd();
					}
				});
				dpd.setCanceledOnTouchOutside(false);
				dpd.show();
			}
		});

		final Button date = (Button) findViewById(R.id.date);
		// Relies on a non-null start; a new entry always has one from onCreate.
		date.setText(DATE_FORMAT.format(timeEntry.getStart()));

		// Shared across clicks and holding the start's time of day, so picking a date changes only
		// year, month and day; e.g. a start at 08:30 keeps 08:30 on the new day.
		final Calendar dateCal = Calendar.getInstance();
		dateCal.setTimeInMillis(timeEntry.getStart().getTime());

		date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				DatePickerDialog datePickerDialog = new DatePickerDialog(
					BaseTimeEntryEditActivity.this,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							setDirty();
							// Picking a date marks dirty, moves the start, and shifts the end by
							// the same amount through updateEnd.
							dateCal.set(year, monthOfYear, dayOfMonth);
							timeEntry.setStart(dateCal.getTime());
							date.setText(DATE_FORMAT.format(timeEntry.getStart()));
							updateEnd();
						}
					},
					dateCal.get(Calendar.YEAR),
					dateCal.get(Calendar.MONTH),
					dateCal.get(Calendar.DATE)
				);

				v.setTag(R.integer.picker, datePickerDialog);
				setPickerButton((Button) v);

				datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				    @Override
				    public void onShow(DialogInterface dialog) {
						v.setTag(R.integer.picker, dialog);
						setPickerButton((Button) v);
				    }
				});
				datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				    @Override
				    public void onDismiss(DialogInterface dialog) {
						v.setTag(R.integer.picker, null);
						setPickerButton(null);
				    }
				});

				datePickerDialog.show();
			}
		});
	}

	/**
	 * End is start plus duration in milliseconds; e.g. start 08:30 with 5,400,000 ms gives 10:00.
	 */
	private void updateEnd() {
		timeEntry.setEnd(new Date(timeEntry.getStart().getTime() + timeEntry.getDuration()));
	}

	/**
	 * Rounding period comes from the timesheet module config through TimesheetUtils.
	 */
	private int getRoundPeriod() {
		ModuleConfig conf = dao.getModuleConfig("timesheet");
		return TimesheetUtils.getInstance().getRoundTime(conf);
	}

	/**
	 * Duration is reset to 0 and then set to end minus start only when both exist; e.g. 09:00 to
	 * 10:15 gives 4,500,000 ms. It always marks dirty, since only picker changes call it.
	 */
	private void updateDuration() {
		timeEntry.setDuration(0L);
		if (timeEntry.getEnd() != null && timeEntry.getStart() != null) {
			timeEntry.setDuration(timeEntry.getEnd().getTime() - timeEntry.getStart().getTime());
		}
		TextView durationText = (TextView) findViewById(R.id.duration);
		durationText.setText(Utils.formatDuration(timeEntry.getDuration()));
		setDirty();
	}

	/**
	 * "X" when the entry is linked to an item, "N/A" when its activity loads and has no product
	 * ref, otherwise blank.
	 */
	protected void showBilled() {
		TextView billed = (TextView) findViewById(R.id.billed);
		if (timeEntry.getItemRef() != null) {
			billed.setText("X");
		} else {
			billed.setText("");

			Activity activity = null;
			if (timeEntry.getActivityRef() != null) {
				activity = (Activity) dao.get(timeEntry.getActivityRef());
			}

			if (activity != null && activity.getProductRef() == null) {
				billed.setText("N/A");
			}
		}
	}

	protected void initActivitySpinner() {
		List<Activity> activities = dao.getActivities(true);

		// If the entry's activity is not in the fetched list (checked with an Activity built from
		// the ref's id), it is loaded and put first so it can still be shown and selected.
		if (timeEntry.getActivityRef() != null) {
			if (activities == null) {
				activities = new ArrayList<>();
			}
			boolean isContainer = activities.contains(new Activity(timeEntry.getActivityRef().getId()));
			if (!isContainer) {
				activities.add(0, (Activity) dao.get(timeEntry.getActivityRef()));
			}

		}

		final Spinner spinner = (Spinner) findViewById(R.id.activity);

		spinner.setAdapter(new ArrayAdapter<Activity>(this, android.R.layout.simple_spinner_item, activities));
		// The flag makes the first onItemSelected call a no-op and then clears itself; later calls
		// set the activity, mark dirty and refresh billed.
		spinner.setTag(R.integer.skip_listener, true);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (spinner.getTag(R.integer.skip_listener) != null && (Boolean) spinner.getTag(R.integer.skip_listener)) {
					spinner.setTag(R.integer.skip_listener, false);
					return;
				}

				timeEntry.setActivityRef(RecordsUtils.createRecordRef((Activity) spinner.getSelectedItem()));
				setDirty();
				showBilled();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Matches by id; a null ref selects the first item, and no match leaves the selection
	 * unchanged.
	 */
	private void selectActivity(RecordRef ref) {
		final Spinner spinner = (Spinner) findViewById(R.id.activity);
		if (ref == null) {
			spinner.setSelection(0);
		} else {
			ArrayAdapter<Activity> adapter = (ArrayAdapter<Activity>) spinner.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				Activity activity = adapter.getItem(i);
				if (activity != null && ref.getId() == activity.getId().longValue()) {
					spinner.setSelection(i);
					break;
				}
			}
		}
	}

	@Override
	protected void setupActionButton() {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		ColorStateList backgroundTintList = new ColorStateList(new int[][] { new int[] { 0 }}, new int[] { getResources().getColor(R.color.plive) });
		fab.setBackgroundTintList(backgroundTintList);
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
		if (isReadOnly()) {
			fab.hide();
		} else {
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					save();
				}
			});
		}
	}

	/**
	 * The checkNetwork hook can abort; an entry already linked to an item needs confirmation, and
	 * cancel leaves everything unsaved.
	 */
	protected void save() {
		if (!checkNetwork()) {
			return;
		}
		if (timeEntry.getItemRef() != null) {
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					doSave();
				}
			};
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setMessage(R.string.confirmChangeTimeEntryBilled);
			builder.setPositiveButton(android.R.string.ok, listener);
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
		} else {
			doSave();
		}
	}

	/**
	 * A create or update command is chosen by mode and tagged with the hook's task UID; the local
	 * copy is saved first when the hook requires it.
	 */
	protected void doSave() {
		List<CommandEntry> commands = new ArrayList<>();
		String taskUID = getTaskUID();
		RecordRef taskRef = getTaskRef();
		if (mode == EditMode.CREATE) {
			commands.add(new CommandEntry(new CreateRecordCommand(timeEntry, taskRef), taskUID));
		} else {
			commands.add(new CommandEntry(new UpdateRecordCommand(timeEntry), taskUID));
		}
		if (isLocalSaveRequired()) {
			dao.saveRecord(timeEntry);
		}
		updateHelper(commands);
	}

	protected void updateHelper(List<CommandEntry> commands) {
		// The option flag is always false from this path.
		sendCommand(commands, false);
	}

	/**
	 * New entries are always editable; existing ones need the update permission.
	 */
	private boolean isReadOnly() {
		if (mode == EditMode.CREATE) {
			return false;
		}
		return !dao.hasEntityPermission("TimeEntry", CRUDPermission.update);
	}

	/**
	 * Swaps the activity spinner for a label and disables start, end and comment with the default
	 * text color; an existing entry must have an activity ref here.
	 */
	private void setReadOnly() {
		if (!isReadOnly()) return;

		findViewById(R.id.searchHR).setVisibility(View.GONE);
		findViewById(R.id.activityRow).setVisibility(View.GONE);
		findViewById(R.id.activityReadOnlyRow).setVisibility(View.VISIBLE);
		TextView activity = (TextView) findViewById(R.id.activityReadOnly);
		activity.setText(timeEntry.getActivityRef().getLabel());
		findViewById(R.id.start).setEnabled(false);
		((Button) findViewById(R.id.start)).setTextColor(getResources().getColor(R.color.defaultText));
		findViewById(R.id.end).setEnabled(false);
		((Button) findViewById(R.id.end)).setTextColor(getResources().getColor(R.color.defaultText));
		findViewById(R.id.comment).setEnabled(false);
		((EditText) findViewById(R.id.comment)).setTextColor(getResources().getColor(R.color.defaultText));
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void setDirty() {
		setDirty(true);
	}

	@Override
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	public void onBackPressed() {
		// Prompts only when editable and dirty: yes calls save, no finishes with RESULT_CANCELED,
		// and cancel keeps the screen open.
		if (!isReadOnly() && isDirty()) {
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE :
							save();
							break;
						case DialogInterface.BUTTON_NEUTRAL :
							setResult(RESULT_CANCELED);
							finish();
							break;
						case DialogInterface.BUTTON_NEGATIVE :
							// Handled by default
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
		} else {
			setResult(RESULT_CANCELED);
	    	finish();
		}
	}

	protected TimeEntryEditMode getTimeEntryEditMode() {
		// The setting must match a constant name exactly; Enum.valueOf throws for any other value.
		return TimeEntryEditMode.valueOf(RecordsUtils.getMobileSettingValue(this, MobileSetting.TIME_ENTRY_MODE));
	}

	/**
	 * Default lets save proceed; overriders return false to stop it.
	 */
	protected boolean checkNetwork() {
		return true;
	}

	/**
	 * Default null task UID and task ref are passed unchanged into the commands.
	 */
	protected String getTaskUID() {
		return null;
	}

	protected RecordRef getTaskRef() {
		return null;
	}

	/**
	 * Default keeps a local copy of every saved entry.
	 */
	protected boolean isLocalSaveRequired() {
		return true;
	}

	protected abstract void delete(final ICommand deleteCommand);

	protected abstract void setTaskRef();

	protected abstract void sendCommand(final List<CommandEntry> commands, final boolean option);
}
