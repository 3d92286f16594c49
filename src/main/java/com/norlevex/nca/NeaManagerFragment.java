/*
 * Fragment that flips between a list of NEAs and an options view for one NEA, where the user can
 * edit its tag or revoke it. refreshNeas starts a NeaProvider retrieval. On completion or timeout
 * the fragment builds a new adapter, leaves out the NEA matching the model's provision ID, and
 * installs the adapter on the main looper. A revoke tap opens a confirmation dialog that leads to
 * revokeNea. revokeNea either issues the revoke through the Nca instance or, when no band is
 * connected, keeps the NEA in pendingRemoval and reports the failure to the hosting activity. The
 * two inner callbacks registered with Nca settle neaToDelete and pendingRemoval on revocation,
 * error or disconnection, and endListenToNca unregisters them.
 */
package com.norlevex.nca;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norlevex.heartid.database.HeartIdDBHelper;
import com.norlevex.heartid.model.HeartIdModel;
import com.norlevex.ncl.Ncl;
import com.norlevex.ncl.NclCallback;
import com.norlevex.ncl.NclErrorCode;
import com.norlevex.ncl.NclEvent;
import com.norlevex.ncl.NclEventDisconnection;
import com.norlevex.ncl.NclEventError;
import com.norlevex.ncl.NclEventRevocation;
import com.norlevex.ncl.NclNea;
import com.norlevex.ncu.AadCallback;
import com.norlevex.ncu.Nca;
import com.norlevex.ncu.Nymi;
import com.norlevex.utils.SystemUtils;

import java.util.Arrays;
import java.util.List;

public class NeaManagerFragment extends Fragment implements NeaProvider.NeaListener {

    protected static final String LOG_TAG = "NCA NEA Management";
   
    /**
     * Child NEA_LIST_VIEW_INDEX is the list and child NEA_OPTION_VIEW_INDEX is the options view
     * for one NEA.
     */
    protected ViewFlipper view;
    
    protected View discoverMore;
    
    protected View neaHome;
    
    protected ListView neaList;
    
    protected TextView itemName;
    
    protected EditText customTag;
    
    protected View revokeNea;
    
    /**
     * The tag the selected NEA had when its options opened; the text watcher and saveNeaTag
     * compare against it to decide whether the reset control neaHome is shown.
     */
    protected String originalTag;
    
    protected NeaListAdapter adapter;
    
    /**
     * -1 means no usable band: revokeNea treats it as not connected, and the disconnection and
     * error callbacks set it back to -1.
     */
    protected int nymiHandle = -1;
    
    protected HeartIdModel model;
    
    /**
     * One timestamp shared by the tag save, the revoke buttons and the list-item revoke, so a tap
     * within Constants.DOUBLE_CLICK_TIME of an earlier recorded action is ignored.
     */
    protected long lastClickTime;
    
    protected NeaProvider provider;
    
    /**
     * The NEA shown in the options view; showNeaList sets it back to null when returning to the
     * list.
     */
    protected NeaListAdapter.Nea neaToSet;
    
    /**
     * An NEA whose revoke could not be sent for lack of a connected band; revokePendingNea or the
     * next onNeaCompleted retries it.
     */
    protected NeaListAdapter.Nea pendingRemoval;
    
    /**
     * The NEA whose revoke has been sent and not yet settled; the Nca callbacks clear it or move
     * it to pendingRemoval.
     */
    protected NeaListAdapter.Nea neaToDelete;
    
    protected MyNclCallback nclCallback;
    
    protected MyAadCallback aadCallback;
    
    protected Nca nca;
    
    protected NeaManagementManager manager;
    
    protected static final boolean ENABLE_AUTO_NAME = false;

    protected static final int NEA_OPTION_VIEW_INDEX = 1;

    protected static final int NEA_LIST_VIEW_INDEX = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {  
        // The layout's root must be a ViewFlipper, or this cast throws.
        view = (ViewFlipper) inflater.inflate(R.layout.nea_manager, null);
        return view;             
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null check makes this setup run once across repeated onStart calls; the hosting
        // activity must implement NeaManagementManager or the cast throws ClassCastException.
        if (neaList == null) {
            manager = (NeaManagementManager) getActivity();
            neaList = view.findViewById(R.id.neaList);            
            neaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                    // The adapter's getItem returns the Nea wrapper, or null past the end.
                    showNeaOptions((NeaListAdapter.Nea) parent.getItemAtPosition(position));
                }
            });
            discoverMore = view.findViewById(R.id.goOnline);
            discoverMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Ignored within DOUBLE_CLICK_TIME of the last tag save, revoke tap or
                    // list-item revoke.
                    if (System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME) {                               
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://store.example/#apps"));
                        startActivity(browserIntent);
                    }
                }
                
            });
        }
    }
    
    /**
     * view must be the tag EditText, as the casts require. If the trimmed text differs from the
     * current tag, the tag is replaced, the title refreshed and the text written to the database.
     * For example, a null tag with text "  " trims to "", which differs from null, so setTag
     * stores null and the database gets an empty string.
     */
    protected void saveNeaTag(View view) {
        if (neaToSet != null) {
            if (!((EditText) view).getText().toString().trim().equals(neaToSet.getTag())) {
                neaToSet.setTag(((EditText) view).getText().toString().trim());    
                itemName.setText(neaToSet.getDisplayName());
                HeartIdDBHelper.getHelper(getActivity()).setNeaTag(neaToSet.getNea().getId().toString(), 
                        customTag.getText().toString().trim());
                // The reset control stays visible only while the saved tag differs from the one
                // held when the options opened.
                neaHome.setVisibility(TextUtils.equals(neaToSet.getTag(), originalTag) ? View.INVISIBLE : View.VISIBLE);
            }
        }
        // The keyboard is hidden even when nothing changed.
        SystemUtils.hideSoftKeyboard(customTag);
    }

    @Override
    public void onDestroy() {
        // Removes both callbacks from Nca before the fragment goes away.
        endListenToNca();
        super.onDestroy();
    }

    protected void showNeaOptions(final NeaListAdapter.Nea nea) {
        // itemName is null only before the first call, so view lookups and listener wiring happen
        // once and later calls only rebind the fields.
        if (itemName == null) {
            itemName = view.findViewById(R.id.itemName);
            customTag = view.findViewById(R.id.customTag);
            neaHome = view.findViewById(R.id.neaHome);
            revokeNea = view.findViewById(R.id.revoke);            
            
            customTag.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {                
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    if (neaToSet != null) {
                        // When originalTag is null, even an empty field does not match, because
                        // "".equals(null) is false, so the reset control is shown.
                        if (s.toString().trim().equals(originalTag)) {
                            neaHome.setVisibility(View.INVISIBLE);
                        } else {
                            neaHome.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            
            View.OnKeyListener keyListener = new View.OnKeyListener() {
                
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean result = false;
                    // Only Enter key-down saves; returning true consumes it so the field does not
                    // also handle the key, and the recorded time makes a revoke tap right after it
                    // ignored.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        lastClickTime = System.currentTimeMillis();
                        saveNeaTag(v);
                        result = true;
                    }
                    return result;
                }
            };
          
            customTag.setOnKeyListener(keyListener);

            neaHome.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {               
                    // Puts back the tag held when the options opened; setText re-runs the watcher,
                    // which can show the control again when originalTag is null, hence the
                    // explicit hide after it.
                    neaToSet.setTag(originalTag);
                    itemName.setText(neaToSet.getDisplayName());
                    customTag.setText(neaToSet.getTag());
                    neaHome.setVisibility(View.INVISIBLE);
                }                
            });
            
            revokeNea.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Ignored when no NEA is shown or when tapped within DOUBLE_CLICK_TIME of the
                    // last recorded action.
                    if (neaToSet != null && (System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME)) {
                        lastClickTime = System.currentTimeMillis();
                        showRevokeNea(neaToSet);
                    }
                }
            });
        }
        // Assigned before setText so the text watcher sees a selected NEA while the field is
        // filled.
        neaToSet = nea;
        itemName.setText(nea.getDisplayName());
        customTag.setText(originalTag = nea.getTag());  
        // Must follow setText: the watcher fires during setText and, for a null tag, shows the
        // reset control because the empty text never equals originalTag.
        neaHome.setVisibility(View.INVISIBLE);
        
        if (NEA_OPTION_VIEW_INDEX != view.getDisplayedChild()) {
            view.setDisplayedChild(NEA_OPTION_VIEW_INDEX);
        }
        
        // The host is told only after the options view is filled and displayed.
        manager.onShowNeaOptions(nea);
    }

    /**
     * Refresh the NEA information on UI.
     * 
     * @param handle
     *            the nymi handle.
     * @param model
     *            the {@link HeartIdModel}.
     */
    public void refreshNeas(int handle, HeartIdModel model) {
        // Clears any revoke in flight but keeps pendingRemoval, so onNeaCompleted can retry it
        // once the list arrives.
        this.neaToDelete = null;
        this.nymiHandle = handle;
        this.model = model;
        provider = new NeaProvider(getActivity(), handle);
        // Results come back through the NeaListener methods of this fragment.
        provider.retrieveNeas(this, model, 2000);
        // view is null if this runs before onCreateView, and then the flip is skipped.
        if (view != null && NEA_LIST_VIEW_INDEX != view.getDisplayedChild()) {
            view.setDisplayedChild(NEA_LIST_VIEW_INDEX);
        }
    }
    
    /**
     * Counts and single NEAs are ignored; the list is built only from the full result in
     * onNeaCompleted.
     */
    @Override
    public void onNeaCountReceived(NeaProvider provider, int count) {
        
    }

    @Override
    public void onNeaReceived(NeaProvider provider, NclNea nea) {
        
    }

    @Override
    public void onNeaCompleted(NeaProvider provider, List<NclNea> neas) {
        // A deferred revoke is retried with fresh callbacks and the handle of the connected band;
        // otherwise listening to Nca ends.
        if (pendingRemoval != null) {
            revokeNea(startListenToNca(), nca.getConnectedNymiHandle(), pendingRemoval);
        } else {
            endListenToNca();
        }
        // A new adapter is built on every completion, so entries from an earlier retrieval are not
        // carried over.
        adapter = new NeaListAdapter(getActivity());
        adapter.setOnRevokeItemListener(new NeaListAdapter.OnItemClickedListener() {
            
            @Override
            public void onItemClicked(final NeaListAdapter.Nea nea) {
                if (System.currentTimeMillis() - lastClickTime > Constants.DOUBLE_CLICK_TIME) {
                    lastClickTime = System.currentTimeMillis();
                    showRevokeNea(nea);
                }                    
            }
        });
                
        if (neas != null) {
            for (NclNea nea : neas) {
                // Skips the NEA whose ID, converted by Nymi.getProvisionIdBytes, equals the
                // model's provision Nymi ID byte for byte; model must have been set by refreshNeas
                // first.
                if (!Arrays.equals(model.getProvision().getNymiId(), 
                        Nymi.getProvisionIdBytes(nea.getId()))) {
                    adapter.addNea(nea);
                }
            }
        }
        // The visibility change and setAdapter are posted to the main looper because this callback
        // may run on another thread. The list gets the adapter filled here, not one a later
        // completion is still filling.
        final NeaListAdapter filled = adapter;
        SystemUtils.runOnMainLooper(new Runnable() {

            @Override
            public void run() {
                // An empty result hides the list instead of showing an empty one.
                if (filled != null && filled.getCount() > 0) {
                    neaList.setVisibility(View.VISIBLE);
                } else {
                    neaList.setVisibility(View.GONE);
                }
                neaList.setAdapter(filled);
            }
            
        });
    }
    
    /**
     * Earlier callbacks are removed before new ones are added, so events are not delivered twice.
     * If getInstance throws IllegalStateException, the error is logged and the previous nca field
     * is returned, which may be null.
     */
    protected Nca startListenToNca() {
        try {
            nca = Nca.getInstance();
            if (nclCallback != null) {
                nca.removeCallback(nclCallback);
            }
            if (aadCallback != null) {
                nca.removeCallback(aadCallback);
            }
            nclCallback = new MyNclCallback();
            nca.addCallback(nclCallback);
            aadCallback = new MyAadCallback();
            nca.addCallback(aadCallback);
        } catch (IllegalStateException ise) {
            Log.e(LOG_TAG, "Unable to get NCA instance, has NCA session " + 
                    "started?");
        }
        return nca;
    }

    /**
     * Show NEA list on UI.
     * 
     * @return true if NEA list is shown, otherwise false.
     */
    public boolean showNeaList() {
        // false means the list was already shown and nothing changed.
        boolean result = false;
        if (customTag != null) {
            SystemUtils.hideSoftKeyboard(customTag);
        }
        if (view.getDisplayedChild() != NEA_LIST_VIEW_INDEX) {
            view.setDisplayedChild(NEA_LIST_VIEW_INDEX);            
            if (neaToSet != null) {
                // A tag still being edited is saved when leaving the options view, then the
                // selection is cleared.
                saveNeaTag(customTag);
                neaToSet = null;
            } 
            if (adapter != null) { 
                // Refreshes the rows so a changed tag shows in the list.
                adapter.notifyDataSetChanged();
            }
            manager.onShowNeaList();
            result = true;
        }
        return result;
    }

    protected void endListenToNca() {
        // Does nothing when not listening; nca is cleared so the next start fetches the instance
        // again.
        if (nca != null) {
            if (nclCallback != null) {
                nca.removeCallback(nclCallback);
                nclCallback = null;
            }
            if (aadCallback != null) {
                nca.removeCallback(aadCallback);
                aadCallback = null;
            }
            nca = null;
        }
    }
    
    /**
     * Stop NEA manager to release resources.
     */
    public void stop() {
        endListenToNca();
        ProgressDialog.hideProgress();
    }

    /**
     * A timeout is handled as completion with the NEAs received so far, once the listeners are
     * removed; a pending revoke then registers its own.
     */
    @Override
    public void onNeaTimeout(NeaProvider provider, List<NclNea> neas) {
        endListenToNca();
        onNeaCompleted(provider, neas);
    }

    @Override
    public void onFailure(NeaProvider provider) {
        // The host hears of the failure before the callbacks are removed.
        manager.onRetrieveNeaFailed();
        endListenToNca();
    }

    @Override
    public void onDisconnected(NeaProvider provider) {
        endListenToNca();        
    }
    
    /**
     * Revoke the NEA that is pending removal, if any.
     * 
     * @param nca
     *            the {@link Nca} instance.
     * @param nymiHandle
     *            the handle of connected Nymi band.
     */
    public void revokePendingNea(Nca nca, int nymiHandle) {
        // Does nothing when no revoke is deferred or no Nca instance is given.
        if (nca != null && this.pendingRemoval != null) {
            revokeNea(nca, nymiHandle, pendingRemoval);
        }
    }
    
    /**
     * Revoke a NEA which is selected. If the Nymi band is not connected, the
     * NEA is kept as pending removal and the manager is notified of the
     * failure.
     * 
     * @param nca
     *            the {@link Nca} instance. If null, it will reuse previous
     *            instance.
     * @param nymiHandle
     *            the handle of connected Nymi band.
     * @param nea
     *            the selected NEA item.
     */
    public void revokeNea(Nca nca, int nymiHandle, final NeaListAdapter.Nea nea) {
        if (nea != null) {
            // With no instance given, the stored one is used, and it is fetched first if missing.
            if (nca == null) {
                if (this.nca == null) {
                    this.nca = Nca.getInstance();
                }
                nca = this.nca;
            }
            // With no usable band, the NEA becomes pending and the host is told. Otherwise it
            // becomes the revoke in flight, the callbacks are registered, a progress dialog is
            // shown, and only then is the revoke sent, so events raised by it find the callbacks
            // in place.
            if (nymiHandle == -1 || !nca.isConnected(nymiHandle)) {
                this.pendingRemoval = nea;
                manager.onRevokeNeaFailed(nea);
            } else {
                this.neaToDelete = nea;
                this.pendingRemoval = null;
                this.nymiHandle = nymiHandle;
                startListenToNca();
                ProgressDialog.showProgress(
                    getActivity(), null,
                    getString(R.string.removing_nea, nea.getDisplayName()));
                nca.revokeNea(nymiHandle, nea.getNea().getId());
            }
        }
    }
    
    protected void showRevokeNea(final NeaListAdapter.Nea nea) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(R.string.revoke_confirm_title).setMessage(
            getString(R.string.confirm_remove_nea, nea.getDisplayName()))
            .setPositiveButton(R.string.revoke, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User taps Yes. Go delete!
                    startListenToNca();
                    if (nca == null) {
                        nca = Nca.getInstance();
                    }
                    // Uses the connected band's handle, so an unconnected band defers the revoke
                    // here before revokeNea is reached.
                    if (!nca.isConnected(nca.getConnectedNymiHandle())) {
                        pendingRemoval = nea;
                        manager.onRevokeNeaFailed(nea);
                    } else {
                        revokeNea(nca, nca.getConnectedNymiHandle(), nea);
                    }
                    // The dialog is dismissed in both branches.
                    dialog.dismiss();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User taps no, clicking no leaves the dialog.
                    dialog.dismiss();
                }
            });
    
        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    class MyNclCallback implements NclCallback {

        @Override
        public void call(NclEvent event, Object userData) {
            if (event instanceof NclEventDisconnection) {
                // Only a disconnection of the band in use matters: a revoke in flight becomes
                // pending, the host is told, and the handle is reset.
                if (((NclEventDisconnection) event).handle == nymiHandle) {
                    Log.e(LOG_TAG, "NCL disconnected!");
                    if (neaToDelete != null) {
                        pendingRemoval = neaToDelete;
                        manager.onRevokeNeaFailed(neaToDelete);
                        neaToDelete = null;
                    }
                    nymiHandle = -1;
                    endListenToNca();
                }
            } else if (event instanceof NclEventError) {
                Log.e(LOG_TAG, "NCL failed: " + 
                        ((NclEventError) event).code + ", " + 
                        Ncl.getErrorCode());
                // A BAD_VALUE error during a revoke is treated as the NEA having already been
                // revoked, so it is removed from the list just as on success; any other error
                // makes the revoke pending again.
                if (NclErrorCode.NCL_ERROR_BAD_VALUE == ((NclEventError) event).code && neaToDelete != null) {
                    Log.e(LOG_TAG, "NCL Nea has already been revoked.");
                    SystemUtils.runOnMainLooper(new Runnable() {

                        @Override
                        public void run() {
                            // Runs on the main looper because it changes the adapter, the progress
                            // dialog and the flipper; neaToDelete is read when the runnable runs,
                            // not when it is posted.
                            adapter.removeNea(neaToDelete);
                            ProgressDialog.completeProgress(
                                    null,
                                    getString(
                                            R.string.removed_nea, 
                                            neaToDelete.getDisplayName()), 
                                    R.drawable.success,
                                    null, 
                                    null);   
                            neaToDelete = null;
                            pendingRemoval = null;
                            if (view.getDisplayedChild() != NEA_LIST_VIEW_INDEX) {
                                view.setDisplayedChild(NEA_LIST_VIEW_INDEX);
                            }    
                        }
                    });
                } else {
                    if (neaToDelete != null) {
                        pendingRemoval = neaToDelete;
                        manager.onRevokeNeaFailed(neaToDelete);
                        neaToDelete = null;
                    }
                }
                // After any error the handle is reset and listening ends, so a later revoke has to
                // register again.
                nymiHandle = -1;
                endListenToNca();
            } 
        }  
    }
    
    class MyAadCallback implements AadCallback {

        @Override
        public void call(NclEvent event, Object userData) {
            // A revocation event settles the revoke in flight and is ignored when none is
            // recorded.
            if (event instanceof NclEventRevocation) {
                if (neaToDelete != null) { 
                    Log.e(LOG_TAG, "NCL Nea revoked.");
                    SystemUtils.runOnMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            adapter.removeNea(neaToDelete);
                            ProgressDialog.completeProgress(
                                    null,
                                    getString(
                                            R.string.removed_nea, 
                                            neaToDelete.getDisplayName()), 
                                    R.drawable.success,
                                    null, 
                                    null);   
                            neaToDelete = null;
                            pendingRemoval = null;
                            if (view.getDisplayedChild() != NEA_LIST_VIEW_INDEX) {
                                view.setDisplayedChild(NEA_LIST_VIEW_INDEX);
                            }    
                        }                        
                    });
                    // Runs right away, before the posted runnable removes the entry and clears
                    // neaToDelete.
                    endListenToNca();
                }
            } 
        }
    }
}
