// Stand-in for net.deepos.android, which no registry serves: only the members this module calls.
package net.deepos.android.task;

public class TaskQueue {
	private static final TaskQueue INSTANCE = new TaskQueue();

	public static TaskQueue getInstance() {
		return INSTANCE;
	}
}
