/*
 * MyFragment is a plain Fragment; its nested Listener declares callbacks for hidden-state changes,
 * start and cancel clicks, and device selection.
 */
package com.jaltalin.remote;

import android.support.v4.app.Fragment;

public class MyFragment extends Fragment {
	public interface Listener {
		void onHiddenChanged(MyFragment fragment);
		void onStartClick(int level, int time, byte[] instruction);
		void onCancelClick();
		void onDeviceSelected(String addr);
	}
}
