/*
 * Adapts a list of VoxnetMenu.Item rows for a ListView or grid, drawing each row with a builder
 * picked in getView from the item's integer type. Each builder fills its widgets from the item and
 * wires listeners that turn user input into an action string, item.action plus a suffix, handed to
 * VoxnetTask.sendAction. recycleView reuses a row only when its Integer tag matches the wanted
 * type; slider and rocker rows are custom views reused as they are. Those two custom views report
 * touch state into touchFlag, and while it is set changeDataSet ignores new lists, so a drag is
 * not cut off by a rebuild.
 */
package dalnomex.voxnet;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class VoxnetListAdapter extends BaseAdapter
{
    /**
     * Starts as an empty list; changeDataSet replaces it with the caller's list object itself, so
     * the adapter and caller share that list afterwards.
     */
    private List<VoxnetMenu.Item> list = null;
    private Context context = null;
    private VoxnetTask voxnetTask;
    private ImageChache imageLoader = null;
    private boolean showAsGrid = false;
    /**
     * Static, so every adapter instance shares one Toast and each constructor replaces it with one
     * built from its own context; reusing one Toast lets repeated volume readouts update its text
     * instead of queueing new toasts.
     */
    private static Toast toast;
    private boolean touchFlag = false; // en un estado táctil no se refresca la lista

    public VoxnetListAdapter(Context context, VoxnetTask voxnetTask, ImageChache imageLoader, boolean showAsGrid)
    {
        this.context = context;
        this.list = new ArrayList<VoxnetMenu.Item>();
        this.voxnetTask = voxnetTask;
        this.imageLoader = imageLoader;
        this.showAsGrid = showAsGrid;
        // Created with empty text because the volume listener in showEvent sets the text before
        // each show.
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public VoxnetMenu.Item getItem(int position)
    {
        // Positions at or beyond the count return null, which getItemViewType and getView check
        // for.
        if (position < getCount())
            return list.get(position);
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        // ListView keeps a separate recycle pool per value below this count, so it must stay above
        // every Type code or a reused view could reach the wrong builder.
        return VoxnetMenu.Type.count;
    }

    @Override
    public int getItemViewType(int position)
    {
        VoxnetMenu.Item item = getItem(position);
        // A missing item is reported as the action type so the value is still a valid pool index.
        if (item != null)
            return item.type;
        else
            return VoxnetMenu.Type.action;
    }

    // ------------------------------------------
    // función para definir la acción de un botón
    // ------------------------------------------
    private void setOnViewClickAction(View view, final String action)
    {
        // The action string is captured when the row is bound; binding a recycled view replaces
        // the earlier listener, so a click always sends the current item's action.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                voxnetTask.sendAction(action);
            }
        });
    }

    // ------------------------------------------
    // función para mostrar el estado de un día
    // ------------------------------------------
    private void setToggleButtonDay(ToggleButton button, final VoxnetMenu.Item item, int day)
    {
        // The suffix is the day number, so with action "X" and day 2 the click sends "Xday:2".
        setOnViewClickAction(button, item.action + "day:" + day);
        // The days string is read by day index, so "0100000" checks the day 1 button; when the
        // string is too short, the button's checked state is left as it was.
        if (item.days != null && item.days.length() > day)
            button.setChecked(item.days.charAt(day) == '1');
    }

    // ------------------------------------------
    // función para obtener la vista del ListView
    // ------------------------------------------
    private View recycleView(View view, int type, int layout_id)
    {
        // -1 matches no type code, so a null view always leads to a fresh inflation.
        int cache = -1;
        if (view != null)
            cache = (Integer) view.getTag();
        if (cache != type)
        {
            // Inflated with no parent; the ListView attaches the returned view itself.
            view = View.inflate(this.context, layout_id, null);
            view.setTag(type);
        }
        return view;
    }

    // ------------------------------------------
    // función para mostrar una acción como texto
    // ------------------------------------------
    private View showAction(View view, ViewGroup parent, final VoxnetMenu.Item item)
    {
        View view_action;

        // Grid and list layouts get the same type tag, which is sound only while one adapter keeps
        // a single showAsGrid value.
        if (showAsGrid)
            view_action = recycleView(view, item.type, R.layout.gridview_action);
        else
            view_action = recycleView(view, item.type, R.layout.listview_action);

        TextView textView_caption = (TextView) view_action.findViewById(R.id.item_title);
        textView_caption.setText(item.caption);
        TextView textView_info = (TextView) view_action.findViewById(R.id.item_subtitle);
        textView_info.setText(item.info);
        // An empty info string hides the subtitle; the VISIBLE branch restores it on a recycled
        // row.
        if (item.info.isEmpty())
            textView_info.setVisibility(View.GONE);
        else
            textView_info.setVisibility(View.VISIBLE);

        // State "1" draws a red bold caption and "2" a grey italic one; any other value is normal.
        // Every branch sets both colour and typeface so a recycled row does not keep the earlier
        // style.
        if (item.state.equals("1"))
        {
            textView_caption.setTextColor(context.getResources().getColor(R.color.voxnet_red));
            textView_caption.setTypeface(null, Typeface.BOLD);
        }
        else if (item.state.equals("2"))
        {
            textView_caption.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));
            textView_caption.setTypeface(null, Typeface.ITALIC);
        }
        else
        {
            textView_caption.setTextColor(context.getResources().getColor(android.R.color.primary_text_dark));
            textView_caption.setTypeface(null, Typeface.NORMAL);
        }

        ImageView imageView_item = (ImageView) view_action.findViewById(R.id.item_image);
        // URLs ending in /user.png or /room.png count as no image. In grid mode a dark placeholder
        // still fills the slot, while list mode hides the view.
        if (!item.imageURL.isEmpty() && !item.imageURL.endsWith("/user.png") && !item.imageURL.endsWith("/room.png"))
        {
            imageView_item.setVisibility(View.VISIBLE);
            imageLoader.loadDrawable(imageView_item, item.imageURL);
        }
        else if (showAsGrid)
        {
            imageView_item.setVisibility(View.VISIBLE);
            imageView_item.setImageResource(android.R.color.background_dark);
        }
        else
            imageView_item.setVisibility(View.GONE);

        ImageView imageView_icon = (ImageView) view_action.findViewById(R.id.item_icon);
        if (item.iconURL.isEmpty())
            imageView_icon.setVisibility(View.GONE);
        else
        {
            imageView_icon.setVisibility(View.VISIBLE);
            imageLoader.loadDrawable(imageView_icon, item.iconURL);
        }

        // In the grid the whole icon container takes the click; in the list only the icon does.
        // Both send icon_action, even when the icon is hidden.
        if (showAsGrid)
        {
            LinearLayout gridView_icon = (LinearLayout) view_action.findViewById(R.id.grid_view_icon);
            setOnViewClickAction(gridView_icon, item.icon_action);
        }
        else
            setOnViewClickAction(imageView_icon, item.icon_action);
        return view_action;
    }

    // ------------------------------------------
    // función para mostrar una imagen
    // ------------------------------------------
    private View showImage(View view, ViewGroup parent, final VoxnetMenu.Item item)
    {
        View view_image = recycleView(view, item.type, R.layout.listview_image);

        ImageView imageView = (ImageView) view_image.findViewById(R.id.imageView);
        // The URL goes to the image cache without an empty check.
        imageLoader.loadDrawable(imageView, item.imageURL);
        return view_image;
    }

    // ------------------------------------------
    // función para mostrar una línea de texto
    // ------------------------------------------
    private View showText(View view, ViewGroup parent, final VoxnetMenu.Item item)
    {
        View view_text = recycleView(view, item.type, R.layout.listview_text);

        TextView textView = (TextView) view_text.findViewById(R.id.item_title);
        textView.setText(item.caption);
        return view_text;
    }

    // ------------------------------------------
    // función para mostrar un slider
    // ------------------------------------------
    private View showSlider(View view, ViewGroup parent, VoxnetMenu.Item item)
    {
        // A non-null view here came from the slider pool, so the cast below holds; the anonymous
        // subclass is made once per new view and passes touch start and end into touchFlag.
        if (view == null)
            view = new VoxnetSlider(this.context, this.voxnetTask)
            {
                @Override
                void onTouchListener(boolean b)
                {
                    touchFlag = b;
                }       
            };
        ((VoxnetSlider) view).setItem(item, true);
        return view;
    }

    // ------------------------------------------
    // función para mostrar un evento
    // ------------------------------------------
    private View showEvent(View view, ViewGroup parent, final VoxnetMenu.Item item)
    {
        View view_event = recycleView(view, item.type, R.layout.listview_event);
        TextView textView_time = (TextView) view_event.findViewById(R.id.text_view_time);
        textView_time.setText(item.time);
        // Tapping the time opens EventDialog seeded with the current time; the dismiss listener
        // sends action plus "time:" plus the dialog's time string whenever the dialog closes.
        textView_time.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final EventDialog eventDialog = new EventDialog(item.time, context);
                eventDialog.setOnDismissListener(new DialogInterface.OnDismissListener() // Time Dialog
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        EventDialog eventDialog = (EventDialog) dialog;
                        voxnetTask.sendAction(item.action + "time:" + eventDialog.getTimeString());
                    }
                });
                eventDialog.show();
            }
        });

        // Buttons 1 to 6 map to days 1 to 6 and button 7 maps to day 0, so index 0 of the days
        // string drives the last button.
        setToggleButtonDay((ToggleButton) view_event.findViewById(R.id.toggle_button_1), item, 1);
        setToggleButtonDay((ToggleButton) view_event.findViewById(R.id.toggle_button_2), item, 2);
        setToggleButtonDay((ToggleButton) view_event.findViewById(R.id.toggle_button_3), item, 3);
        setToggleButtonDay((ToggleButton) view_event.findViewById(R.id.toggle_button_4), item, 4);
        setToggleButtonDay((ToggleButton) view_event.findViewById(R.id.toggle_button_5), item, 5);
        setToggleButtonDay((ToggleButton) view_event.findViewById(R.id.toggle_button_6), item, 6);
        setToggleButtonDay((ToggleButton) view_event.findViewById(R.id.toggle_button_7), item, 0);

        Switch modeSwitch = (Switch) view_event.findViewById(R.id.switch_mode);
        // The new listener is set before setChecked below, so a recycled switch never fires the
        // previous row's listener with this row's value.
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (buttonView.isShown()) // es importante esta comprobación para determinar si es usuario o programa
                    voxnetTask.sendAction(item.action + "mode:" + (isChecked ? "on" : "off"));
            }
        });
        // Only the exact string "on" checks the switch; any other mode leaves it off.
        modeSwitch.setChecked(item.mode.contentEquals("on"));

        SeekBar seekBar = (SeekBar) view_event.findViewById(R.id.seekbar_volume);
        // The progress is set before the new listener is attached, so any callback this triggers
        // reaches the earlier listener with fromUser false and shows nothing.
        seekBar.setProgress(item.volume);
        seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch (SeekBar seekBar)
            {
                // The volume is sent once, when the drag ends; values in between are only shown in
                // the toast.
                voxnetTask.sendAction(item.action + "volume:" + seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch (SeekBar seekBar) {}

            @Override
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                {
                    // The toast text joins the room timer label, the volume label and the
                    // progress, for example "<timer> <volume> 40".
                    toast.setText(context.getString(R.string.roomTimer) + " " + context.getString(R.string.volume) + " " + progress);
                    toast.show();
                }
            }
        });
        return view_event;
    }

    // ------------------------------------------
    // función para mostrar un botón
    // ------------------------------------------
    private View showButton(View view, ViewGroup parent, final VoxnetMenu.Item item)
    {
        View view_button = recycleView(view, item.type, R.layout.listview_button);

        final Button button_item = (Button) view_button.findViewById(R.id.item_button);
        button_item.setText(item.caption);
        // The click sends item.action unchanged.
        setOnViewClickAction(button_item, item.action);

        return view_button;
    }

    // ------------------------------------------
    // función para mostrar un cuadro de edición
    // ------------------------------------------
    private View showEdit(View view, ViewGroup parent, final VoxnetMenu.Item item)
    {
        View view_edit = recycleView(view, item.type, R.layout.listview_edit);

        final EditText editText = (EditText) view_edit.findViewById(R.id.edit_text);
        editText.setText(item.caption);
        // State "1" gives this field focus when it is bound.
        if (item.state.equals("1"))
            editText.requestFocus();

        Button editButton = (Button) view_edit.findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Backslashes are doubled before colons are escaped, so "a:b\c" becomes "a\:b\\c";
                // the reverse order would double the backslash just added before each colon.
                String text = editText.getText().toString().replace("\\", "\\\\").replace(":", "\\:");
                voxnetTask.sendAction(item.action + text);
            }
        });
        return view_edit;
    }

    // ------------------------------------------
    // función para mostrar un menú desplegable
    // ------------------------------------------
    private View showChoice(View view, ViewGroup parent, final VoxnetMenu.Item item)
    {
        View view_choice = recycleView(view, item.type, R.layout.listview_choice);

        List<String> list = new ArrayList<String>();
        // The choice string is split on semicolons, so "Off;Low;High" gives three entries at
        // positions 0, 1 and 2; Java's split drops trailing empty entries.
        String[] choice = item.choice.split(";");
        for (String value : choice)
            list.add(value);

        final Spinner spinner = (Spinner) view_choice.findViewById(R.id.spinner_action);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        // The listener sends only when the position differs from item.selected, so the selection
        // callback that matches the item's current value sends nothing. Since item.selected is not
        // updated here, picking the original entry again also sends nothing until a new list
        // arrives.
        spinner.setSelection(item.selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (item.selected != position)
                    voxnetTask.sendAction(item.action + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        Button spinnerButton = (Button) view_choice.findViewById(R.id.spinner_button);
        // The extra button opens the spinner's dropdown by clicking the spinner for the user.
        spinnerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                spinner.performClick();
            }
        });

        return view_choice;
    }

    // ------------------------------------------
    // función para mostrar un epígrafe
    // ------------------------------------------
    private View showCaption(View view, ViewGroup parent, final VoxnetMenu.Item item)
    {
        View view_caption = recycleView(view, item.type, R.layout.listview_caption);
        TextView textView = (TextView) view_caption.findViewById(R.id.item_title);
        textView.setText(item.caption);
        return view_caption;
    }

    // ------------------------------------------
    // función para mostrar un espaciador
    // ------------------------------------------
    private View showSpacer(View view, ViewGroup group, VoxnetMenu.Item item)
    {
        // A spacer has no content, so the recycled or inflated layout is returned as it is.
        return recycleView(view, item.type, R.layout.listview_spacer);
    }

    // ------------------------------------------
    // función para mostrar un rocker
    // ------------------------------------------
    private View showRocker(View view, ViewGroup parent, VoxnetMenu.Item item)
    {
        // Same pattern as showSlider: reuse comes from the rocker pool, and touch state feeds
        // touchFlag.
        if (view == null)
            view = new VoxnetRocker(this.context, this.voxnetTask)
            {
                @Override
                void onTouchListener(boolean b)
                {
                    touchFlag = b;
                }
            };
        ((VoxnetRocker) view).setItem(item, true);
        return view;
    }

    // ------------------------------------------
    // función para mostrar un campo de password
    // ------------------------------------------
    private View showPassword(View view, ViewGroup parent, final VoxnetMenu.Item item)
    {
        View layout_password = recycleView(view, item.type, R.layout.listview_password);
        final EditText editPassword = (EditText) layout_password.findViewById(R.id.edit_password);
        // The field is cleared and focused on each bind, so a password typed earlier does not
        // survive a refresh.
        editPassword.setText("");
        editPassword.requestFocus();

        Button buttonPassword = (Button) layout_password.findViewById(R.id.password_button);
        buttonPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String password = editPassword.getText().toString().replace("\\", "\\\\").replace(":", "\\:");
                voxnetTask.sendAction(item.action + password);
            }
        });
        return layout_password;
    }

    // ------------------------------------------
    // función para mostrar un campo de login
    // ------------------------------------------
    private View showLogin(View view, ViewGroup parent, final VoxnetMenu.Item item)
    {
        final View layout_login = recycleView(view, item.type, R.layout.listview_login);

        final EditText editUsername = (EditText) layout_login.findViewById(R.id.edit_username);
        // Both fields are filled from the item on each bind, and the username gets focus.
        editUsername.setText(item.username);
        editUsername.requestFocus();

        final EditText editPassword = (EditText) layout_login.findViewById(R.id.edit_password);
        editPassword.setText(item.password);

        Button buttonPassword = (Button) layout_login.findViewById(R.id.password_button);
        buttonPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String username = editUsername.getText().toString().replace("\\", "\\\\").replace(":", "\\:");
                String password = editPassword.getText().toString().replace("\\", "\\\\").replace(":", "\\:");
                // Each field is escaped, and a bare colon joins them: username "a:b" and password
                // "p" send action plus "a\:b:p", leaving the bare colon as the only unescaped
                // separator.
                voxnetTask.sendAction(item.action + username + ":" + password);
            }
        });
        return layout_login;
    }

    //--------------------------------------------
    // Función para mostrar un item del menú
    //--------------------------------------------
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        VoxnetMenu.Item item = this.getItem(position);
        if (item != null)
            switch (getItemViewType(position))
            {
                case VoxnetMenu.Type.action:
                    return showAction(view, parent, item);
                case VoxnetMenu.Type.image:
                    return showImage(view, parent, item);
                case VoxnetMenu.Type.text:
                    return showText(view, parent, item);
                case VoxnetMenu.Type.slider:
                    return showSlider(view, parent, item);
                case VoxnetMenu.Type.event:
                    return showEvent(view, parent, item);
                case VoxnetMenu.Type.choice:
                    return showChoice(view, parent, item);
                case VoxnetMenu.Type.button:
                    return showButton(view, parent, item);
                case VoxnetMenu.Type.edit:
                    return showEdit(view, parent, item);
                case VoxnetMenu.Type.caption:
                    return showCaption(view, parent, item);
                case VoxnetMenu.Type.spacer:
                    return showSpacer(view, parent, item);
                case VoxnetMenu.Type.rocker:
                    return showRocker(view, parent, item);
                case VoxnetMenu.Type.password:
                    return showPassword(view, parent, item);
                case VoxnetMenu.Type.login:
                    return showLogin(view, parent, item);
            }
        return null;
    }

    //--------------------------------------------
    // Función para refrescar el menú
    //--------------------------------------------
    public void changeDataSet(List<VoxnetMenu.Item> items)
    {
        // While a slider or rocker is being touched, the new list is discarded rather than queued;
        // the next call after release applies whatever list it is given.
        if (!touchFlag)
        {
            this.list = items;
            this.notifyDataSetChanged();
        }
    }
}
