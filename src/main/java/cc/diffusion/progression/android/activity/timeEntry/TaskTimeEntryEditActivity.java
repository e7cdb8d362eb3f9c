/*
 * Edits a time entry attached to a task, queuing its commands through the DAO rather than running
 * them at once. On save, updateHelper decides whether the entry's human resource must join the
 * task's helpers: automatically when the timesheet module's addHelpersAuto property is absent or
 * "true", otherwise through askToAddHelper's yes/no dialog. Both paths end in sendCommand, which,
 * when asked to, writes the task's helpers field locally, appends an UpdateRecordFieldCommand for
 * it, queues all entries and finishes with RESULT_OK. delete likewise queues its command under the
 * task UID and returns DELETE.
 */
package cc.diffusion.progression.android.activity.timeEntry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.HumanResourceSearchActivity;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.List;

/**
 * To edit time entry with the Task mode.
 */
public class TaskTimeEntryEditActivity extends BaseTimeEntryEditActivity
{

	@Override
	protected void setTaskRef()
	{
		// Each call builds a new reference from the current task.
		this.timeEntry.setTaskRef( RecordsUtils.createRecordRef( this.task ) );
	}

	@Override
	protected void setTitle()
	{
		setTitle( Utils.getTaskTxListNumber( this.dao, this.task, this ) );
	}

	@Override
	protected void showSearchHR()
	{
		ImageButton searchHR = (ImageButton) findViewById( R.id.searchHR );
		// The search button works only for the main human resource and is hidden for anyone else;
		// the chosen resource comes back under the HR_SEARCH request code.
		if ( isMainHR() )
		{
			searchHR.setImageDrawable( new IconDrawable( this, FontAwesomeIcons.fa_search ).sizeDp( 24 )
					.colorRes( R.color.defaultText ) );
			searchHR.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( final View v )
				{
					Intent intent = new Intent( TaskTimeEntryEditActivity.this, HumanResourceSearchActivity.class );
					intent.putExtra( "task", TaskTimeEntryEditActivity.this.task );
					startActivityForResult( intent, HR_SEARCH );
				}
			} );
		}
		else
		{
			searchHR.setVisibility( View.GONE );
		}
	}

	@Override
	protected String getTaskUID()
	{
		return this.task.getUID();
	}

	@Override
	protected void updateHelper( final List<CommandEntry> commandEntries )
	{
		final Object addHelperObj = RecordsUtils.getPropertyValue(
				this.dao.getModuleConfig( "timesheet" ), "addHelpersAuto" );
		// An absent property means true; a present value turns this on only when it equals the
		// string "true", so "false" or "TRUE" both lead to the dialog.
		final boolean autoHelper = addHelperObj != null ? ( "true".equals( addHelperObj ) ? true : false ) : true;

		if ( autoHelper )
		{
			boolean update = true;
			// Example: main resource A, helpers [C], entry by B: B is appended and update stays
			// true; an entry by A or by C leaves update false. The task's helper list is changed
			// here, before sendCommand writes it.
			if ( !this.task.getHumanResourceRef().equals( this.timeEntry.getHumanResourceRef() ) )
			{
				// add it like a helper if was not the main HR
				if ( this.task.getHelpersRefs() == null )
				{
					this.task.setHelpersRefs( new ArrayOfRecordRef() );
				}
				// add the new helper only if not already in the pool
				if ( !this.task.getHelpersRefs().getRecordRef().contains( this.timeEntry.getHumanResourceRef() ) )
				{
					this.task.getHelpersRefs().getRecordRef().add( this.timeEntry.getHumanResourceRef() );
				}
				else
				{
					update = false;
				}
			}
			else
			{
				update = false;
			}
			sendCommand( commandEntries, update );
		}
		else
		{
			askToAddHelper( this.timeEntry, commandEntries );
		}
	}

	private void askToAddHelper( final TimeEntry timeEntry, final List<CommandEntry> commandEntries )
	{
		// A copy of the helpers plus the main resource, so one contains check covers both without
		// touching the task's own list.
		final List<RecordRef> helperRefs = new ArrayList<RecordRef>();
		final ArrayOfRecordRef helpersRefs = this.task.getHelpersRefs();
		if ( helpersRefs != null )
		{
			helperRefs.addAll( helpersRefs.getRecordRef() );
		}
		helperRefs.add( this.task.getHumanResourceRef() );

		if ( helperRefs.contains( timeEntry.getHumanResourceRef() ) )
		{
			sendCommand( commandEntries, false );
		}
		else
		{
			// Yes appends the resource to the task helpers, creating the list if missing, and
			// sends with the helper update; No sends the time entry commands alone.
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( final DialogInterface dialog, final int which )
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_POSITIVE:
							if ( TaskTimeEntryEditActivity.this.task.getHelpersRefs() == null )
							{
								TaskTimeEntryEditActivity.this.task.setHelpersRefs( new ArrayOfRecordRef() );
							}
							TaskTimeEntryEditActivity.this.task.getHelpersRefs().getRecordRef()
									.add( timeEntry.getHumanResourceRef() );
							sendCommand( commandEntries, true );
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							TaskTimeEntryEditActivity.this.setResult( RESULT_CANCELED );
							sendCommand( commandEntries, false );
							break;
						default:
							break;
					}
				}
			};

			// Create new Dialog builder
			final AlertDialog.Builder builder = new AlertDialog.Builder( this );
			// Not cancelable, so one of the two buttons, each of which sends the commands, has to
			// be chosen.
			builder.setCancelable( false );
			builder.setMessage( getString( R.string.askToAddHelper, timeEntry.getHumanResourceRef().getLabel() ) );
			builder.setPositiveButton( R.string.yes, listener );
			builder.setNegativeButton( R.string.no, listener );
			builder.show();
		}
	}

	@Override
	protected void sendCommand( final List<CommandEntry> commandEntries, final boolean updateHelpers )
	{
		// Nothing is added when the task has no helper list, even if updateHelpers is true.
		if ( this.task.getHelpersRefs() != null && updateHelpers )
		{
			// send task update
			final RecordRef taskRef = RecordsUtils.createRecordRef( this.task );
			final RecordField taskField = new RecordField( RecordFieldType.FIELD, "helpers",
					this.task.getHelpersRefs() );
			this.dao.updateFieldValue( taskRef, taskField );

			// The helper update is keyed by the task UID and goes after the time entry commands in
			// the same queued batch.
			final CommandEntry commandEntry = new CommandEntry( new UpdateRecordFieldCommand( taskRef, taskField ),
					this.task.getUID() );
			commandEntries.add( commandEntry );
		}
		this.dao.queueCommands( this, this.progressionServiceConnection, commandEntries );

		final Intent intent = new Intent();
		intent.putExtra( "timeEntry", this.timeEntry );
		setResult( RESULT_OK, intent );
		finish();
	}

	@Override
	protected RecordRef getTaskRef()
	{
		return RecordsUtils.createRecordRef( this.task );
	}

	@Override
	protected void delete( final ICommand theCommand )
	{
		final CommandEntry commandEntry = new CommandEntry( theCommand, getTaskUID() );
		// Queued under the task UID like the save commands; the activity closes at once without
		// waiting for the server.
		this.dao.queueCommand( this, this.progressionServiceConnection, commandEntry, true );

		final Intent returnIntent = new Intent();
		returnIntent.putExtra( "timeEntry", this.timeEntry );
		returnIntent.putExtra( "editMode", this.mode );
		setResult( DELETE, returnIntent );
		finish();
	}
}
