/*
 * Shows the main browse list from parser window "4" as either a grid or a list, with a path label
 * above it. Every list update goes to two adapters, one per view, and updateConfiguration uses
 * MainActivity.showAsGrid to choose which view is visible. setUp must be called before
 * onCreateView, which needs the VoxnetTask and the image cache. setRetainInstance keeps the
 * fragment object across configuration changes, while its views are inflated again.
 */
package dalnomex.voxnet;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.List;

public class FragmentMainBrowser extends Fragment {
	
	/*******************************
	 ** private member
	 *******************************/

	private VoxnetTask voxnetTask = null;
	private ImageChache imageLoader = null;
	
	private VoxnetListAdapter gridViewAdapter = null;
	private VoxnetListAdapter listViewAdapter = null;
	
	private AbsListView gridView = null;
	private AbsListView listView = null;
	private TextView textViewPath = null;
	/**
	 * Static, so the path callback works with whichever view was inflated last.
	 */
	private static View view;
	
	public void setUp(VoxnetTask voxnet_task, ImageChache imageLoader) {
		this.voxnetTask = voxnet_task;
		this.imageLoader = imageLoader;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_main_browser, container, false);
		/**
		 * adding parser window for the browser list
		 */
		
		voxnetTask.addWindow("4", new VoxnetParser.Window() {
			@Override
			public void onListChanged(List<VoxnetMenu.Item> list) {
				// Both adapters get the new list, so the view shown after a switch is current.
				gridViewAdapter.changeDataSet(list);
				
				listViewAdapter.changeDataSet(list);
			}
			
			@Override
			public void onPathInformation(String text) {
				// Looks the label up again in the current view instead of using the textViewPath
				// field.
				TextView textViewPath = (TextView)view.findViewById(R.id.text_path);
				textViewPath.setText(text);				
			}

			@Override
			public void onListScrollTo(final int top) {
				// Both views move to the same position, so switching between grid and list keeps
				// the place. The selection is posted to run on a later pass of the UI thread.
				gridView.clearFocus();
				gridView.post(new Runnable() {
					@Override
					public void run() {
						gridView.setSelection(top);
					}
				});
				listView.clearFocus();
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.setSelection(top);
					}
				});
			}
		});
		
		// The grid adapter is created with true and the list adapter with false; otherwise the two
		// adapters are set up the same way.
		gridViewAdapter = new VoxnetListAdapter(view.getContext(), voxnetTask, imageLoader, true);
		gridView = (AbsListView)view.findViewById(R.id.grid_view);
		gridView.setAdapter(gridViewAdapter);
		
		voxnetTask.setAdapterViewClickListener(gridView);
		// Both views report scrolling under window "4", the same id the list data comes from.
		voxnetTask.setAdapterViewScrollListener(gridView, "4");

		listViewAdapter = new VoxnetListAdapter(view.getContext(), voxnetTask, imageLoader, false);
		listView = (AbsListView)view.findViewById(R.id.list_view);
		listView.setAdapter(listViewAdapter);
				
		voxnetTask.setAdapterViewClickListener(listView);
		voxnetTask.setAdapterViewScrollListener(listView, "4");

		textViewPath = (TextView)view.findViewById(R.id.text_path);
		
    	updateConfiguration();
	
		return view;
	}
	
	public void updateConfiguration() {
		// Exactly one of the two views is visible; call this again after showAsGrid changes.
		if (MainActivity.showAsGrid) {
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
		}
		else {
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		}
	}
	
}
