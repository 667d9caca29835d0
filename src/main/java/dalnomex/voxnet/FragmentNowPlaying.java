/*
 * Shows the current player from parser window "3": track lines, transport buttons, artwork,
 * service logo and a queue list. onCreateView registers one window callback for list, scroll and
 * player updates, and a second one under the same id for artwork URLs. Button taps send the
 * button's command word appended to the player item's action. Player state from onPlayerChanged is
 * kept in playerItem, and taps on the buttons, cover or info icon do nothing until it is set.
 * setUp must run before onCreateView, and setOrientation chooses which artwork and list views
 * show.
 */
package dalnomex.voxnet;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class FragmentNowPlaying extends Fragment {

	/*******************************
	 ** private member
	 *******************************/

	private VoxnetListAdapter adapter = null;
	private ListView listView = null;
	private VoxnetTask voxnetTask = null;
	private ImageChache imageLoader = null;
	private ImageView imageViewL = null;
	private ImageView imageViewP = null;
	private ImageView imageViewPLarge = null;
	/**
	 * Points at the service logo currently shown, so the next player update can hide it before
	 * showing another.
	 */
	private ImageView imageServiceLogo = null;
	private ImageView imageInfo = null;
	/**
	 * Static; isTablet, setButtonEnabled and the callbacks use the most recently inflated view.
	 */
	private static View view;
	/**
	 * Stays null until the first onPlayerChanged, which gates every click handler.
	 */
	private VoxnetMenu.Item playerItem = null;
	private FragementNowPlayingEventHandler eventHandler;
	
	public void setUp(VoxnetTask voxnetTask, ImageChache imageLoader, FragementNowPlayingEventHandler eventHandler) {
		this.voxnetTask = voxnetTask;
		this.imageLoader = imageLoader;
		this.eventHandler = eventHandler;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	public boolean isTablet() {
	    // Masks out the size bits of screenLayout; large and xlarge screens count as tablets.
	    int screenSize = view.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	    return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_now_playing, container, false);
		voxnetTask.addWindow("3", new VoxnetParser.Window() {
			@Override
			public void onListChanged(List<VoxnetMenu.Item> list) {
				adapter.changeDataSet(list);
				// Layout is re-evaluated because portrait shows the large artwork only while the
				// queue is empty.
				setOrientation(getResources().getConfiguration());
			}
			
			@Override
			public void onListScrollTo(final int top) {
				listView.setSelection(top);
			}

			@Override
			public void onPlayerChanged(VoxnetMenu.Item item) {
				playerItem = item;
				
				// The play controls stay hidden from creation until player data first arrives.
				view.findViewById(R.id.play_view).setVisibility(View.VISIBLE);
				TextView textView_1 = (TextView)view.findViewById(R.id.item_line_1);
				TextView textView_2 = (TextView)view.findViewById(R.id.item_line_2);
				textView_1.setText(item.player.line_1);
				textView_2.setText(item.player.line_2);
				textView_2.setSelected(true);

				// icons holds one flag character per button, in the order pause, next, previous,
				// repeat, shuffle; for example, "11000" enables only pause and next.
				setButtonEnabled(R.id.pause_button, item.player.icons, 0);
				setButtonEnabled(R.id.next_button, item.player.icons, 1);
				setButtonEnabled(R.id.previous_button, item.player.icons, 2);
				setButtonEnabled(R.id.repeat_button, item.player.icons, 3);
				setButtonEnabled(R.id.shuffle_button, item.player.icons, 4);

				SquareImageView imageButton = (SquareImageView)view.findViewById(R.id.pause_button);
				if (item.player.pause.equals("yes"))
					imageButton.setImageResource(R.drawable.ic_play);
				else
					imageButton.setImageResource(R.drawable.ic_pause);

				imageButton = (SquareImageView)view.findViewById(R.id.repeat_button);
				// Only enabled buttons are restyled, so disabled ones keep the zero alpha set by
				// setButtonEnabled; in the off state the button is dimmed to 180 of 255.
				if (imageButton.isEnabled()) {
					if (item.player.repeat.equals("yes")) {
						imageButton.setImageResource(R.drawable.ic_repeat_on);
						imageButton.setAlpha(255);
					} else {
						imageButton.setImageResource(R.drawable.ic_repeat_off);
						imageButton.setAlpha(180);
					}
				}
				
				imageButton = (SquareImageView)view.findViewById(R.id.shuffle_button);
				if (imageButton.isEnabled()) {
					if (item.player.shuffle.equals("yes")) {
						imageButton.setImageResource(R.drawable.ic_shuffle_on);
						imageButton.setAlpha(255);
					} else {
						imageButton.setImageResource(R.drawable.ic_shuffle_off);
						imageButton.setAlpha(180);
					}
				}

				ImageView imageInfo = (ImageView)view.findViewById(R.id.info_button);
				// The info icon is reset on each update, which undoes the FLAC icon a Deezer
				// update may have set.
				imageInfo.setImageResource(R.drawable.ic_info);
				imageInfo.setVisibility(View.VISIBLE);
				
				// Spotify and AirPlay also hide the info button, while Tidal and Deezer keep it.
				// Each branch hides the previous logo before switching imageServiceLogo to the new
				// one, and an unknown service ends with no logo visible.
				if (item.player.service.contains("spotify")) {
					imageInfo.setVisibility(View.GONE);
					imageServiceLogo.setVisibility(View.GONE);
					imageServiceLogo = (ImageView)view.findViewById(R.id.spotify_logo_image);
					imageServiceLogo.setVisibility(View.VISIBLE);
				} else if (item.player.service.contains("airplay")) {
					imageInfo.setVisibility(View.GONE);
					imageServiceLogo.setVisibility(View.GONE);
					imageServiceLogo = (ImageView)view.findViewById(R.id.airplay_logo_image);
					imageServiceLogo.setVisibility(View.VISIBLE);
					} else if (item.player.service.contains("tidal")) {
					imageServiceLogo.setVisibility(View.GONE);
					imageServiceLogo = (ImageView)view.findViewById(R.id.tidal_logo_image);
					imageServiceLogo.setVisibility(View.VISIBLE);
				} else if (item.player.service.contains("deezer")) {
					imageServiceLogo.setVisibility(View.GONE);
					imageServiceLogo = (ImageView)view.findViewById(R.id.deezer_logo_image);
					imageServiceLogo.setVisibility(View.VISIBLE);
					// For Deezer, a line_3 that begins with "FLAC" replaces the info icon.
					if (item.player.line_3.startsWith("FLAC"))
						imageInfo.setImageResource(R.drawable.flac_big);
				} else
					imageServiceLogo.setVisibility(View.GONE);				
			}
		});
		// Hidden until the first player update.
		view.findViewById(R.id.play_view).setVisibility(View.GONE);
		listView = (ListView) view.findViewById(R.id.drawer_list_view);
		adapter = new VoxnetListAdapter(view.getContext(), voxnetTask, imageLoader, false);
		listView.setAdapter(adapter);
		
		voxnetTask.setAdapterViewClickListener(listView);		
		voxnetTask.setAdapterViewScrollListener(listView, "3");

		setButtonAction(R.id.previous_button, "previous");
		setButtonAction(R.id.next_button, "next");
		setButtonAction(R.id.pause_button, "pause");
		setButtonAction(R.id.repeat_button, "repeat");
		setButtonAction(R.id.shuffle_button, "shuffle");
				
		imageViewL = (ImageView)view.findViewById(R.id.artwork_image_landscape);
		imageViewP = (ImageView)view.findViewById(R.id.artwork_image_portrait);
		imageViewPLarge = (ImageView)view.findViewById(R.id.artwork_image_portrait_large);
		// Starts at the Spotify logo, so the first player update has a view to hide.
		imageServiceLogo = (ImageView)view.findViewById(R.id.spotify_logo_image);
		imageInfo = (ImageView)view.findViewById(R.id.info_button);

		voxnetTask.addWindow("3", new VoxnetParser.Window() {
			@Override
			public void onArtworkChanged(String url) {
				// The same URL is loaded into all three artwork views; setOrientation decides
				// which one is visible.
				imageLoader.loadDrawable(imageViewL, url);
				imageLoader.loadDrawable(imageViewP, url);
				imageLoader.loadDrawable(imageViewPLarge, url);
			}
		});

		// Once player data exists, a cover tap sends "menu:cover" and notifies the event handler.
		imageViewL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (playerItem != null) {
					voxnetTask.sendAction("menu:cover");
					OnCoverClicked();
				}
			}
		});

		imageViewP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (playerItem != null) {			
					voxnetTask.sendAction("menu:cover");
					OnCoverClicked();
				}
			}
		});

		imageInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (playerItem != null) {
					// Shows the player's line_3 as a plain message with one OK button.
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
					alertDialog.setMessage(playerItem.player.line_3);
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
			}
		});

		return view;
	}

	protected void setButtonEnabled(int resource_id, String icons, int pos) {
		// Positions past the end of the string count as off, so a short or empty icons string
		// disables the remaining buttons.
		boolean is_on = pos < icons.length() ? icons.charAt(pos) == '1' : false;
		SquareImageView imageButton = (SquareImageView)view.findViewById(resource_id);
		if (is_on)
			imageButton.setAlpha(255);
		else
			imageButton.setAlpha(0);
		// Disabled buttons are also fully transparent, so they look hidden but keep their place in
		// the layout.
		imageButton.setEnabled(is_on);
	}

	private void setButtonAction(int resource_id, final String action) {
		SquareImageView imageButton = (SquareImageView)view.findViewById(resource_id);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The command is the player's action prefix plus the button word; for example, a
				// prefix "p:" and "next" give "p:next".
				if (playerItem != null)
					voxnetTask.sendAction(playerItem.action + action);
			}
		});
	}

	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	public void setOrientation (Configuration newConfig) {
		// Landscape shows the list next to the landscape artwork. Portrait with an empty queue
		// shows only the large artwork. Portrait with a queue shows the list, and on tablets it
		// also shows the small artwork.
		if (newConfig.screenWidthDp > newConfig.screenHeightDp) {
			listView.setVisibility(View.VISIBLE);
			imageViewL.setVisibility(View.VISIBLE);
			imageViewP.setVisibility(View.GONE);
			imageViewPLarge.setVisibility(View.GONE);
		}
		else {
			imageViewL.setVisibility(View.GONE);
			if (adapter.getCount() == 0) {
				imageViewPLarge.setVisibility(View.VISIBLE);
				imageViewP.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
			}
			else {
				imageViewPLarge.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				if (isTablet ())
					imageViewP.setVisibility(View.VISIBLE);
			}
		}
	}

	public void OnCoverClicked() {
		// Forwards to the handler given in setUp.
		eventHandler.OnCoverClicked();
	}	
}
