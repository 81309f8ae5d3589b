/*
 * DeviceList is an ArrayList of device Items paired with a TreeMap keyed by address, so each
 * address appears at most once. add, remove and clear update the list and the map together. The
 * list also tracks one current item, set by the string constructor or by setCurrent. toString
 * writes one "addr,current,available,name" line per item, and the string constructor reads that
 * layout back.
 */
package com.jaltalin.remote;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class DeviceList extends ArrayList<DeviceList.Item> {
	private static final String TAG = DeviceList.class.getSimpleName();
	protected Map<String, Item> map = new TreeMap<>();
	private Item current;

	public DeviceList() {}

	public DeviceList(String s) {
		this();
		if (s != null) {
			StringTokenizer st = new StringTokenizer(s, "\n");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				// The layout is a 17-character address, a comma, the current flag at index 18, a
				// comma at 19, the available flag, then the name from index 22. For example,
				// "AA:BB:CC:DD:EE:FF,+,-,Oven" gives that address, current true and name "Oven".
				// The available flag is ignored, and every parsed item starts unavailable.
				if (token.length() > 20 && token.charAt(19) == ',') {
					boolean current = token.charAt(18) == '+';
					Item item = new Item(token.substring(0,17), token.substring(22), current, false);
					add(item);
					if (current) {
						// When several lines are marked '+', the last one becomes current.
						this.current = item;
					}
				}
			}
		}
	}

	/**
	 * Every flag is cleared, but the current field is left as it was, so getCurrent still returns
	 * the last current item.
	 */
	public void setPause() {
		for (int i = 0; i < size(); i++) {
			Item item = get(i);
			item.current = false;
			item.available = false;
		}
	}

	public boolean add(Item item) {
		Item a = map.get(item.addr);
		// For a known address, the stored object is updated in place, its list position is kept,
		// and false is returned.
		if (a == null) {
			Log.w(TAG, "add new item");
			map.put(item.addr, item);
			return super.add(item);
		} else {
			Log.w(TAG, "set old item");
			setItem(item.addr, item.name, item.current, item.available);
			return false;
		}
	}

	/**
	 * Returns the removed item, or null when i is out of range and nothing was removed.
	 */
	public Item remove(int i) {
		Item item = null;
		try {
			// get(i) throws before the map is touched, so a bad index leaves both the list and the
			// map unchanged.
			map.remove(get(i).addr);
			item = super.remove(i);
		} catch (Exception e) {
		}
		return item;
	}

	@Override
	public boolean remove(Object o) {
		if (!super.remove(o))
			return false;
		// The map key is removed only after the list removal succeeds, and the cast assumes o is
		// an Item.
		map.remove(((Item) o).addr);
		return true;
	}

	@Override
	public void clear() {
		map.clear();
		super.clear();
	}

	public Item getCurrent() {
		return current;
	}

	/**
	 * The stored item keeps its own current flag, so a freshly made item marks the current device
	 * available without unmarking it.
	 */
	public void setAvailable(Item item) {
		if (item != null && map.get(item.addr) != null) {
			Log.w(TAG, "set available : " + item.addr);
			setItem(item.addr, item.name, map.get(item.addr).current, true);
		}
	}

	/**
	 * An index outside 0..size()-1 clears every flag and leaves current null.
	 */
	public void setCurrent(int i) {
		current = null;
		for (int j = 0; j < size(); j++) {
			Item item = get(j);
			item.current = j == i;
			if (item.current) {
				current = item;
			}
		}
	}

	public void setCurrent(String addr) {
		if (addr != null) {
			current = null;
			for (int i = 0; i < size(); i++) {
				Item item = get(i);
				// If no item has this address, none ends up current and current stays null.
				item.current = addr.equals(item.addr);
				if (item.current) {
					current = item;
				}
			}
		} else {
			current = null;
			for (int i = 0; i < size(); i++) {
				Item item = get(i);
				item.current = false;
			}
		}
	}

	/**
	 * The address must already be in the map. The stored object is changed in place, so the list
	 * and any adapter rows see the change at once.
	 */
	public void setItem(String addr, String name, boolean current, boolean available) {
		Item item = map.get(addr);
		item.addr = addr;
		item.name = name;
		item.current = current;
		item.available = available;
	}

	public void setUnavailable(Item item) {
		if (map.get(item.addr) != null) {
			// The stored item's own current flag is kept; only availability changes.
			setItem(item.addr, item.name, map.get(item.addr).current, false);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Item item : this) {
			sb.append(item.addr);
			sb.append(',');
			sb.append(item.current ? '+' : '-');
			sb.append(',');
			sb.append(item.available ? '+' : '-');
			sb.append(',');
			sb.append(item.name);
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Each Item is mutable, and the same object is held in both the list and the map.
	 */
	public static class Item {
		public String addr;
		public String name;
		public boolean current;
		public boolean available;

		public Item(String addr, String name, boolean current, boolean available) {
			this.addr = addr;
			this.name = name;
			this.current = current;
			this.available = available;
		}
	}
}
