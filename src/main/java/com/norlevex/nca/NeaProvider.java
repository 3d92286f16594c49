/*
 * Retrieves the NEA entries stored on the band with the given handle, reporting progress to a
 * NeaListener. retrieveNeas registers two callbacks with the shared Nca instance, asks for the
 * entry count and schedules a timeout task. The AAD callback receives the count and then requests
 * entries one index at a time until the list holds that many. The NCL callback ends retrieval on a
 * disconnection of this handle or on any error. Each terminal path, and the timeout, calls finish,
 * which cancels the timer and unregisters both callbacks.
 */
package com.norlevex.nca;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.ncl.Ncl;
import com.norlevex.ncl.NclCallback;
import com.norlevex.ncl.NclEvent;
import com.norlevex.ncl.NclEventDisconnection;
import com.norlevex.ncl.NclEventError;
import com.norlevex.ncl.NclEventNea;
import com.norlevex.ncl.NclEventNeas;
import com.norlevex.ncl.NclNea;
import com.norlevex.ncu.AadCallback;
import com.norlevex.ncu.Nca;
import com.norlevex.utils.ScheduledTask;
import com.norlevex.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic implementation of a class that enables you to acquire the NEA information of a Nymi Band.
 *
 */
@SuppressLint("UseSparseArrays")
public class NeaProvider {
	/**
	 * The state of a NeaProvider object.
	 */
	public enum State {
		RETRIEVING_NEAS_COUNT,
		RETRIEVING_NEAS,
		SUCCEEDED,
		NO_DEVICE,
		FAILED,
		NO_BLE,
		BLE_DISABLED,
		AIRPLANE_MODE;
	}
	
	/**
	 * A callback that receives notifications about the process of retrieving Neas.
	 *
	 */
	public interface NeaListener {
		public void onNeaCountReceived(NeaProvider sender, int count);
		public void onNeaReceived(NeaProvider sender, NclNea nea);
		public void onNeaCompleted(NeaProvider sender, List<NclNea> neas);
		public void onNeaTimeout(NeaProvider sender, List<NclNea> neas);
		public void onFailure(NeaProvider sender);
		public void onDisconnected(NeaProvider sender);
	}
	
	protected static final String LOG_TAG = "Nymi NeaProvider";
	protected Context context;
	protected NeaListener listener;
	protected Nca nca;
	protected AadCallback aadCallback;
	protected NclCallback nclCallback;
	protected HeartIdModel heartIdModel;
	protected int neaCount;
	protected ArrayList<NclNea> neas;
	
	protected State state = null;
	protected int nymiHandle = -1;
	/**
	 * Static, so it is shared by every NeaProvider: starting a second provider replaces the stored
	 * task, and cancelWaitTask in any instance cancels whichever task is stored.
	 */
	protected static ScheduledTask waitTask;
	
	public NeaProvider(Context context, int handle) {
		this.context = context;
		this.nymiHandle = handle;
	}
	
	
	/**
	 * Can be called more than once, because it removes only callbacks that are still set. It
	 * resets state to null, so after success or failure getState returns null rather than
	 * SUCCEEDED or FAILED.
	 */
	public void finish() {
		cancelWaitTask();
		if (nclCallback != null)
			nca.removeCallback(nclCallback);
		if (aadCallback != null)
			nca.removeCallback(aadCallback);
		state = null;
		nclCallback = null;
		aadCallback = null;
	}

	public NeaListener getNeaListener() {
		return listener;
	}


	public void setNeaListener(NeaListener listener) {
		this.listener = listener;
	}


	public int getNeaCount() {
		return neaCount;
	}


	public ArrayList<NclNea> getNeas() {
		return neas;
	}


	/**
	 * Attempts to retrieve the list of Neas from the Nymi Band.
	 * @param listener A listener of Nea processing events.
	 * @param millisTimeout The timeout in milliseconds to complete the procedure.
	 * @return true if Nea retrieval should have started successfully, otherwise false
	 */
	public boolean retrieveNeas(final NeaListener listener, HeartIdModel heartIdModel, long millisTimeout) {
		boolean success = true;		
		try {
			this.listener = listener;
			this.heartIdModel = heartIdModel;
			
			nca = Nca.getInstance();
			nclCallback = new MyNclCallback();
			aadCallback = new MyAadCallback();
			
			// Both callbacks are registered before the count request, so the reply cannot arrive
			// before a handler is listening.
			nca.addCallback(nclCallback);
			nca.addCallback(aadCallback);

			state = State.RETRIEVING_NEAS_COUNT;
			nca.getNeas(nymiHandle);
			
			// The timeout acts only if waitTask still holds this runnable, so a task that was
			// cancelled or replaced does nothing. It reports the partial list, which is null if no
			// positive count has arrived yet in this provider.
			waitTask = SystemUtils.runSequentialTaskAfterMillies(new Runnable() {
				@Override
				public void run() {
					if (waitTask != null && waitTask.getRunnable() == this) {
						if ((state == State.RETRIEVING_NEAS_COUNT || state == State.RETRIEVING_NEAS) && listener != null)
							listener.onNeaTimeout(NeaProvider.this, neas);
						waitTask = null;
						finish();
					}
				}
			}, millisTimeout);
			
		} catch (Exception e) {
			// Any exception from the setup above makes the method return false.
			success = false;
			Log.e(LOG_TAG, "Unable to start Nea retrieval!", e);
		}
		return success;
	}
	
	public State getState() {
		return state;
	}

	public int getNymiHandle() {
		return nymiHandle;
	}

	/**
	 * Returns true only when a pending task was found and cancelled.
	 */
	protected boolean cancelWaitTask() {
		boolean canceled = false;
		if (waitTask != null) {
			waitTask.cancel(false);
			waitTask = null;
			canceled = true;
		}
		return canceled;
	}
	
	
	/**
	 * Disconnections are filtered by handle, but errors are not, so any NCL error ends an
	 * in-progress retrieval.
	 */
	class MyNclCallback implements NclCallback {

		@Override
		public void call(NclEvent nclEvent, Object userData) {
			if (nclEvent instanceof NclEventDisconnection) {
				NclEventDisconnection disc = (NclEventDisconnection) nclEvent;
				if (disc.handle == nymiHandle) {
					// The handle is cleared before the listener is told, so the listener sees this
					// provider with handle -1.
					nymiHandle = -1;
					// onFailure is sent only while retrieval is in progress; finish runs in either
					// case.
					if (state == State.RETRIEVING_NEAS_COUNT || state == State.RETRIEVING_NEAS) {
						state = State.FAILED;
						cancelWaitTask();
						Log.e(LOG_TAG, "Enrol failed, state: " + state);
						if (listener != null)
							listener.onFailure(NeaProvider.this);
					}
					finish();
				}
			} else if (nclEvent instanceof NclEventError) {
				NclEventError err = (NclEventError) nclEvent;
				Log.e(LOG_TAG, "NCL failed: " + err.code + ", " + Ncl.getErrorCode());
				if (state == State.RETRIEVING_NEAS_COUNT || state == State.RETRIEVING_NEAS) {
					state = State.FAILED;
					cancelWaitTask();
					Log.e(LOG_TAG, "Enrol failed, state: " + state);
					if (listener != null)
						listener.onFailure(NeaProvider.this);
				}
				finish();
			}
		}
		
	}
	
	class MyAadCallback implements AadCallback {
		@Override
		public void call(NclEvent nclEvent, Object userData) {
			Log.d(LOG_TAG, toString() + ": " + nclEvent.getClass().getName());
			if (nclEvent instanceof NclEventNeas) {
				NclEventNeas neasEvent = (NclEventNeas) nclEvent;
				neaCount = neasEvent.neas;
				if (listener != null)
					listener.onNeaCountReceived(NeaProvider.this, neaCount);
				// A positive count starts a fresh list and requests index 0. A count of zero or
				// less completes at once with a null list.
				if (neaCount > 0) {
					neas = new ArrayList<NclNea>();
					state = State.RETRIEVING_NEAS;
					nca.getNea(nymiHandle, (byte) 0);
				} else {
					neas = null;
					state = State.SUCCEEDED;
					if (listener != null)
						listener.onNeaCompleted(NeaProvider.this, null);
					finish();
				}
				Log.d(LOG_TAG, "Neas: " + neaCount);
			} else if (nclEvent instanceof NclEventNea) {
				NclEventNea neaEvent = (NclEventNea) nclEvent;
				Log.d(LOG_TAG, "Nea: ");
				
				NclNea nea = neaEvent.getNea();
				neas.add(nea);
				if (listener != null)
					listener.onNeaReceived(NeaProvider.this, nea);
				
				// The next index requested is the current list size. For a count of 3, index 0 is
				// requested first; the replies bring the size to 1 and then 2, which request
				// indexes 1 and 2. The third reply brings the size to 3, which completes the
				// retrieval.
				if (neas.size() == neaCount) {
					state = State.SUCCEEDED;
					cancelWaitTask();
					if (listener != null)
						listener.onNeaCompleted(NeaProvider.this, neas);
					finish();
				} else {
					nca.getNea(nymiHandle, (byte) neas.size());
				}
			}
			
		}
		
	}

}
