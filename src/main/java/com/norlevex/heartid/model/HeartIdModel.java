package com.norlevex.heartid.model;

/**
 * The wearer's profile as HeartIdDBHelper stores it: the row id (null until saved), the profile
 * name, the band's provision, the encrypted heartbeat profile, the hashed recovery password and
 * the key that authenticates the band.
 */
public class HeartIdModel {

	protected String id;
	protected String name;
	protected Provision provision;
	protected byte[] data;
	protected byte[] password;
	protected byte[] authKey;

	public static HeartIdModel getInstance(String id) {
		HeartIdModel model = new HeartIdModel();
		model.setId(id);
		return model;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Provision getProvision() {
		return provision;
	}

	public void setProvision(Provision provision) {
		this.provision = provision;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getPassword() {
		return password;
	}

	public void setPassword(byte[] password) {
		this.password = password;
	}

	public byte[] getAuthKey() {
		return authKey;
	}

	public void setAuthKey(byte[] authKey) {
		this.authKey = authKey;
	}
}
