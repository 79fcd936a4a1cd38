/*
 * Base for stored objects. The id passed to the constructor decides between defaults (id -1) and
 * loading from storage. Subclasses run load or applyDefaults from this constructor, before their
 * own field initializers run.
 */
package com.telmerel.kilo2400.ab;

/**
 * Base class for data that is stored persistently.
 */
public abstract class PersistentData {
	public PersistentData() {
		this(-1);
	}
	
	public PersistentData(long id) {
		setID(id);

		if (id == -1) {
			applyDefaults();
		}
		else {
			load();
		}
	}

	public abstract void	load();
	public abstract void	store();
	
	protected abstract boolean	isDirty();
	protected abstract void		applyDefaults();
	
	public final long getID() {
		return this.id;
	}

	public void setID(long id) {
		this.id = id;
	}

	private long id;
	public static long newID;
}
