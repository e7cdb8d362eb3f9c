/*
 * Shows the current human resource's time entries one week at a time and lets the user open, add
 * and edit them. A three-page ViewPager holds the previous, current and next week, and is put back
 * on the middle page after every swipe, moving the shared period by the swiped offset. Entries are
 * searched on the server from a background runnable, and tasks missing from the local store are
 * fetched in one batch and kept on the period. The three week fragments are then refreshed on the
 * UI thread. When the service binds with queued command entries, a sync runs first, and a
 * broadcast receiver or a 60-second timer ends it.
 */
package cc.diffusion.progression.android.activity.timeSheet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.timeEntry.SheetTimeEntryEditActivity;
import cc.diffusion.progression.android.activity.timeEntry.TimeEntryEditMode;
import cc.diffusion.progression.android.command.mobile.SearchRecordsCommand;
import cc.diffusion.progression.android.fragment.CalendarFragmentManager;
import cc.diffusion.progression.android.fragment.WeekPagerAdapter;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.android.utils.progressionCalendar.TimeSheetPeriod;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class TimeSheetActivity extends ProgressionActivity implements ActionMenuActivity, CalendarFragmentManager
{
	private static final Logger LOG = Logger.getLogger(TimeSheetActivity.class);
	private HumanResource humanResource;

	private ViewPager weekPager;
	private TimeSheetWeekFragment[] fragments;
	/**
	 * Index of the selected pager page. Page 1 is the current week, so weekPosition - 1 is the
	 * week offset applied when scrolling stops.
	 */
	private int weekPosition = 1;

	/**
	 * Week shown on the middle page. Fetches, neighbour clones and edit results all read or
	 * replace this object.
	 */
	private TimeSheetPeriod period;
	/**
	 * True only between startSyncThread and the first of the sync broadcast or the timeout.
	 * Whichever comes first clears it, so the other does nothing.
	 */
	private boolean isSyncing;
	/**
	 * Holds the pending sync-timeout task so it can be cancelled on a new sync or on destroy.
	 */
	private Timer syncTimer;

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		this.isSyncing = false;

		this.setContentView(R.layout.time_sheet);
		this.setTitle(R.string.timesheet);

		this.humanResource = this.dao.getCurrentHumanResource();
		this.period = new TimeSheetPeriod(this.dao.getModuleConfig("timesheet"));
		// Dismissed later by fetchTimeEntryList, or by the sync failure paths once the service is
		// bound.
		this.progressDialog = ProgressDialog.show(this, "", this.getString(R.string.pleaseWait), true);

		this.weekPager = (ViewPager) this.findViewById(R.id.pager);

		// week pager
		TimeSheetPeriod previousWeekPeriod = this.cloneCurrentPeriodWithWeekOffset(-1);
		TimeSheetPeriod nextWeekPeriod = this.cloneCurrentPeriodWithWeekOffset(1);

		// Array order must match pager positions: 0 is the previous week, 1 is the current week
		// (the only one created with true), 2 is the next week.
		this.fragments = new TimeSheetWeekFragment[] { TimeSheetWeekFragment.create(previousWeekPeriod, false), TimeSheetWeekFragment.create(this.period, true),
				TimeSheetWeekFragment.create(nextWeekPeriod, false) };
		WeekPagerAdapter pagerAdapter = new WeekPagerAdapter(this.getSupportFragmentManager(), this.fragments);
		this.weekPager.setAdapter(pagerAdapter);
		// Starts on the middle page without animation, so the user sees the current week with
		// neighbours on both sides.
		this.weekPager.setCurrentItem(1, false);

		this.weekPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				TimeSheetActivity.this.weekPosition = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
				if (state == ViewPager.SCROLL_STATE_IDLE) // End of scroll
				{
					// Example: a swipe to page 2 gives offset 1 and moves the period one week
					// forward. Page 0 gives -1.
					final int offset = TimeSheetActivity.this.weekPosition - 1;
					if (offset != 0)
					{
						// Without network the pager snaps back to the middle and the period stays
						// unchanged.
						if (!isNetworkAvailable(TimeSheetActivity.this, true, R.string.noNetwork, null))
						{
							TimeSheetActivity.this.weekPager.setCurrentItem(1, true);
						}
						else
						{
							// Move current period by the scrolled offset
							TimeSheetActivity.this.period = TimeSheetActivity.this.cloneCurrentPeriodWithWeekOffset(offset);

							// The middle page is reused for the new week, and the side pages are
							// rebuilt by the fetch. Jumping back without animation hides the
							// switch.
							TimeSheetActivity.this.weekPager.setCurrentItem(1, false);

							// Update period
							TimeSheetActivity.this.fetchTimeEntryList(TimeSheetActivity.this.period);

							// Clean current week fragment
							TimeSheetActivity.this.fragments[1].update(TimeSheetActivity.this.period, true);

							// Reset so the next idle scroll state computes offset 0 unless the
							// user swipes again.
							TimeSheetActivity.this.weekPosition = 1;
						}
					}
				}
			}
		});

		IntentFilter intentFilter = new IntentFilter("android.intent.action.SYNC");
		intentFilter.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
		BroadcastReceiver syncReceiver = new BroadcastReceiver()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(Context context, Intent intent)
			{
				ArrayList<String> errorsUid = (ArrayList<String>) intent.getSerializableExtra("errorsUid");
				// Broadcasts that arrive when this activity did not start a sync are ignored.
				if (TimeSheetActivity.this.isSyncing)
				{
					// Any error UID counts as a failed sync, and no fetch is made.
					if (errorsUid != null && !errorsUid.isEmpty())
					{
						// error while syncing
						Toast.makeText(TimeSheetActivity.this, R.string.serverSideProblem, Toast.LENGTH_LONG).show();
						LOG.error("TimeSheet sync fail");
						TimeSheetActivity.this.dismissProgressDialog();
						TimeSheetActivity.this.showMsgDialog(R.string.unableToSync);

					}
					else
					{
						// On success the fetch refreshes the pages and dismisses the progress
						// dialog.
						TimeSheetActivity.this.fetchTimeEntryList(TimeSheetActivity.this.period);
					}
					TimeSheetActivity.this.isSyncing = false;
				}
			}
		};
		this.registerManagedReceiver(syncReceiver, intentFilter);
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling stops the timeout task from touching dialogs after the activity is gone.
		if (this.syncTimer != null)
		{
			this.syncTimer.cancel();
			this.syncTimer = null;
		}
		super.onDestroy();
	}

	@Override
	public void changeWeek(int newWeek, int defaultPosition)
	{
		this.showProgressDialog();
		// newWeek is relative to the middle page. For example, 1 selects page 2, and the
		// idle-scroll handler then moves the period forward one week.
		this.weekPosition = newWeek + 1;
		// Stored on the period because cloneCurrentPeriodWithWeekOffset carries defaultPosition
		// into the new week.
		this.period.defaultPosition = defaultPosition;

		// Change page from a posted runnable rather than directly
		this.weekPager.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Reads weekPosition when the runnable runs, not when it was posted.
				TimeSheetActivity.this.weekPager.setCurrentItem(TimeSheetActivity.this.weekPosition, true);
			}
		}, 1);
	}

	@Override
	protected void setupActionButton()
	{
		FloatingActionButton addButton = (FloatingActionButton) this.findViewById(R.id.fab);
		// A single-entry ColorStateList tints the button with the plive colour.
		addButton.setBackgroundTintList(new ColorStateList(new int[][] { new int[] { 0 } }, new int[] { this.getResources().getColor(R.color.plive) }));
		addButton.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus).color(Color.WHITE));

		// Only users with create permission on time entries get a working button. For everyone
		// else it is hidden.
		if (this.dao.hasEntityPermission("timeEntry", CRUDPermission.create))
		{
			addButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (isNetworkAvailable(TimeSheetActivity.this, true, R.string.noNetwork, null))
					{
						// A null entry makes the editor create a new one.
						TimeSheetActivity.this.showTimeEntryEditActivity(null);
					}
				}
			});
		}
		else
		{
			addButton.hide();
		}
	}

	@Override
	public int getMenuId()
	{
		return R.menu.time_sheet;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.sync);
		// Assumes the inflated menu (getMenuId) contains the sync item; findItem would otherwise
		// return null.
		item.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_refresh).actionBarSize().color(Color.WHITE));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.sync)
		{
			// A manual refresh refetches the week from the server and does not run a command sync.
			this.fetchTimeEntryList(this.period);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onServiceBound()
	{
		super.onServiceBound();
		// Queued command entries are synced first, and the fetch then happens in the broadcast
		// receiver. With none, the week is fetched at once.
		if (this.dao.hasCommandEntry(null))
		{
			this.startSyncThread();
		}
		else
		{
			this.fetchTimeEntryList(this.period);
		}
	}

	private void startSyncThread()
	{
		LOG.info("Trigger sync");
		// Set before firing the sync so that a quick broadcast is still handled.
		this.isSyncing = true;
		this.progressionServiceConnection.getProgressionService().fireSyncTasks(false);
		// The dialog and timer are set up on the UI thread, so the dialog can be shown from any
		// caller thread.
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				TimeSheetActivity.this.showProgressDialog();
				// The task runs on the Timer's own thread, so it posts its dialog work back to the
				// UI thread.
				TimerTask task = new TimerTask()
				{
					@Override
					public void run()
					{
						TimeSheetActivity.this.runOnUiThread(new Runnable()
						{
							public void run()
							{
								if (TimeSheetActivity.this.isSyncing)
								{
									TimeSheetActivity.this.dismissProgressDialog();
									TimeSheetActivity.this.showMsgDialog(R.string.unableToSync);
								}
								TimeSheetActivity.this.isSyncing = false;
							}
						});
					}
				};
				// Only one timeout stays pending. A second sync replaces the earlier timer.
				if (TimeSheetActivity.this.syncTimer != null)
				{
					TimeSheetActivity.this.syncTimer.cancel();
				}
				TimeSheetActivity.this.syncTimer = new Timer();
				// 60000 ms gives 60 seconds before the sync is reported as failed if no broadcast
				// cleared isSyncing.
				TimeSheetActivity.this.syncTimer.schedule(task, 60000);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The result is ignored. The call only shows the no-network message when offline.
		isNetworkAvailable(this, true, R.string.noNetwork, null);
		if (data != null)
		{
			TimeEntry timeEntry = (TimeEntry) data.getSerializableExtra("timeEntry");
			// Remove-then-add replaces the old copy of an edited entry. A deleted entry is only
			// removed.
			this.period.remove(timeEntry);
			// Result code 4 means the entry was deleted
			if (resultCode != DELETE)
			{
				this.period.add(timeEntry);
			}
			// Reload list for current date
			this.fragments[1].update(this.period, true);
		}
	}

	private void showTimeEntryEditActivity(TimeEntry timeEntry)
	{

		// A new entry (null) needs a non-null activity list; an empty list still passes. An
		// existing entry opens regardless.
		List<Activity> activityList = this.dao.getActivities(true);
		if (activityList != null || timeEntry != null)
		{
			Calendar currentLocalDate = Calendar.getInstance();

			// Start from now when viewing today, otherwise from the current day's last time entry
			Calendar startDate;
			if (CalendarUtils.isSameDay(currentLocalDate, this.period.getCurrentDate()))
			{
				startDate = currentLocalDate;
			}
			else
			{
				// When the selected day is not today, the new entry starts from the period's last
				// entry on that day.
				startDate = this.period.getCurrentDayLastTimeEntry();
			}
			Intent intent = new Intent(TimeSheetActivity.this, SheetTimeEntryEditActivity.class);
			intent.putExtra("timeEntry", timeEntry);
			intent.putExtra("fromTask", false);
			intent.putExtra("calendar", startDate);
			// The editor's result comes back through onActivityResult, which patches the period
			// without a refetch.
			this.startActivityForResult(intent, TIME_ENTRY);

		}
		else
		{
			Toast.makeText(this, R.string.noActivity, Toast.LENGTH_LONG).show();
		}
	}

	protected void fetchTimeEntryList(final TimeSheetPeriod period)
	{
		// The dialog is shown before the network check, so the offline branch below must dismiss
		// it.
		this.showProgressDialog();
		if (isNetworkAvailable(this, true, R.string.noNetwork, null))
		{
			Utils.run(new Runnable()
			{
				@Override
				public void run()
				{
					// Fetch time entry
					final ArrayOfProperty txProp = new ArrayOfProperty();
					// The search window runs from the period's first date to its last date, in
					// epoch milliseconds, for this human resource only.
					txProp.getProperty().add(new Property("start", period.getFirstDate().getTime()));
					txProp.getProperty().add(new Property("end", period.getLastDate().getTime()));
					txProp.getProperty().add(new Property("hrId", TimeSheetActivity.this.humanResource.getId()));

					SearchLimit searchLimit = new SearchLimit();
					// The search asks for at most 100 time entries.
					searchLimit.setCount(100);

					try
					{
						// processResponse runs with the search results. Its UI work is posted back
						// with runOnUiThread.
						TimeSheetActivity.this.progressionServiceConnection.getProgressionService().runCommand(
								new SearchRecordsCommand(RecordType.TIME_ENTRY, "humanResource.id = :hrId AND start BETWEEN :start AND :end", searchLimit, null, txProp)
								{
									@Override
									public void processResponse(List<Record> records)
									{
										List<TimeEntry> timeEntryList = new ArrayList<>();
										List<RecordRef> missingTaskRef = new ArrayList<>();
										for (Record timeEntryRecord : records)
										{
											TimeEntry timeEntry = (TimeEntry) timeEntryRecord;
											timeEntryList.add(timeEntry);
											// Each fetched entry is also written to the local
											// store through the dao.
											TimeSheetActivity.this.dao.updateExistingTimeEntry(timeEntryRecord);

											// check if tasks exists
											RecordRef taskRef = timeEntry.getTaskRef();
											if (taskRef != null)
											{
												// Only tasks absent from the local store are
												// collected, each ref once, so the batch fetch holds
												// no duplicates.
												if (TimeSheetActivity.this.dao.get(taskRef) == null && !missingTaskRef.contains(taskRef))
												{
													missingTaskRef.add(taskRef);
												}
											}
										}
										if (missingTaskRef.size() > 0)
										{
											// We need to fetch tasks from service
											try
											{
												ArrayOfRecordRef arrayOfRecordRef = new ArrayOfRecordRef(missingTaskRef);
												// All missing tasks are fetched in one call and kept
												// on the period, where displayList passes them on
												// for row rendering.
												ArrayOfRecord arrayOfRecord = TimeSheetActivity.this.progressionServiceConnection.getProgressionService().getRecords(arrayOfRecordRef, false);
												period.setMissingTask(arrayOfRecord);
											}
											catch (Exception exception)
											{
												// After this failure the code still sets the entries
												// and refreshes the pages; the rows just lack the
												// fetched tasks.
												TimeSheetActivity.this.showMsgDialog(R.string.problemGeneric);
												TimeSheetActivity.this.dismissProgressDialog();
												LOG.error("Exception while fetching timeEntry", exception);
											}
										}
										period.setTimeEntries(timeEntryList);
										// The fetched period becomes the activity's current period
										// before the neighbour clones are made from it.
										TimeSheetActivity.this.period = period;
										TimeSheetActivity.this.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												// Side pages get new periods one week either side.
												// Only the middle page gets the fetched period and
												// the true flag.
												TimeSheetPeriod previousPeriod = TimeSheetActivity.this.cloneCurrentPeriodWithWeekOffset(-1);
												TimeSheetPeriod nextPeriod = TimeSheetActivity.this.cloneCurrentPeriodWithWeekOffset(1);
												TimeSheetActivity.this.fragments[0].update(previousPeriod, false);
												TimeSheetActivity.this.fragments[1].update(period, true);
												TimeSheetActivity.this.fragments[2].update(nextPeriod, false);
												TimeSheetActivity.this.dismissProgressDialog();
											}
										});
									}
								});
					}
					catch (Exception exception)
					{
						TimeSheetActivity.this.showMsgDialog(R.string.problemGeneric);
						TimeSheetActivity.this.dismissProgressDialog();
						LOG.error("Exception while fetching timeEntry", exception);
					}
				}
			});
		}
		else
		{
			this.dismissProgressDialog();
		}
	}

	private void showProgressDialog()
	{
		// Avoids stacking a second dialog. The new one is indeterminate and cannot be cancelled by
		// the user.
		if (this.progressDialog == null || !this.progressDialog.isShowing())
		{
			this.progressDialog = ProgressDialog.show(this, "", this.getString(R.string.pleaseWait), true, false);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void displayList(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		// The week fragment supplies the day under currentDate and that day's entries under
		// arrayOfRecord. Without entries, an empty list is shown.
		Calendar weekDay = (Calendar) bundle.getSerializable("currentDate");
		List<TimeEntry> timeEntryList = new ArrayList<>();

		ArrayOfRecord arrayOfRecord = (ArrayOfRecord) bundle.getSerializable("arrayOfRecord");
		if (arrayOfRecord != null)
		{
			// The record list is treated as time entries through a raw cast, and is then sorted in
			// place.
			timeEntryList = (List) arrayOfRecord.getRecord();
			Collections.sort(timeEntryList, new Comparator<TimeEntry>()
			{
				@Override
				public int compare(TimeEntry te0, TimeEntry te1)
				{
					// Entries sort by ascending start time. Two entries starting at the same
					// millisecond fall back to a case-insensitive UID comparison.
					int compareResult = (int) (te0.getStart().getTime() - te1.getStart().getTime());
					if (compareResult == 0)
					{
						return te0.getUID().compareToIgnoreCase(te1.getUID());
					}
					return compareResult;
				}
			});
		}

		this.displayTimeEntries(container, inflater, weekDay, timeEntryList, this.period.getMissingTask());
	}

	private void displayTimeEntries(ViewGroup layout, LayoutInflater inflater, Calendar currentDate, List<TimeEntry> timeEntryList, ArrayOfRecord missingTaskList)
	{
		TableLayout tl = (TableLayout) layout.findViewById(R.id.list);
		// Rows are rebuilt from scratch each time, so no earlier rows stay behind.
		tl.removeAllViews();
		for (TimeEntry timeEntry : timeEntryList)
		{
			tl.addView(this.getTimeEntryLine(inflater, currentDate, missingTaskList, timeEntry));
		}
		addWhiteSpace(tl);
	}

	private LinearLayout getTimeEntryLine(LayoutInflater inflater, Calendar currentDate, ArrayOfRecord missingTaskList, final TimeEntry timeEntry)
	{
		Task task = null;
		LinearLayout rowLine = (LinearLayout) inflater.inflate(R.layout.time_sheet_line, null);
		// The mode decides which text line shows the activity and whether start and end times are
		// shown.
		TimeEntryEditMode timeEntryEditMode = this.getTimeEntryEditMode(timeEntry);

		// Duration
		if (timeEntry.getEnd() != null)
		{
			((TextView) rowLine.findViewById(R.id.duration)).setText(Utils.formatDuration(timeEntry.getDuration()));
		}

		// Activity
		if (timeEntry.getActivityRef() != null)
		{
			Activity activity = (Activity) this.dao.get(timeEntry.getActivityRef());
			if (activity != null)
			{
				ImageView imageView = (ImageView) rowLine.findViewById(R.id.imgActivity);
				generateActivityIcon(imageView, activity);
				// In NET mode the activity takes line1 and line2 is hidden. Otherwise the activity
				// goes on line2 and line1 is left for the hours.
				TextView activityView = TimeEntryEditMode.NET.equals(timeEntryEditMode) ? (TextView) rowLine.findViewById(R.id.line1) : (TextView) rowLine.findViewById(R.id.line2);
				if (TimeEntryEditMode.NET.equals(timeEntryEditMode))
				{
					rowLine.findViewById(R.id.line2).setVisibility(View.INVISIBLE);
				}
				activityView.setText(activity.getLabel());
			}
		}

		// Task code
		if (timeEntry.getTaskRef() != null)
		{
			// Starts from the label on the reference. The client name may be appended below.
			String taskLabel = timeEntry.getTaskRef().getLabel();
			rowLine.findViewById(R.id.code).setVisibility(View.VISIBLE);
			task = (Task) this.dao.get(timeEntry.getTaskRef());
			if (task == null && missingTaskList != null) // Load from fetched tasks if not found in local DB
			{
				for (Record recordIter : missingTaskList.getRecord())
				{
					// A fetched task matches by numeric id or by UID, and the first match wins.
					if (recordIter.getId() == timeEntry.getTaskRef().getId() || (recordIter.getUID().equals(timeEntry.getTaskRef().getUID())))
					{
						task = (Task) recordIter;
						break;
					}
				}
			}
			if (task != null && task.getClientRef() != null)
			{
				// Large layouts put the client inline as "code - client". Small layouts show it in
				// its own view.
				if (this.isLargeLayout())
				{
					taskLabel += " - " + task.getClientRef().getLabel();
					rowLine.findViewById(R.id.clientName).setVisibility(View.GONE);
				}
				else
				{
					rowLine.findViewById(R.id.clientName).setVisibility(View.VISIBLE);
					((TextView) rowLine.findViewById(R.id.clientName)).setText(task.getClientRef().getLabel());
				}
			}
			else
			{
				rowLine.findViewById(R.id.clientName).setVisibility(View.GONE);
			}
			((TextView) rowLine.findViewById(R.id.code)).setText(taskLabel);
		}
		else
		{
			rowLine.findViewById(R.id.code).setVisibility(View.GONE);
		}

		// task may be null when neither the local store nor the fetched list has it; the editor
		// then gets no task.
		rowLine.setOnClickListener(new TimeEntryClickListener(timeEntry, task));

		// Start / end time
		if (TimeEntryEditMode.Standard.equals(timeEntryEditMode))
		{
			// Only Standard mode shows times, for example "08:30 - 17:15". A running entry with no
			// end shows only its start.
			StringBuilder hours = new StringBuilder(this.formatDate(timeEntry.getStart(), currentDate));
			if (timeEntry.getEnd() != null)
			{

				hours.append(" - ");
				hours.append(this.formatDate(timeEntry.getEnd(), currentDate));
			}
			((TextView) rowLine.findViewById(R.id.line1)).setText(hours.toString());
		}

		// Comment
		TextView commentTextView = (TextView) rowLine.findViewById(R.id.comment);
		// Only a null comment hides the view. An empty string keeps it visible with no text.
		if (timeEntry.getComment() == null)
		{
			commentTextView.setVisibility(View.GONE);

		}
		else
		{
			commentTextView.setText(timeEntry.getComment());
			commentTextView.setVisibility(View.VISIBLE);
		}

		return rowLine;
	}

	/**
	 * Times on the displayed day print as HH:mm. Times on another day, such as an end past
	 * midnight, also get day and short month in the default locale.
	 */
	private String formatDate(Date date, Calendar currentDate)
	{

		Calendar teCal = Calendar.getInstance();
		teCal.setTime(date);
		SimpleDateFormat sdf;
		if (!CalendarUtils.isSameDay(teCal, currentDate))
		{
			sdf = new SimpleDateFormat("d MMM HH:mm", Locale.getDefault());
		}
		else
		{
			sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		}
		return sdf.format(date);
	}

	private void generateActivityIcon(ImageView imageView, Activity activity)
	{

		String hexColor = activity.getColor();
		// Icons are drawn only for an activity colour that is present and not blank. Otherwise the
		// image view is left unchanged.
		if (imageView != null && !GenericValidator.isBlankOrNull(hexColor))
		{
			if (hexColor.startsWith("#"))
			{
				// The colour may be stored with or without a leading '#'.
				hexColor = hexColor.substring(1);
			}
			// The outer ring is 55 dp and the inner filled disc 45 dp, converted to pixels for
			// this device.
			int height = Utils.dipToPixels(this.getApplicationContext(), 55);
			// Prepending A2 gives the #AARRGGBB form that Color.parseColor accepts, so the colour
			// is translucent. It assumes six hex digits remain.
			String translucentHexColor = "#A2" + hexColor;

			ShapeDrawable circle = new ShapeDrawable(new OvalShape());
			circle.setIntrinsicHeight(height);
			circle.setIntrinsicWidth(height);
			circle.setBounds(new Rect(0, 0, height, height));
			circle.getPaint().setStyle(Paint.Style.STROKE);
			circle.getPaint().setColor(Color.LTGRAY);

			height = Utils.dipToPixels(this.getApplicationContext(), 45);
			ShapeDrawable circle2 = new ShapeDrawable(new OvalShape());
			circle2.setIntrinsicHeight(height);
			circle2.setIntrinsicWidth(height);
			circle2.setBounds(new Rect(0, 0, height, height));
			circle2.getPaint().setStyle(Paint.Style.FILL);
			circle2.getPaint().setColor(Color.parseColor(translucentHexColor));

			// LayerDrawable draws index 0 first, so the filled disc sits under the grey outline
			// ring.
			Drawable[] drawable =
			{ circle2, circle };
			imageView.setImageDrawable(new LayerDrawable(drawable));
		}
	}

	/**
	 * Used for existing rows. It passes the resolved task and no start calendar, unlike the
	 * add-button overload.
	 */
	private void showTimeEntryEditActivity(TimeEntry timeEntry, Task task)
	{
		List<Activity> activityList = this.dao.getActivities(true);
		if (activityList != null || timeEntry != null)
		{
			Intent intent = new Intent(TimeSheetActivity.this, SheetTimeEntryEditActivity.class);
			intent.putExtra("timeEntry", timeEntry);
			intent.putExtra("task", task);
			this.startActivityForResult(intent, TIME_ENTRY);
		}
		else
		{
			Toast.makeText(this, R.string.noActivity, Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public int getDayLayoutNumber()
	{
		return R.layout.fragment_time_sheet_day;
	}

	@Override
	public int getWeekLayoutNumber()
	{
		return R.layout.fragment_time_sheet_week;
	}

	@Override
	public boolean isChangeDayAllowed()
	{
		return true;
	}

	@Override
	public boolean isChangeWeekAllowed()
	{
		// Changing week needs the server, so it is refused offline, and the check shows the
		// no-network message.
		return ProgressionActivity.isNetworkAvailable(this, true, R.string.noNetwork, null);
	}

	protected TimeSheetPeriod cloneCurrentPeriodWithWeekOffset(int offset)
	{
		// Builds a new period whose first date is offset weeks from the current one, keeping its
		// first weekday and defaultPosition.
		return new TimeSheetPeriod(this.period.getFirstDate(offset), this.period.getFirstDayOfWeek(), this.period.defaultPosition);
	}


	protected TimeEntryEditMode getTimeEntryEditMode(TimeEntry timeEntry)
	{
		TimeEntryEditMode timeEntryEditMode = null;

		// Entries linked to a task state always use the standard mode
		if (timeEntry != null && timeEntry.getTaskStateRef() != null)
		{
			// Entries tied to a task state skip the mobile setting.
			timeEntryEditMode = TimeEntryEditMode.Standard;
		}
		else
		{
			// valueOf needs the setting string to match an enum constant name exactly.
			timeEntryEditMode = TimeEntryEditMode.valueOf(RecordsUtils.getMobileSettingValue(this, MobileSetting.TIME_ENTRY_MODE));
		}

		return timeEntryEditMode;
	}

	/**
	 * Captures the row's entry and the task resolved while the row was built, so a click needs no
	 * second lookup.
	 */
	public class TimeEntryClickListener implements View.OnClickListener
	{
		TimeEntry timeEntry;
		Task task;

		TimeEntryClickListener(TimeEntry timeEntry, Task task)
		{
			this.timeEntry = timeEntry;
			this.task = task;
		}

		@Override
		public void onClick(View v)
		{
			// A queued command for this entry's UID triggers a confirmation first. Yes opens the
			// editor, and cancel closes the dialog.
			if (TimeSheetActivity.this.dao.hasCommandEntry(this.timeEntry.getUID()) == true)
			{
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							TimeSheetActivity.this.showTimeEntryEditActivity(TimeEntryClickListener.this.timeEntry, TimeEntryClickListener.this.task);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(TimeSheetActivity.this);
				builder.setMessage(R.string.timeEntryTaskHasCommand);
				builder.setPositiveButton(R.string.yes, dialogClickListener);
				builder.setNegativeButton(R.string.cancel, dialogClickListener);
				builder.show();
			}
			else
			{
				TimeSheetActivity.this.showTimeEntryEditActivity(this.timeEntry, this.task);
			}
		}
	}
}
