/*
 * Feeds a RecyclerView of payment cards, binding each card's brand icon, name, masked number,
 * validity date and a status line. It also tracks a set of selected row positions. clear and
 * addAll swap the list reference and send the matching range notifications. Selection state is
 * kept apart from the card list and keyed by position, so it does not follow cards when the list
 * changes.
 */
package pt.sapo.android.pay.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.myenum.CardVerificationStatus;
import pt.sapo.android.pay.utils.myenum.CardsImages;
import pt.sapo.android.paysdk.jsonobjects.CardObject;
import pt.sapo.mobile.android.sapokit.common.Log;

public class CardsAdapter extends
		RecyclerView.Adapter<CardsAdapter.ViewHolder> {
	private static final String TAG = CardsAdapter.class.getSimpleName();
	private List<CardObject.CardElementObject> mDataset;
	private Context context;
	/**
	 * Holds only the positions that are currently selected. Unselected positions are removed
	 * rather than stored as false, so its size is the selection count.
	 */
	private SparseBooleanArray selectedItems;
	private ArrayList<Integer> checkedPositions;

	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView icon1;
		TextView tv_name, tv_2, tv_3, tv_card_status;
		View v_delete;

		public ViewHolder(View v) {
			super(v);
			icon1 = ((ImageView) v.findViewById(android.R.id.icon1));
			tv_name = ((TextView) v.findViewById(android.R.id.text1));
			tv_2 = ((TextView) v.findViewById(android.R.id.text2));
			tv_3 = ((TextView) v.findViewById(R.id.text3));
			tv_card_status = ((TextView) v.findViewById(R.id.text4));
			v_delete = v.findViewById(R.id.deleteBtn);
		}
	}

	public CardsAdapter(Context context, List<CardObject.CardElementObject> myDataset) {
		mDataset = myDataset;
		this.context = context;

		selectedItems = new SparseBooleanArray();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.list_item_checkable_card, parent, false);

		ViewHolder vh = new ViewHolder(v);

		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		CardObject.CardElementObject object = mDataset.get(position);

		try {
			// The card type is upper-cased with Locale.ROOT before the enum lookup, so "visa"
			// becomes "VISA" under any device locale. A null type or a name with no matching
			// constant throws, and the row falls back to the placeholder icon.
			holder.icon1.setImageResource(CardsImages.valueOf(
					object.getType().toUpperCase(Locale.ROOT)).getResIdCardList());
			holder.tv_name.setBackgroundColor(context.getResources().getColor(
					CardsImages.valueOf(object.getType().toUpperCase(Locale.ROOT))
							.getResIdBkgColour()));
		} catch (Exception e) {
			holder.icon1.setImageResource(R.drawable.card_placeholder);
		}

		holder.tv_name.setText(object.getName());

		holder.tv_2.setText(context.getString(R.string.card_num_aste,
				object.getLast4()));
		holder.tv_3.setText(context.getString(R.string.card_validate_date,
				object.getValdate()));
			
		// Stays null when the verification status is null or has no matching constant; the error
		// is logged and the status line is cleared further down.
		CardVerificationStatus cardStatus = null;
		try {
			cardStatus = CardVerificationStatus.valueOf(object
					.getVerification_status().toUpperCase(Locale.ROOT));
		} catch (Exception e) {
			Log.e(TAG, "Could not get card verification status: ", e);
		}
		
		
		// The bound position is written as the tag on every bind because holders are recycled
		// across rows. Code that only has the delete or status view can read the row back from it.
		holder.v_delete.setTag(position);
		holder.tv_card_status.setTag(position);

		// Expiry takes precedence: an expired card shows the expired label whatever its
		// verification status.
		if (object.isExpired()) {
			holder.tv_card_status.setText(context
					.getString(R.string.card_state_expired));
			holder.tv_card_status.setTextColor(context.getResources().getColor(
					R.color.colour_32));
		} else {
			
			if(cardStatus != null){
				holder.tv_card_status.setText(cardStatus.getResIdString());
				holder.tv_card_status
						.setTextColor(context.getResources().getColor(
								cardStatus.getResIdColour()));
			}
			else{
				// The status text is cleared and the default colour is set on this path.
				holder.tv_card_status.setText("");
				holder.tv_card_status.setTextColor(context.getResources().getColor(
						R.color.colour_7));
				
			}
		}

	}

	@Override
	public int getItemCount() {
		return mDataset.size();
	}

	public void clear() {
		// The count is read before the list is swapped, so the removal notice covers every old
		// row. The caller's list itself is left untouched.
		int itemCount = mDataset.size();
		mDataset = new ArrayList<CardObject.CardElementObject>();
		this.notifyItemRangeRemoved(0, itemCount);
	}

	public void addAll(List<CardObject.CardElementObject> cardElementObjects) {
		// Keeps a reference to the given list rather than a copy, and announces all of it as
		// inserted from position 0. That matches the view only when the adapter was empty, as
		// after clear.
		mDataset = cardElementObjects;
		this.notifyItemRangeInserted(0, mDataset.size());
	}

	public ArrayList<Integer> getCheckedPositions() {
		return null;
	}

	/**
	 * Indicates the item at the position selected/unselected
	 * 
	 * @param pos
	 *            Position of the item to toggle the selection state
	 */
	public void toggleSelection(int pos) {
		// get with a default of false treats an unknown position as unselected, so the first
		// toggle selects it and the second deletes the entry.
		if (selectedItems.get(pos, false)) {
			selectedItems.delete(pos);
		} else {
			selectedItems.put(pos, true);
		}
		notifyItemChanged(pos);
	}

	/**
	 * Clear the selected items
	 */
	public void clearSelections() {
		selectedItems.clear();
		notifyDataSetChanged();
	}

	/**
	 * Count the selected items
	 * 
	 * @return Selected items count
	 */
	public int getSelectedItemCount() {
		return selectedItems.size();
	}

	/**
	 * Indicates the list of selected items
	 * 
	 * @return List of selected item positions
	 */
	public List<Integer> getSelectedItems() {
		List<Integer> items = new ArrayList<Integer>(selectedItems.size());
		// SparseBooleanArray keeps its keys sorted, so the positions come back in ascending order.
		for (int i = 0; i < selectedItems.size(); i++) {
			items.add(selectedItems.keyAt(i));
		}
		return items;
	}

}
