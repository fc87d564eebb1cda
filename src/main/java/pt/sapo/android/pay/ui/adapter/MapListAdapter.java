/*
 * Backs a RecyclerView list of points of interest, showing one placeholder row when there is
 * nothing to show. The list can be grown with add, emptied with clear, or swapped or dropped with
 * reset, and each of these notifies the view. getItemViewType and getItemCount share one test, a
 * null or empty list, so they return the placeholder type and a count of one together. Binding a
 * row fills in its name, category and service icon and stores the Poi on the holder. A click on
 * the holder later opens the details Intent for that Poi, using the static context.
 */
package pt.sapo.android.pay.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.MapUtils;
import pt.sapo.android.pay.utils.ui.RobotoRegularTextView;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.Poi;
import pt.sapo.android.sapokit.analytics.Log;

public class MapListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "MapListAdapter";
    /**
     * The view type for the placeholder row; it differs from the 0 that RecyclerView.Adapter
     * returns by default for every other row.
     */
    private static final int EMPTY_VIEW = 10;
    private List<Poi> listOfPois = new ArrayList<>();
    /**
     * Each constructor overwrites this shared static, so it holds the context of the most recently
     * built adapter; ViewHolderMap is a static nested class and reads it here to start activities.
     */
    public static Context context;

    public MapListAdapter(Context context, final Poi[] listOfPois) {
        this.context = context;
        if (listOfPois != null) {
            // Copies the array's references into the adapter's own list, so replacing slots of the
            // caller's array later does not change the rows.
            Collections.addAll(this.listOfPois, listOfPois);
        }
    }

    public void add(final Poi[] listOfPois) {
        if (listOfPois != null) {
            // After reset(null) the list is null, so it is recreated here before the entries are
            // appended.
            if (this.listOfPois == null) this.listOfPois = new ArrayList<>();
            Collections.addAll(this.listOfPois, listOfPois);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        // A new list is assigned rather than the old one cleared, so a list obtained earlier
        // through getListOfPois keeps its entries.
        listOfPois = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * A non-null array replaces the current entries. A null array drops the list, and the adapter
     * then shows the placeholder row.
     */
    public void reset(final Poi[] newListOfPois) {
        if(newListOfPois != null) {
            listOfPois = new ArrayList<>();
            Collections.addAll(listOfPois, newListOfPois);
        } else listOfPois = null;
        reset();
    }

    private void reset() {
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; it is null after reset(null), and a caller must notify
     * the adapter after changing it.
     */
    public List<Poi> getListOfPois() {
        return listOfPois;
    }

    @Override
    public int getItemViewType(int position) {

        // With an empty or null list only position 0 exists (see getItemCount), and it gets the
        // placeholder type.
        return (listOfPois == null || listOfPois.size() == 0) ? EMPTY_VIEW : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        if (viewType == EMPTY_VIEW) {
            return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.map_list_row_empty, parent, false));
        }
        return new ViewHolderMap(LayoutInflater.from(parent.getContext()).inflate(R.layout.map_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The placeholder row has nothing to bind.
        if (holder instanceof EmptyViewHolder) return;
        // Any exception while binding, such as a Poi without details, is logged, and the row keeps
        // whatever it had been given before the failure.
        try {
            Poi poi = listOfPois.get(position);
            if (poi != null) {
                ((ViewHolderMap) holder).setCurrentPoi(poi);
                // The distance is recomputed on every bind and stored on the Poi itself, so it
                // tracks the latest position given by MapUtils.
                poi.setDistance(MapUtils.computeDistanceToMe(poi.getPosition()));
                ((ViewHolderMap) holder).poiName.setText(poi.getName());
                ((ViewHolderMap) holder).poiType.setText(poi.getCategory());
                Poi.MeoWalletStore meoWalletStore = poi.getDetails().getDetails().getMeoWalletStore();
                // The icon is only replaced for points that carry wallet store data.
                if (meoWalletStore != null) {
                    ((ViewHolderMap) holder).poiIcon.setImageResource(Poi.PoiService.getPoiServiceByName(meoWalletStore.getServices()).getListResId());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onBindViewHolder", e);
        }
    }

    @Override
    public int getItemCount() {
        // one row for the empty view when there is nothing to show
        return (listOfPois == null || listOfPois.size() == 0) ? 1 : listOfPois.size();
    }


    public static class ViewHolderMap extends RecyclerView.ViewHolder implements View.OnClickListener {
        RobotoRegularTextView poiName;
        RobotoRegularTextView poiType;
        RobotoRegularTextView poiDistance;
        ImageView poiIcon;
        Poi currentPoi;

        public ViewHolderMap(View itemView) {
            super(itemView);
            poiName = (RobotoRegularTextView) itemView.findViewById(R.id.poi_name);
            poiType = (RobotoRegularTextView) itemView.findViewById(R.id.poi_type);
            poiDistance = (RobotoRegularTextView) itemView.findViewById(R.id.poi_distance);
            poiIcon = (ImageView) itemView.findViewById(R.id.poi_icon);
            itemView.setOnClickListener(this);
        }

        /**
         * Called on every bind, so a click always refers to the Poi the row currently shows.
         */
        public void setCurrentPoi(Poi poi) {
            currentPoi = poi;
        }

        @Override
        public void onClick(final View v) {
            Intent intent = MapUtils.getIntentToPoiDetails(context, currentPoi);
            // A null Intent means no details screen is opened.
            if (intent != null) context.startActivity(intent);
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(final View itemView) {
            super(itemView);
        }

    }
}
