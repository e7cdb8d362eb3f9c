/*
 * Abstract Serializable base whose execute does nothing and returns null, meaning no Intents to
 * launch; subclasses override execute to talk to the web service port.
 */
package cc.diffusion.progression.android.command;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.v1.ProgressionPortType;
import cc.diffusion.progression.ws.v1.auth.Credentials;

import java.io.Serializable;

@Deprecated
public abstract class BaseCommand implements ICommand, Serializable
{
	protected BaseCommand()
	{
		super();
	}

	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception
	{
		return null;
	}
}
