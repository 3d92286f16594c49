/*
 * Maps each native method of Ncl that the app calls onto the matching Band method and passes on
 * only the handle and the values Band uses; the mode, ip and port, the AAD event type and handle,
 * the find-all flag, and the update's length, reflash and timeout are ignored. setDiscovery and
 * clearHandles do nothing and answer true, and nclXCheckIniting always answers false.
 */
package com.norlevex.band;

import com.norlevex.ncl.Ncl;
import com.norlevex.ncl.NclAadEventType;
import com.norlevex.ncl.NclId;
import com.norlevex.ncl.NclProvision;
import com.norlevex.ncl.NclSk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native methods of Ncl that the app calls: the native NCL library
 * (libNcl) can't be had, so each call goes to the simulated Band.
 */
@Implements(Ncl.class)
public class ShadowNcl {

	@Implementation
	protected static boolean nclInit(int ncb, String name, int mode, String ip, int port) {
		return Band.init(ncb, name);
	}

	@Implementation
	protected static boolean nclFinish() {
		return Band.finish();
	}

	@Implementation
	protected static boolean nclXCheckInit() {
		return Band.isInited();
	}

	@Implementation
	protected static boolean nclXCheckIniting() {
		return false;
	}

	@Implementation
	protected static int nclGetErrorCode() {
		return Band.getErrorCode();
	}

	@Implementation
	protected static boolean nclAddAadBehavior(int behaviorHandle, NclAadEventType type, int handle) {
		Band.setAadBehavior(behaviorHandle);
		return true;
	}

	@Implementation
	protected static int eventSize() {
		return Band.EVENT_SIZE;
	}

	@Implementation
	protected static boolean startDiscovery() {
		return Band.startDiscovery();
	}

	@Implementation
	protected static boolean stopScan() {
		return Band.stopScan();
	}

	@Implementation
	protected static boolean setDiscovery(boolean fast) {
		return true;
	}

	@Implementation
	protected static boolean startFinding(NclProvision[] provisions, boolean all) {
		return Band.startFinding(provisions);
	}

	@Implementation
	protected static boolean agree(int bluetoothHandle) {
		return Band.agree(bluetoothHandle);
	}

	@Implementation
	protected static boolean provision(int bluetoothHandle) {
		return Band.provision(bluetoothHandle);
	}

	@Implementation
	protected static boolean validate(int bluetoothHandle) {
		return Band.validate(bluetoothHandle);
	}

	@Implementation
	protected static boolean disconnect(int bluetoothHandle) {
		return Band.disconnect(bluetoothHandle);
	}

	@Implementation
	protected static boolean clearHandles() {
		return true;
	}

	@Implementation
	protected static boolean startEcgStream(int bluetoothHandle) {
		return Band.startEcgStream(bluetoothHandle);
	}

	@Implementation
	protected static boolean stopEcgStream(int bluetoothHandle) {
		return Band.stopEcgStream(bluetoothHandle);
	}

	@Implementation
	protected static boolean prg(int bluetoothHandle) {
		return Band.prg(bluetoothHandle);
	}

	@Implementation
	protected static boolean getFirmwareVersion(int bluetoothHandle) {
		return Band.getFirmwareVersion(bluetoothHandle);
	}

	@Implementation
	protected static boolean getBiotemplateKey(int bluetoothHandle) {
		return Band.getBiotemplateKey(bluetoothHandle);
	}

	@Implementation
	protected static boolean authenticate(int bluetoothHandle, NclSk gateKey) {
		return Band.authenticate(bluetoothHandle, gateKey);
	}

	@Implementation
	protected static boolean getStatus(int bluetoothHandle) {
		return Band.getStatus(bluetoothHandle);
	}

	@Implementation
	protected static boolean updateFirmware(int bluetoothHandle, byte[] image, int length, byte[] version,
			int reflash, int timeout) {
		return Band.updateFirmware(bluetoothHandle, image, version);
	}

	@Implementation
	protected static boolean neas(int bluetoothHandle) {
		return Band.neas(bluetoothHandle);
	}

	@Implementation
	protected static boolean nea(int index, int bluetoothHandle) {
		return Band.nea(index, bluetoothHandle);
	}

	@Implementation
	protected static boolean revokeNea(int bluetoothHandle, NclId fingerprint) {
		return Band.revokeNea(bluetoothHandle, fingerprint);
	}

	@Implementation
	protected static boolean synchTime(int bluetoothHandle) {
		return Band.synchTime(bluetoothHandle);
	}

	@Implementation
	protected static boolean clearProvisions(int bluetoothHandle) {
		return Band.clearProvisions(bluetoothHandle);
	}
}
