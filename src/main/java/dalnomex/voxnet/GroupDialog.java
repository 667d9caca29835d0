/*
 * Dialog that shows a group list fed by the parser window whose id the caller passes, with a
 * volume rocker below the list. List taps are handled by the VoxnetTask. The rocker is built in
 * code and given an item whose action prefix is "menu:group:volume:".
 */
package dalnomex.voxnet;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

public class GroupDialog extends Dialog {
	
	/*******************************
	 ** private member
	 *******************************/

	private VoxnetListAdapter adapter = null;
	private ListView listView = null;
	
	public GroupDialog(VoxnetTask voxnet_task, ImageChache imageLoader, String windowId, Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_dialog);

		// Each list update from this window replaces the adapter's whole data set.
		voxnet_task.addWindow(windowId, new VoxnetParser.Window() {
			@Override
			public void onListChanged(List<VoxnetMenu.Item> list) {
				adapter.changeDataSet(list);
			}
		});
    	
		listView = (ListView)findViewById(R.id.voxnet_list_view);
		adapter = new VoxnetListAdapter(context, voxnet_task, imageLoader, false);
		listView.setAdapter(adapter);
		voxnet_task.setAdapterViewClickListener(listView);
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.volumeView);
		// The rocker is added in code to the volumeView layout rather than declared in the dialog
		// layout.
		VoxnetRocker rocker = new VoxnetRocker(context, voxnet_task);
		linearLayout.addView(rocker);
		VoxnetMenu.Item item = new VoxnetMenu.Item();
		item.action = "menu:group:volume:";
		rocker.setItem(item, false);
	}
}
