package com.belvaren.sdk.monetization.asynctask;

/**
 * Row of the async http task table.
 */
public final class AsyncHttpTask {

	private String url;
	private boolean https;
	private int notificationId;
	
	/**
	 * Name of the worker class whose processHttpCall method handles the result
	 */
	private String className;
	
	/**
	 * Task identifier
	 */
	private int id;
	
	private boolean active;
	
	/**
	 * Time in millis after which the task may be processed.
	 */
	private long startAfter;
	
	public final String getUrl() {
		return url;
	}
	public final void setUrl(String url) {
		this.url = url;
	}
	public final void setHttps(boolean https) {
		this.https = https;
	}
	public final String getClassName() {
		return className;
	}
	public final void setClassName(String className) {
		this.className = className;
	}
	/**
	 * Autoincrement primary key, used by deactivateTaskById.
	 */
	public final int getId() {
		return id;
	}
	public final void setId(int id) {
		this.id = id;
	}
	/**
	 * Passed unchanged to the worker's processHttpCall.
	 */
	public final int getNotificationId() {
		return notificationId;
	}
	public final void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}
	public final void setActive(boolean active) {
		this.active = active;
	}
	public final long getStartAfter() {
		return startAfter;
	}
	/**
	 * Absolute epoch milliseconds, compared with System.currentTimeMillis when tasks are
	 * dispatched.
	 */
	public final void setStartAfter(long startAfter) {
		this.startAfter = startAfter;
	}
}
