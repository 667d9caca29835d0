/*
 * Builds the navigation drawer list from two server-fed lists, users and rooms, and connects the
 * drawer toggle to the action bar. setUp registers parser windows "0" and "1" with the VoxnetTask.
 * Each window's callback replaces its own list and calls makeItemList, which merges a caption plus
 * the items of each section that the setup dialog enables into one adapter. setUp must run before
 * invalidate, because setUp creates the list view, adapter and captions that invalidate uses.
 */
package dalnomex.voxnet;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import dalnomex.voxnet.VoxnetMenu.Item;

public class FragmentLeftDrawer extends Fragment {
	
	/*******************************
	 ** private member
	 *******************************/

	private VoxnetListAdapter adapter = null;
	private ListView listView = null;
	private List<Item> userList = null;
	private List<Item> roomList = null;
	private Item userCaption = null;
	private Item roomCaption = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		setHasOptionsMenu(true);
	}

	/**
	 * Rebuilds the list from scratch on each call: the user caption and users if the user section
	 * is enabled, then the room caption and rooms if the room section is enabled. With both
	 * sections disabled, the adapter gets an empty list.
	 */
	private void makeItemList() {
		List<Item> list = new ArrayList<Item> ();
		if (MainActivity.setupDialog.getShowUser()) {
			list.add(userCaption);
			list.addAll(userList);
			// When both sections show, the user caption and user entries have their icon URL and
			// action icon cleared. Because addAll copies references, this changes the Item objects
			// held in userList. Room items are added only after this loop, so they keep their
			// icons.
			if (MainActivity.setupDialog.getShowRoom()) {
				for (Item i : list)
					i.iconURL = i.icon_action = "";
			}
		}
		if (MainActivity.setupDialog.getShowRoom()) {
			list.add(roomCaption);
			list.addAll(roomList);
		}
		
		adapter.changeDataSet(list);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_drawer, container, false);
	}
	
	/*******************************
	 ** variables and functions for drawer navigation
	 *******************************/

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    /**
     * Returns false until setUp has supplied the drawer layout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, VoxnetTask voxnet_task, ImageChache imageLoader) {
		
		/**
		 * adding parser window for the user list
		 */
		
		voxnet_task.addWindow("0", new VoxnetParser.Window() {
			@Override
			public void onListChanged(List<Item> list) {
				// Refills the existing list instead of replacing it, then rebuilds the merged
				// drawer list.
				userList.clear();
				userList.addAll(list);
				makeItemList();
			}
		});
		
		/**
		 * adding parser window for the room list
		 */
		
		voxnet_task.addWindow("1", new VoxnetParser.Window() {
			@Override
			public void onListChanged(List<Item> list) {
				// Same pattern as the user window: only the room half changes, and the whole list
				// is rebuilt.
				roomList.clear();
				roomList.addAll(list);
				makeItemList();
			}
		});

		/**
		 * creating drawer view 
		 */
		
	    listView = (ListView) getActivity().findViewById(R.id.drawer_list_view);

        // Both lists start empty, so makeItemList can add all of them even before either window
        // has delivered data.
        userList = new ArrayList<Item> ();
    	roomList = new ArrayList<Item> ();
    	adapter = new VoxnetListAdapter(listView.getContext(), voxnet_task, imageLoader, false);
    	// Taps on drawer entries are handled by the VoxnetTask.
    	voxnet_task.setAdapterViewClickListener(listView);
    	
    	userCaption = new Item();
    	userCaption.type = VoxnetMenu.Type.caption;
    	userCaption.caption = getResources().getString(R.string.user);

    	roomCaption = new Item();
    	roomCaption.type = VoxnetMenu.Type.caption;
    	roomCaption.caption = getResources().getString(R.string.room);
    	
    	listView.setAdapter(adapter);

		mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    
                mDrawerLayout,                    
                R.drawable.ic_drawer,             
                R.string.navigation_drawer_open,  
                R.string.navigation_drawer_close  

        ) {
        };
        
        // syncState is posted so that it runs on a later pass of the UI thread, once the drawer
        // layout is ready, and the home icon then matches the drawer's open or closed state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // The toggle also listens to drawer open and close events, so the home icon follows the
        // drawer.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public void closeDrawer() {
        // Does nothing before setUp.
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
    }
       
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The toggle consumes the home-button tap that opens or closes the drawer; any other item
    	// goes to the default handling.
    	if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Re-reads the show-user and show-room settings through makeItemList, then redraws the list
	 * view.
	 */
	public void invalidate() {
		makeItemList();
		listView.invalidate();
	}
}
