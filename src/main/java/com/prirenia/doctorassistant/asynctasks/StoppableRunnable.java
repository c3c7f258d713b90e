package com.prirenia.doctorassistant.asynctasks;

public abstract class StoppableRunnable implements Runnable {
	
	/**
	 * volatile so that a shutdown() from another thread is seen by the running loop without
	 * locking.
	 */
	private volatile boolean active = true;
	public boolean isActive() {
		return active;
	}
	public boolean isShutdown() {
		return isActive() == false;
	}
	/** Run should meticulously check isActive or isShutdown often to exit ASAP when shutting down */
	@Override
	public abstract void run();
	/**
	 * One-way: a stopped runnable cannot be reactivated and needs a new instance.
	 */
	public void shutdown() {
		active = false;
	}
}
