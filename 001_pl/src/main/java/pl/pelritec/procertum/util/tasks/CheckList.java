/*
 * Maps each task to an info value and rejects null keys and values, so getTaskInfo either returns
 * a non-null info or throws for an unknown task.
 */
package pl.pelritec.procertum.util.tasks;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.tasks.exceptions.NoSuchTaskException;

public class CheckList<TaskT, TaskInfoT> {
	private static final Logger logger =  LoggerFactory.getLogger(CheckList.class);
	
	private HashMap<TaskT, TaskInfoT> taskInfos = new HashMap<TaskT, TaskInfoT>();
	
	public void putTask(TaskT task, TaskInfoT taskInfo) {
		if (null == task)
			throw new IllegalArgumentException("'task' mustn't be null");
		if (null == taskInfo)
			throw new IllegalArgumentException("'taskInfo' mustn't be null");
		// Putting a task that is already present replaces its info.
		taskInfos.put(task, taskInfo);
		logger.debug("Dodano lub zmieniono zadanie (task: " + task + "; taskInfo: " + taskInfo + ")");
	}

	public TaskInfoT getTaskInfo(TaskT task) throws NoSuchTaskException {
		logger.debug("pobieranie info dla zadania (task: " + task + ")");
		if (null == task)
			throw new IllegalArgumentException("'task' mustn't be null");
		// Absence is tested explicitly so that an unknown task raises the unchecked
		// NoSuchTaskException instead of returning null.
		if (!taskInfos.containsKey(task)) {
			throw new NoSuchTaskException(task);
		}
		return taskInfos.get(task);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Entries come out in HashMap order, which is not defined.
		for (Map.Entry<TaskT, TaskInfoT> entry : taskInfos.entrySet())
			builder.append(entry.getKey()).append(": ").append(entry.getValue()).append(SystemUtils.LINE_SEPARATOR);
		return builder.toString();
	}

}
