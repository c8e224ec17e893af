package com.mitedor.gazovikandroid;

/**
 * One worker of the settings screen: its IDWorker and name.
 */
public class Worker {
	private long id;
	private String name;

	public Worker(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
