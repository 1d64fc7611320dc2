package com.solderel.nddaily.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Base of the stored models: the id column that ORMLite generates on create.
 */
public abstract class DBObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * ORMLite assigns the id on create; it stays 0 before that.
	 */
	@DatabaseField(generatedId = true)
	protected int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
