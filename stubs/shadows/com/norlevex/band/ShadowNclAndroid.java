package com.norlevex.band;

import com.norlevex.ncl.NclAndroid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the native side of NclAndroid that its init, finish and scan paths reach: the
 * library's global mutex, its state checks, and the callback that carries NclAndroid's own events
 * (its Init) back up to Ncl.
 */
@Implements(NclAndroid.class)
public class ShadowNclAndroid {

	protected static final ReentrantLock mutex = new ReentrantLock();

	@Implementation
	protected static void nclXInited() {
	}

	@Implementation
	protected static boolean nclXCheckGood() {
		return Band.isInited();
	}

	@Implementation
	protected static void lockNclGMutex() {
		mutex.lock();
	}

	@Implementation
	protected static void unlockNclGMutex() {
		mutex.unlock();
	}

	@Implementation
	protected static void nclCallback(byte[] event) {
		Band.fromAndroid(event);
	}
}
