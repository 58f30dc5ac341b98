package pl.pelritec.procertum.util.tasks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.tasks.exceptions.NoSuchTaskException;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;

public class StatusCheckList<TaskT> extends CheckList<TaskT, Status> {
	private static final Logger logger = LoggerFactory.getLogger(StatusCheckList.class);
	
	@SuppressWarnings("unchecked")
	public void putTasks(TaskT... tasks) {
		logger.debug("Dodawanie grupy zadań...");
		if (null == tasks)
			throw new IllegalArgumentException("'tasks' mustn't be null");
		for (TaskT task : tasks) {
			putTask(task, Status.TODO);
		}
		logger.debug("Dodano grupę zadań");
	}
	
	@SuppressWarnings("unchecked")
	public void require(Status requiredStatus, TaskT... tasks) throws TaskStatusRequirementException {
		logger.debug("Czy wszystkie zadania mają wymagany status (wymagany status: "  + requiredStatus + ")");
		for (TaskT task : tasks) {
			try {
				Status actualStatus = getTaskInfo(task);
				if (actualStatus.equals(requiredStatus)) {
					logger.debug("Zadanie '" + task + "' ma wymagany status");
				} else {
					throw new TaskStatusRequirementException("Task doesn't have required status (task: " + task + "; required status: " + requiredStatus + "; actual status: " + actualStatus + ")");
				}
			} catch (NoSuchTaskException ex) {
				throw new TaskStatusRequirementException("Task is not on the check list (task: " + task + ")", ex);
			}
		}
	}

}
