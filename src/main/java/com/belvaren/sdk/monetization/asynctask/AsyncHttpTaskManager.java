package com.belvaren.sdk.monetization.asynctask;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.DeviceInfo;
import com.belvaren.sdk.monetization.HttpContentReader;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.exception.PurchaseInternalException;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Async http task manager 
 *
 */
public class AsyncHttpTaskManager {
	
	/**
	 * Created lazily under the AsyncHttpTaskManager.class lock in getInstance.
	 */
	private static volatile AsyncHttpTaskManager instance;

	Timer timer;
	TimerTask timerTask;
	DeviceInfo deviceInfo;
	
	/**
	 * The url that currently in call.
	 */
	ConcurrentHashMap inFlightUrls = new ConcurrentHashMap();

	private AsyncHttpTaskManager(Context context) {
		this.deviceInfo = new DeviceInfo(context);
	}
	
	private void startTimer(Context context) {
		// At most one timer runs. It is recreated only after processAllHttpTasks cancels it on an
		// empty queue.
		if (timer != null) {
			Log.i("MONETIZATION", "sync http timer already started");
			return;
		}
		
		Log.i("MONETIZATION", "sync http timer starting...");
		
		// The task calls processAllHttpTasks on the Timer's own thread, so that method is
		// synchronized.
		timerTask = new SyncTimerTask(this, context);

        // first run after 10 minutes, then every 2 hours
        timer = new Timer();
        // 600,000 ms delay, then a 7,200,000 ms period.
        timer.schedule(timerTask, 10 * 60 * 1000L, 2 * 60 * 60 * 1000L);
	}
	
	/**
	 * Dispatch all pending http tasks stored in DB
	 * 
	 * @param context
	 */
	final synchronized void processAllHttpTasks(Context context) {
		AsyncHttpTaskDao taskDao = new AsyncHttpTaskDao(context);
		List tasks;
		// Same monitor as scheduleHttpTask, so a task stored meanwhile is found or restarts the timer.
		synchronized (AsyncHttpTaskManager.class) {
			tasks = taskDao.findActiveTasks();
			Log.d("MONETIZATION", "processAllHttpTasks called. Pending " + tasks.size() + " tasks"); 
		
			// No active tasks stops the timer. getInstance or scheduleHttpTask start a new one.
			if (tasks.size() == 0) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (timerTask!= null) {
					timerTask.cancel();
					timerTask = null;
				}
			}
		}
		long currentTime = System.currentTimeMillis();
		for (Iterator iter = tasks.iterator(); iter.hasNext();) {
			AsyncHttpTask taskInfo = (AsyncHttpTask) iter.next();
			try {
				Log.d("MONETIZATION", "taskInfo.getStartAfter()=" + taskInfo.getStartAfter() + ", currentTime=" + currentTime);
				// Strictly earlier than now. A task due at exactly currentTime waits for the next
				// tick.
				if (taskInfo.getStartAfter() < currentTime){
					processHttpTask(taskInfo, context);
				}
			} catch (Exception e) {
				Monetization.errorLog(context, "AsyncHttpTaskManager.processHttpTask error: " + e.toString(), e);
			}
		}
	}

    /**
     * Get url content directly.
     * If url already in call, throw exception.
     * If workerClazz is not null and the url is not in DB yet, save the url in DB
     * so the result can be processed later by the timer.
     * 
     * @param context
     * @param url
     * @param workerClazz optional, lets to process http call result async in background execution.
     * @param notificationId
     * @param startAfter
     */
    public final String fetchUrlDirectly(Context context, String url, Class workerClazz, int notificationId, long startAfter) throws Exception {
		
    	// putIfAbsent claims the url atomically. A second concurrent call for the same url fails
    	// instead of duplicating the request.
    	if (inFlightUrls.putIfAbsent(url, url) != null) {
    		throw new PurchaseInternalException(PurchaseInternalException.ErrorCode.HTTP_REQUEST_ALREADY_EXIST_IN_DB , "Url already in calling: " + url);
    	}
    	
    	String result = null;
    	try {
    		AsyncHttpTaskDao taskDao = new AsyncHttpTaskDao(context);
    		
			// The task is stored before the synchronous call. If that call throws, the stored task
			// stays active and the timer retries it later.
			if (workerClazz != null) {
				// Check should schedule task
				if (taskDao.findTaskByUrl(url) != null) {
					Log.w("MONETIZATION", "getUrlDirectrly: url already exist in db: " + url);
				} else {
					scheduleHttpTask(context, url, notificationId, workerClazz, startAfter);
				}
			}
			
			// Sync call
    		result = HttpContentReader.readHttpContent(url);
    		
    		// Reached only on success, so the timer does not repeat a url already fetched here.
    		taskDao.deactivateTaskByUrl(url);
    		return result;
    	} finally {
    		// The claim is released on success and on failure, so a later call can retry.
    		inFlightUrls.remove(url);
    	}
    }
    

    /**
     * Call the task url and pass the result to the worker's processHttpCall method.
     * 
     * @param taskInfo
     * @param context
     * @throws Exception 
     */
	private void processHttpTask(AsyncHttpTask taskInfo, Context context) throws Exception {
		
		// Skipped without error while a direct fetch or another run holds the same url.
		if (inFlightUrls.putIfAbsent(taskInfo.getUrl(), taskInfo.getUrl()) != null) {
    		// Currently processing the url, just skip it.
    		return;
    	}
		try {
			String content = HttpContentReader.readHttpContent(taskInfo.getUrl());
			
	        AsyncHttpTaskDao taskDao = new AsyncHttpTaskDao(context);
	        
	    	// The worker needs a public no-arg constructor and a public method named
	    	// processHttpCall.
	    	Class clazz = Class.forName(taskInfo.getClassName());
	        
	        Method[] methods = clazz.getMethods();
	        Object o = clazz.newInstance();
	        
	        try {
		        for (int i = 0; i < methods.length; i++) {
		        	if ("processHttpCall".equals(methods[i].getName())) {
		        		// Called with (Context, url, content, notificationId boxed as Integer).
		        		// Only the first method with that name is tried.
		        		Object invoke = methods[i].invoke(o, new Object[]{context, taskInfo.getUrl(), content, taskInfo.getNotificationId()});
		        		Log.i("MONETIZATION", "Invoking: " + invoke);
		        		
		    	        // Deactivated only after the worker returns normally.
		    	        taskDao.deactivateTaskById(taskInfo.getId());
		    	        return;
		        	}
		        }
	        } catch (Exception e) {
	        	PurchaseException exception = new PurchaseException("worker " + taskInfo.getClassName() + " throws Exception: " + e.toString());
	        	exception.initCause(e);
	        	throw exception;
	        }
	        throw new PurchaseException("processHttpTask: unable to find method processHttpCall in class " + taskInfo.getClassName());
		} finally {
			inFlightUrls.remove(taskInfo.getUrl());
		}
		
	}


	/**
	 * Get the shared manager and make sure its timer is started.
	 * 
	 * @param ctx
	 * @return
	 */
    public static AsyncHttpTaskManager getInstance(Context ctx) {
        synchronized (AsyncHttpTaskManager.class) {
        	if (instance == null) {
        		// Only the first context builds the manager. Later contexts are used only if the
        		// timer must be restarted.
        		instance = new AsyncHttpTaskManager(ctx);
        	} 
        	instance.startTimer(ctx);
        }
    	return instance;
	}


	/**
     * Store an http task in DB and start the timer.
     * 
	 * @param context
	 * @param url
	 * @param notificationId
	 * @param workerClass
     * @param requestDelayMillis
	 */
    public final void scheduleHttpTask(Context context, String url, int notificationId, Class workerClass, long requestDelayMillis) {
        // Same monitor as getInstance, so insert and timer start cannot interleave with instance
        // creation.
        synchronized (AsyncHttpTaskManager.class) {
	    	AsyncHttpTaskDao taskDao = new AsyncHttpTaskDao(context);
	    	taskDao.insertTask(url, notificationId, workerClass.getName(), requestDelayMillis);
	    	startTimer(context);
        }
    }
}
