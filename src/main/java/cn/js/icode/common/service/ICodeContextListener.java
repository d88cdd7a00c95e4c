/*
 * Servlet lifecycle hook that starts background workers five minutes after the web application
 * starts, and runs the registered shutdown hooks when it stops. The worker list comes from the
 * application.worker.threads property as comma-separated entries of the form className or
 * className:count. Each entry yields count instances of IWorker, and each instance runs on its own
 * daemon thread at the lowest priority.
 */
package cn.js.icode.common.service;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.utility.LogicUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ICodeContextListener implements ServletContextListener {

	private static final Log log = LogFactory.getLog(ICodeContextListener.class);

	/**
	 * Static, so it is shared by every listener instance; addShutdownHook fills it and
	 * contextDestroyed reads it.
	 */
	private static List<Runnable> hookList = new ArrayList<Runnable>();

	/** Fires the delayed worker start once; contextDestroyed cancels it. */
	private Timer timer = null;

	public void contextInitialized(ServletContextEvent event) {
		log.info("Application worker starting...");

		// The delay is 300000 ms, and the property is read only when the task fires, not at
		// startup.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				log.info("Application worker(s) is starting now...");
				// 取得要启动的线程
				String tasks = Config.getProperty("application.worker.threads");
				startThreads(tasks);
			}
		}, 300000); // 5分钟后，才启动的线程

		log.info("Application worker(s) will be started in 5 minutes.");
	}

	/**
	 * 开启线程
	 * @param tasks
	 * @return 线程个数
	 */
	private int startThreads(String tasks) {
		if (tasks == null || tasks.trim().length() == 0) {
			return 0;
		}

		// 解析线程识别
		String[] task = tasks.split(",");
		if (task == null || task.length == 0) {
			return 0;
		}

		// 启动线程
		int n = 0;
		for (int i = 0; i < task.length; i++) {
			if (task[i] == null) continue;
			task[i] = task[i].trim();
			if (task[i].length() == 0) continue;

			try {
				String clazz = getClazz(task[i]);
				int count = getThreadCount(task[i]);

				// A count of 0 or less skips the entry. All instances are created before any
				// thread starts, so a failing constructor starts none for that entry; the error is
				// logged and later entries still run.
				if (count > 0) {
					IWorker[] workers = new IWorker[count];
					for (int j = 0; j < count; j++) {
						workers[j] = (IWorker) Class.forName(clazz).newInstance();
					}

					log.info("Start " + count + " worker thread(s) " + workers[0].getDescription());

					for (int j = 0; j < count; j++) {
						Thread t = new Thread(workers[j]);
						t.setPriority(Thread.MIN_PRIORITY);
						t.setDaemon(true);
						t.start();
						n++;
					}
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}

		return n;
	}

	private String getClazz(String s) {
		int nIndex = s.indexOf(":");
		// For example, "a.B:3" gives "a.B"; with no colon, or a colon at index 0, the whole string
		// is kept.
		return nIndex <= 0 ? s : s.substring(0, nIndex);
	}

	private int getThreadCount(String s) {
		int nIndex = s.indexOf(":");
		// For example, "a.B:3" gives 3; with no colon, or a colon at index 0, the count is 1.
		return nIndex <= 0 ? 1 : LogicUtility.parseInt(s.substring(nIndex + 1), 1);
	}

	public static void addShutdownHook(Runnable hook) {
		if (hook == null) return;

		hookList.add(hook);
	}

	public void contextDestroyed(ServletContextEvent event) {
		if (timer != null) timer.cancel();

		if (hookList == null || hookList.size() == 0) return;

		for (Runnable r : hookList) {
			// Each hook runs on its own new thread, and this method does not wait for them to
			// finish.
			Thread t = new Thread(r);
			t.start();
		}
	}
}
