/*
 * Adapter shows a DeviceList in an Android list view, with one row per item. The add, remove and
 * flag methods pass straight through to the list. None of them calls notifyDataSetChanged, so the
 * row views are only refreshed when the view redraws. getView inflates a row only when no recycled
 * view is given. It keeps the row's text views in a Holder stored in the view tag, and Holder.set
 * paints the item's name, its availability colour and its current marker.
 */
package com.jaltalin.remote;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Adapter extends BaseAdapter {
	private static final String TAG = Adapter.class.getSimpleName();
	private LayoutInflater inflater;
	private DeviceList list;

	public Adapter(Context context, DeviceList list) {
		super();

		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	public void addItem(DeviceList.Item item) {
		list.add(item);
	}

	public void removeItem(int position) {
		list.remove(position);
	}

	public void setAvailable(DeviceList.Item item) {
		list.setAvailable(item);
	}

	public void setCurrent(String addr) {
		list.setCurrent(addr);
	}

	public void setUnavailable(DeviceList.Item item) {
		// DeviceList.setUnavailable reads item.addr without a null check, so a null item is
		// dropped here instead.
		if (item != null) list.setUnavailable(item);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public DeviceList.Item getItem(int position) {
		return list.get(position);
	}

	public DeviceList getList() {
		return list;
	}

	public DeviceList.Item getCurrent() {
		return list.getCurrent();
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever an item above is removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		// A recycled view already carries its Holder in the tag, so findViewById runs only once
		// per inflated row.
		if (view == null) {
			view = inflater.inflate(R.layout.device_item, parent, false);
			holder = new Holder(view);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		DeviceList.Item item = list.get(position);
		holder.set(item);
		return view;
	}

	public void setPause() {
		list.setPause();
	}

	@Override
	public String toString() {
		return list.toString();
	}

	static final class Holder {
		TextView name;
		TextView current;

		Holder(View view) {
			current = view.findViewById(R.id.current);
			name = view.findViewById(R.id.name);
		}

		void set(DeviceList.Item item) {
			name.setText(item.name);
			// Available items are drawn in white and the rest in the inactive colour.
			name.setTextColor(item.available ? name.getContext().getResources().getColor(R.color.white) :
					name.getContext().getResources().getColor(R.color.inactive));
			// INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
			// change with the current flag.
			current.setVisibility(item.current ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
