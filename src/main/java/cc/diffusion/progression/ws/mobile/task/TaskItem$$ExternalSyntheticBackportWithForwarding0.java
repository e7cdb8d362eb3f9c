/*
 * Declares an empty final class with no declared members.
 */
package cc.diffusion.progression.ws.mobile.task;

public final class TaskItem$$ExternalSyntheticBackportWithForwarding0
{
}
