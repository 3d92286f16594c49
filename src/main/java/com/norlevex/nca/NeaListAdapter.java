/*
 * Holds a list of wrapped NclNea entries for a ListView: each row shows the entry's tag or name
 * and has an options button that passes its entry to the registered listener. addNea skips IDs
 * already listed, comparing hex strings case-insensitively, and removeNea drops the entry with the
 * same ID. Both lock on the adapter and then refresh the view. notifyDataSetChanged is overridden
 * so the base-class refresh goes through SystemUtils.runOnMainLooper. The inner Nea wrapper loads
 * its tag from the database when built and carries a selected flag that getSelectedItems reads.
 */
package com.norlevex.nca;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.norlevex.heartid.database.HeartIdDBHelper;
import com.norlevex.ncl.NclNea;
import com.norlevex.utils.SystemUtils;

import java.util.ArrayList;

/**
 * A basic adapter for list view to track down selected NEAs.
 */
public class NeaListAdapter extends BaseAdapter {

    /**
     * Receives the Nea whose options button was tapped in getView.
     */
    public interface OnItemClickedListener {
        public void onItemClicked(Nea nea);
    }

    /**
     * add, remove and getSelectedItems lock on the adapter while touching this list; getCount,
     * getItem and getView read it without the lock.
     */
    protected ArrayList<Nea> neas = new ArrayList<Nea>();

    protected Context context;

    protected OnItemClickedListener listener;

    public NeaListAdapter(Context context) {
        this.context = context;

    }

    /**
     * Replaces any earlier listener; with null, taps on the options button do nothing.
     */
    public void setOnRevokeItemListener(OnItemClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return neas.size();
    }

    @Override
    public Object getItem(int position) {
        // Past the end this returns null instead of throwing, e.g. with 3 entries position 3 gives
        // null.
        return neas.size() > position ? neas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position is the ID, so IDs shift when an entry is removed, which is why
        // hasStableIds returns false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is given; attachToRoot is false because the
        // ListView attaches the returned view itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.nea_item, parent, false);
        }
        TextView item = convertView.findViewById(R.id.item);
        Button options = convertView.findViewById(R.id.options);

        if (position < neas.size()) {
            final Nea nea = neas.get(position);
            // An empty tag read from the database would make getDisplayName return an empty
            // string, so the length check falls back to the NEA name here; a tag of "Work" shows
            // "Work".
            if (nea.getTag() != null && nea.getTag().length() > 0) {
                item.setText(nea.getDisplayName());
            } else {
                item.setText(nea.getNea().getName());
            }

            // A new listener is set on every bind so a recycled row reports the Nea at its current
            // position, not the one it showed before.
            options.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClicked(nea);
                    }
                }
            });
        } else {
            item.setText(null);
            options.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Add a NEA to list.
     * 
     * @param nea
     *            the NEA to add.
     */
    public void addNea(NclNea nea) {
        synchronized (this) {
            // If the same ID is already listed, the first entry keeps its tag and selection and
            // the new NclNea is dropped.
            boolean exist = false;
            for (Nea n : neas) {
                if (n.getNea().getId().toHexString()
                        .equalsIgnoreCase(nea.getId().toHexString())) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                neas.add(new Nea(nea));
            }
        }
        // Called outside the lock; the refresh itself is posted and may run after later changes.
        notifyDataSetChanged();
    }

    /**
     * Remove NEA from list.
     * 
     * @param nea
     *            the NEA to remove.
     */
    public void removeNea(Nea nea) {
        synchronized (this) {
            // Matching is by ID rather than by object, so a Nea wrapper built elsewhere for the
            // same NclNea still removes the listed entry; break stops the loop right after the
            // removal.
            for (int i = 0; i < neas.size(); i++) {
                Nea n = neas.get(i);
                if (n.getNea().getId().toHexString()
                        .equalsIgnoreCase(nea.getNea().getId().toHexString())) {
                    neas.remove(n);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Get the list of NEAs been selected.
     * 
     * @return the list of selected NEAs.
     */
    public ArrayList<NclNea> getSelectedItems() {
        // Stays null when no entry is selected, including an empty list, so callers get null
        // rather than an empty list.
        ArrayList<NclNea> result = null;
        synchronized (this) {
            for (Nea nea : neas) {
                if (nea.selected) {
                    if (result == null) {
                        result = new ArrayList<NclNea>();
                    }
                    result.add(nea.getNea());
                }
            }
        }
        return result;
    }
    
    /**
     * Customized NEA object, with selected flag for UI control.
     */
    class Nea {
        private NclNea nea;        
        private boolean selected;
        String tag;
        
        Nea(NclNea nea) {
            this.nea = nea;
            this.selected = false;
            // The tag is looked up by getId().toString(), while the duplicate checks use
            // toHexString; each wrapper built costs one database read.
            this.tag = HeartIdDBHelper.getHelper(context).getNeaTag(nea.getId().toString());
        }
        
        public boolean isSelected() {
            return selected;
        }
        
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
        
        public NclNea getNea() {
            return nea;
        }
        
        public String getTag() {
            return tag;
        }
        
        public void setTag(String tag) {
            // Blank or whitespace-only input is stored as null so getDisplayName falls back to the
            // NEA name; other input is stored untrimmed.
            if (tag == null || tag.trim().length() == 0) {
                this.tag = null;
            } else {
                this.tag = tag;
            }
        }
       
        public String getDisplayName() {
            return getTag() != null ? getTag() : getNea().getName();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public void notifyDataSetChanged() {
        // Calls super explicitly because calling notifyDataSetChanged here would re-enter this
        // override.
        SystemUtils.runOnMainLooper(new Runnable() {

            @Override
            public void run() {
                NeaListAdapter.super.notifyDataSetChanged();
            }
        });
    }
}
