/*
 * Contract shared by the mobile commands: execute runs against the local DAO, the server proxy and
 * the credentials, and returns intents to broadcast or null.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;

public abstract interface ICommand {
	public abstract Intent[] execute(ProgressionDao dao,
			ProgressionPortType proxy, Credentials credentials)
			throws Exception;
}
