package com.norlevex.heartid.model;

/**
 * A band's provision as HeartIdDBHelper stores it: the row id (null until saved), the band's
 * provision id and its key.
 */
public class Provision {

	protected String id;
	protected byte[] nymiId;
	protected byte[] key;

	public static Provision getInstance(String id) {
		Provision provision = new Provision();
		provision.setId(id);
		return provision;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public byte[] getNymiId() {
		return nymiId;
	}

	public void setNymiId(byte[] nymiId) {
		this.nymiId = nymiId;
	}

	public byte[] getKey() {
		return key;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}
}
