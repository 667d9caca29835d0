package dalnomex.voxnet;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/***
 * The list the shows the menu headings
 */
public class VoxnetDialog extends Dialog
{
	private VoxnetListAdapter adapter  = null;
	private ListView          listView = null;

	/***
	 * Initialize the dialog with the given set of parameters and a callback method
	 * @param receiver    The VoxnetTask that handles the communication
	 * @param imageChache The chache for showing images in the list view
	 * @param windowName  A name that represents which list to handle from the VoxnetMenu
	 */
	public VoxnetDialog(VoxnetTask receiver, final ImageChache imageChache, String windowName, Context context)
	{
		super(context);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voxnet_dialog);

		// These callbacks use adapter and listView, which are set further down in this
		// constructor.
		receiver.addWindow(windowName, new VoxnetParser.Window() {

			@Override
			public void onListChanged(List<VoxnetMenu.Item> items)
			{
				adapter.changeDataSet(items);
			}

			@Override
			public void onPopup(int action)
			{
				// Action 1 closes, 2 opens, 3 shows for two seconds and then closes; other values
				// are ignored.
				switch (action)
				{
				// close
				case 1:
					dismiss();
					break;

				// open
				case 2:
					show();
					break;

				// show briefly, then close
				case 3:
					show();
					// Posted on the list view so it runs on the UI thread; it dismisses after 2000
					// ms even if the dialog was opened again meanwhile.
					listView.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							dismiss();
						}
					}, 2000);
					break;

				default:
					break;
				}
			}
		});

		listView = (ListView)findViewById(R.id.voxnet_list_view);
		adapter = new VoxnetListAdapter(context, receiver, imageChache, false);
		listView.setAdapter(adapter);
		receiver.setAdapterViewClickListener(listView);
		TextView listEmpty = (TextView)findViewById(R.id.list_empty);
		listView.setEmptyView(listEmpty);
	}

	@Override
	protected void onStart ()
	{
		// The adapter is attached again on every start, so the list is rebuilt from its current
		// data.
		listView.setAdapter(adapter);
		super.onStart();
	}
}
