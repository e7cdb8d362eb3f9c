package cc.diffusion.progression.android.command;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.v1.ProgressionPortType;
import cc.diffusion.progression.ws.v1.auth.Credentials;

@Deprecated
public interface ICommand
{
	/**
	 * Execute the command
	 * @return The events to launch
	 * @throws Exception, if any error occurs
	 */
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception;
}
