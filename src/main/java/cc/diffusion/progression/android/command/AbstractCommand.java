/*
 * Abstract base that joins ICommand with Serializable and adds no members or behaviour.
 */
package cc.diffusion.progression.android.command;

import java.io.Serializable;

@Deprecated
public abstract class AbstractCommand implements ICommand, Serializable {

}
