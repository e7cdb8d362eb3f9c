package cc.diffusion.progression.android.command.mobile;

import java.io.Serializable;

/**
 * Basic command super class.
 *
 */
public abstract class AbstractCommand implements ICommand, Serializable {
}
