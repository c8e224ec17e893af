package com.mitedor.gazovikandroid;

/**
 * One language of the settings screen: its code ("ru", "ro") and the label shown for it.
 */
public class Lang {
	private String id;
	private String name;

	public Lang(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
