/*
 * Unchecked error for a task that is not on a check list.
 */
package pl.pelritec.procertum.util.tasks.exceptions;

public class NoSuchTaskException extends RuntimeException {
	public NoSuchTaskException(Object task) {
		super("No such task on the checkList (task: " + task + ")");
	}
}
