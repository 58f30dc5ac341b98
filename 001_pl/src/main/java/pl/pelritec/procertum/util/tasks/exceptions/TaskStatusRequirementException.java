/*
 * Checked error raised when tasks lack a required status; the second constructor keeps the
 * underlying cause.
 */
package pl.pelritec.procertum.util.tasks.exceptions;

public class TaskStatusRequirementException extends Exception {
	public TaskStatusRequirementException(String message) {
		super (message);
	}
	public TaskStatusRequirementException(String message, Exception cause) {
		super (message, cause);
	}
}
