/*
 * Edits a time entry in timesheet mode, where changes go straight to the server instead of into a
 * local queue. showAdditionalRow fills the task code, client and node rows from the task when
 * there is one, and hides each row that has no value. sendCommand and delete both show one shared
 * progress dialog, hand the work to Utils.run, and run the commands through the progression
 * service. On success postSave closes the dialog on the UI thread and returns the entry and mode
 * to the caller; any exception closes the dialog, logs it and shows a generic error.
 */
package cc.diffusion.progression.android.activity.timeEntry;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The activity to modify Time entry with Timesheet mode.
 */
public class SheetTimeEntryEditActivity extends BaseTimeEntryEditActivity
{

	private static final Logger LOG = Logger.getLogger( BaseTaskActivity.class );

	@Override
	protected void showAdditionalRow()
	{
		// These stay null when there is no task, so the client and node rows below are hidden too.
		RecordRef clientRef = null;
		RecordRef nodeRef = null;
		if ( this.task != null )
		{
			TextView lblTaskCode = (TextView) findViewById( R.id.lblTaskCode );
			lblTaskCode.setText( lblTaskCode.getText() + ":" );
			findViewById( R.id.rowTaskCode ).setVisibility( View.VISIBLE );
			( (TextView) findViewById( R.id.taskCode ) ).setText( this.task.getCode() );

			clientRef = this.task.getClientRef();
			nodeRef = this.task.getNodeRef();
		}
		else
		{
			findViewById( R.id.rowTaskCode ).setVisibility( View.GONE );
		}

		if ( clientRef != null )
		{
			TextView lblClient = (TextView) findViewById( R.id.lblClient );
			lblClient.setText( lblClient.getText() + ":" );
			findViewById( R.id.rowClient ).setVisibility( View.VISIBLE );
			( (TextView) findViewById( R.id.clientName ) ).setText( clientRef.getLabel() );
		}
		else
		{
			findViewById( R.id.rowClient ).setVisibility( View.GONE );
		}

		if ( nodeRef != null )
		{
			TextView lblNode = (TextView) findViewById( R.id.lblNode );
			lblNode.setText( lblNode.getText() + ":" );
			findViewById( R.id.rowNode ).setVisibility( View.VISIBLE );
			( (TextView) findViewById( R.id.nodeName ) ).setText( nodeRef.getLabel() );
		}
		else
		{
			findViewById( R.id.rowNode ).setVisibility( View.GONE );
		}
	}

	@Override
	protected boolean isLocalSaveRequired()
	{
		// A save counts as local only when the entry's UID already exists in the local store; a
		// new entry that was never stored gives false.
		TimeEntry dbEntry = this.dao.getTimeEntry( this.timeEntry.getUID() );
		return dbEntry != null;
	}

	@Override
	protected boolean checkNetwork()
	{
		return isNetworkAvailable( this, true, R.string.noNetwork, null );
	}

	@Override
	protected void sendCommand( final List<CommandEntry> commandEntries, boolean updateHelpers )
	{
		// Reuses a dialog that is already showing so a second call does not stack another one; the
		// dialog is indeterminate and not cancelable.
		if ( progressDialog == null || !progressDialog.isShowing() )
		{
			progressDialog = ProgressDialog.show( this, "", getString( R.string.pleaseWait ), true, false );
		}

		Utils.run( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Commands run one by one in list order; the first failure skips the rest and
					// skips postSave, so the activity stays open.
					for ( CommandEntry commandEntry : commandEntries )
					{
						progressionServiceConnection.getProgressionService().runCommand( commandEntry.getCommand() );
					}
					postSave( RESULT_OK );
				}
				catch ( Exception e )
				{
					dismissProgressDialog();
					LOG.error( "Error while '" + mode.toString() + "' Time Entry", e );
					showMsgDialog( R.string.problemGeneric );
				}
			}
		} );
	}

	/**
	 * Post save method after the save that call the parent activity.
	 * 
	 * @param resultCode the result code for save mode. DELETE : 4, OK : -1
	 */
	private void postSave( final int resultCode )
	{
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Intent returnIntent = new Intent();
				progressDialog.dismiss();
				returnIntent.putExtra( "timeEntry", timeEntry );
				returnIntent.putExtra( "editMode", mode );
				setResult( resultCode, returnIntent );
				finish();
			}
		} );
	}

	@Override
	protected void delete( final ICommand command )
	{
		// The first check passes false; when no network is found, the else branch repeats it with
		// true, as checkNetwork does, and nothing is deleted.
		if ( isNetworkAvailable( this, false, R.string.noNetwork, null ) )
		{
			if ( progressDialog == null || !progressDialog.isShowing() )
			{
				progressDialog = ProgressDialog.show( this, "", getString( R.string.pleaseWait ), true, false );
			}
			Utils.run( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						progressionServiceConnection.getProgressionService().runCommand( command );
						// Returning DELETE as the result code lets the caller tell a deletion from
						// a save.
						postSave( DELETE );
					}
					catch ( Exception e )
					{
						dismissProgressDialog();
						LOG.error( "Error while 'DELETE' Time Entry", e );
						showMsgDialog( R.string.problemGeneric );
					}
				}
			} );
		}
		else
		{
			isNetworkAvailable( this, true, R.string.noNetwork, null );
		}
	}

	@Override
	public boolean showFilterDeleteTask( String theFilter )
	{
		return false;
	}

	/**
	 * Left empty, so in this mode the time entry's task reference is not set here.
	 */
	@Override
	protected void setTaskRef()
	{
	}
}
