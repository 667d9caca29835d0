/*
 * Receives text messages for one named window, pulls fields out by plain string search rather than
 * a JSON library, and builds a list of menu items that later messages fill in by index.
 * updateWindow drops messages addressed to other windows and hands the rest to parseJson, which
 * branches on the "opcode" field. A "prepare" message sizes the item list and stores the base URL
 * for images. Until the first one arrives, only "prepare" and "path" messages have any effect.
 * Results reach the registered Window listeners through the on... methods, which forward each
 * event to every listener in the order they were added.
 */
package dalnomex.voxnet;

import java.util.ArrayList;
import java.util.List;

public class VoxnetParser {
	
	/**
	 * Listener base with empty default bodies, so a subclass overrides only the events it cares
	 * about.
	 */
	public static class Window {
			public void onPathInformation(String text) {}
			public void onListChanged(List<VoxnetMenu.Item> list) {}
			public void onPopup(int duration) {}
			public void onListScrollTo(int index) {}
			public void onArtworkChanged(String url) {}
			public void onPlayerChanged(VoxnetMenu.Item item) {}
			public void onBusyIndicator(boolean busy) {}
	}

	private List<Window> windowList = null;
	/**
	 * Items are addressed by item_id, and each item's id equals its position in the list. The list
	 * object itself is handed to listeners on publish and scroll, so later item messages change
	 * objects those listeners already hold.
	 */
	private List<VoxnetMenu.Item> itemList = null;
	/**
	 * Prefix that getImageUrl puts in front of relative image paths; it is taken from the prepare
	 * message's "url" field.
	 */
	private String baseUrl = "";
	private String windowName = "";
	/**
	 * Set by the first prepare message and never cleared afterwards; it gates every opcode handled
	 * after the check in parseJson.
	 */
	private Boolean isPrepared = false;
	
	public VoxnetParser(String windowName) {
		itemList = new ArrayList<VoxnetMenu.Item>();
        windowList = new ArrayList<Window>();
		this.windowName = windowName;
	}
	
	public void onPathInformation(String text)
    {
    	 for(Window window: windowList)
    		 window.onPathInformation(text);
    }
    
    public void onListChanged(List<VoxnetMenu.Item> list)
    {
   	 for(Window window: windowList)
   		 window.onListChanged(list);    }
    
    public void onPopup(int duration)
    {
   	 for(Window window: windowList)
   		 window.onPopup(duration);
    }
    
    // scroll to item
    public void onListScrollTo(int index)
    {
   	 for(Window window: windowList)
   		 window.onListScrollTo(index);
    }
    
    public void onArtworkChanged(String url)
    {
  	 	for(Window window: windowList)
   		 window.onArtworkChanged(url);
    }
    
    public void onPlayerChanged(VoxnetMenu.Item info) {
    	for(Window window: windowList)
      		 window.onPlayerChanged(info);
    }
    
    public void onBusyIndicator(boolean state)
    {
   	 for(Window window: windowList)
   		 window.onBusyIndicator(state);
    }

	/**
	 * Finds the first occurrence of "tag": anywhere in the text, then the first :" after it, and
	 * copies characters up to the next quote. A backslash followed by n becomes a newline; any
	 * other backslash is dropped and the next character is kept, so \" adds a quote without ending
	 * the value. For example, {"text":"a\nb"} with tag text gives a, a newline, and b. When the
	 * tag or the :" is missing, the result is "".
	 */
	private String getJsonString(String text, String tag) {
		
		StringBuffer output = new StringBuffer();
		
		int index = text.indexOf("\"" + tag + "\":");
		String line = "";
		if(index >= 0)
			line = text.substring(index);
		else
			return output.toString();
		
		index = line.indexOf(":\"");
		int j = 0;
		if(index >= 0) {
			j = index + 2;
		}
		else
			return output.toString();
			
		while(j < line.length() && line.charAt(j) != '\"') {
		
			if(line.charAt(j) == '\\') {
				j++;
				if(line.charAt(j) == 'n') {
					output.append('\n');
					j++;
					continue;
				}
			}	
			output.append(line.charAt(j++));
		}

		return output.toString();
	}

	/**
	 * Numbers must arrive as quoted strings. A missing, empty or non-numeric value gives 0, so a
	 * message without item_id addresses item 0.
	 */
	private int getJsonInt(String text, String tag) {
		
		String value = getJsonString(text, tag);
		if(value.length() > 0) {
			try {
				return Integer.parseInt(value);
			}
			catch(NumberFormatException e) { }
		}

		return 0;
	}

	/**
	 * Pads the list with new items whose id equals their position, so an index past the end
	 * extends the list instead of failing. For example, with size 3 and index 5, items 3, 4 and 5
	 * are added and item 5 is returned.
	 */
	private VoxnetMenu.Item getListItem(List<VoxnetMenu.Item> list, int index) {
		
		while(list.size() <= index) {
			VoxnetMenu.Item item = new VoxnetMenu.Item();
			item.id = list.size();
			list.add(item);
		}
		return list.get(index);
	}

	/**
	 * http: and https: URLs are returned unchanged and an empty value stays empty. Anything else
	 * is treated as relative, so "a.png" becomes baseUrl + "a.png".
	 */
	private String getImageUrl(String text, String tag) {
		
		String url = getJsonString(text, tag);
		if(url.startsWith("http:") || url.startsWith("https:")) {
			return url;
		}
		if(url.isEmpty())
			return "";
		
		return baseUrl + url;
	}

	private String replaceSymbols(String s) {
		
		// In the regex, the four source backslashes match one literal backslash, so the text
		// \alarm in a caption is shown as a star character.
		return s.replaceAll("\\\\alarm", "\u2605");
	}

	/**
	 * The opcode checks are separate if blocks, but an opcode can equal only one of the strings,
	 * so each message runs at most one branch.
	 */
	public void parseJson(String text) {
		
		String opcode = getJsonString(text, "opcode");
		if(opcode.contentEquals("prepare")) {
			int n = getJsonInt(text, "item_count");
			// When the count is unchanged, the existing items and their old fields are kept until
			// item messages overwrite them.
			if(itemList.size() != n) {
				itemList = new ArrayList<VoxnetMenu.Item>();
				for(int i = 0; i < n; i++) {
					VoxnetMenu.Item item = new VoxnetMenu.Item();
					item.id = i;
					itemList.add(item);
				}
			}
			baseUrl = getJsonString(text, "url");
			isPrepared = true;
		}

		// Handled before the isPrepared check, so path updates reach listeners even before any
		// prepare message; an empty path is ignored.
		if(opcode.contentEquals("path")) {
			String newPath = getJsonString(text, "text");
			if(!newPath.isEmpty()) {
				onPathInformation(newPath);
			}
		}

		if(isPrepared == false)
			return;

		if(opcode.contentEquals("artwork")) {
			String url = getImageUrl(text, "image");
			onArtworkChanged(url);
		}

		if(opcode.contentEquals("busy")) {

			if(getJsonString(text, "state").contentEquals("1"))
				onBusyIndicator(true);
			else
				onBusyIndicator(false);
		}

		// Sends the list, then a popup duration (0 when absent), then a scroll request. The scroll
		// is sent only when scroll_id parses as a non-negative integer, unlike the scroll opcode,
		// which scrolls to 0 when item_id is missing.
		if(opcode.contentEquals("publish")) {
			onListChanged(itemList);
			onPopup(getJsonInt(text, "popup"));
			String scrollId = getJsonString(text, "scroll_id");
			if(scrollId.length() > 0) {
				try {
					int n = Integer.parseInt(scrollId);
					if(n >= 0)
						onListScrollTo(n);
				}
				catch(NumberFormatException e) { }
			}
		}

		if(opcode.contentEquals("scroll")) {
			onListChanged(itemList);
			onListScrollTo(getJsonInt(text, "item_id"));
		}

		if(opcode.contentEquals("action")) {
			int index = getJsonInt(text, "item_id");
			VoxnetMenu.Item item = getListItem(itemList, index);
			item.type = VoxnetMenu.Type.action;
			item.action = getJsonString(text, "action");
			item.imageURL = getImageUrl(text, "image");
			item.caption = getJsonString(text, "text");
			item.state = getJsonString(text, "state");
			item.info = getJsonString(text, "info");

			item.password = getJsonString(text, "password");
			item.iconURL = getImageUrl(text, "icon");
			item.icon_action = getJsonString(text, "icon_action");
			item.popup_action = getJsonString(text, "popup_action");
			// Symbol replacement runs after the caption is read, so \alarm in the text field
			// appears as a star.
			item.caption = replaceSymbols(item.caption);
		}

		if(opcode.contentEquals("button")) {
			int index = getJsonInt(text, "item_id");
			VoxnetMenu.Item item = getListItem(itemList, index);
			item.type = VoxnetMenu.Type.button;
			item.action = getJsonString(text, "action");
			item.caption = getJsonString(text, "text");
		}

		if(opcode.contentEquals("edit")) {
			int index = getJsonInt(text, "item_id");
			VoxnetMenu.Item item = getListItem(itemList, index);
			item.type = VoxnetMenu.Type.edit;
			item.action = getJsonString(text, "action");
			item.caption = getJsonString(text, "text");
			item.state = getJsonString(text, "state");
		}

		if(opcode.contentEquals("image")) {
			int index = getJsonInt(text, "item_id");
			VoxnetMenu.Item item = getListItem(itemList, index);
			item.type = VoxnetMenu.Type.image;
			item.imageURL = getImageUrl(text, "image");
		}

		if(opcode.contentEquals("text")) {
			int index = getJsonInt(text, "item_id");
			VoxnetMenu.Item item = getListItem(itemList, index);
			item.type = VoxnetMenu.Type.text;
			item.caption = getJsonString(text, "text");
			item.caption = replaceSymbols(item.caption);
		}

		if(opcode.contentEquals("slider")) {
			int index = getJsonInt(text, "item_id");
			VoxnetMenu.Item item = getListItem(itemList, index);
			item.type = VoxnetMenu.Type.slider;
			item.action = getJsonString(text, "action");
			item.min = getJsonInt(text, "min");
			item.max = getJsonInt(text, "max");
			item.pos = getJsonInt(text, "pos");
			item.unit = getJsonString(text, "unit");
			item.caption = getJsonString(text, "text");
		}

		if(opcode.contentEquals("event")) {
			int index = getJsonInt(text, "item_id");
			VoxnetMenu.Item item = getListItem(itemList, index);
			item.type = VoxnetMenu.Type.event;
			item.action = getJsonString(text, "action");
			item.caption = getJsonString(text, "text");
			item.mode =  getJsonString(text, "mode");
			item.days =  getJsonString(text, "days");
			item.time =  getJsonString(text, "time");
			item.volume =  getJsonInt(text, "volume");
		}

		if(opcode.contentEquals("choice")) {
			int index = getJsonInt(text, "item_id");
			VoxnetMenu.Item item = getListItem(itemList, index);
			item.type = VoxnetMenu.Type.choice;
			item.action = getJsonString(text, "action");
			item.choice = getJsonString(text, "text");
			item.selected = getJsonInt(text, "selected");
		}

		if(opcode.contentEquals("caption")) {
			int index = getJsonInt(text, "item_id");
			VoxnetMenu.Item item = getListItem(itemList, index);
			item.type = VoxnetMenu.Type.caption;
			item.caption = getJsonString(text, "text");
		}

		if(opcode.contentEquals("spacer")) {
			int index = getJsonInt(text, "item_id");
			VoxnetMenu.Item item = getListItem(itemList, index);
			item.type = VoxnetMenu.Type.spacer;
		}

		if(opcode.contentEquals("rocker")) {
			int index = getJsonInt(text, "item_id");
			VoxnetMenu.Item item = getListItem(itemList, index);
			item.type = VoxnetMenu.Type.rocker;
			item.action = getJsonString(text, "action");
			item.caption = getJsonString(text, "text");
		}

		// The player item is built fresh and passed straight to listeners; it is never stored in
		// itemList.
		if(opcode.contentEquals("player")) {
			VoxnetMenu.Item item = new VoxnetMenu.Item();
			item.action = getJsonString(text, "action");
			item.player.icons =  getJsonString(text, "icons");
			item.player.pause =  getJsonString(text, "pause");
			item.player.repeat =  getJsonString(text, "repeat");
			item.player.shuffle =  getJsonString(text, "shuffle");
			item.player.line_1 =  getJsonString(text, "line_1");
			item.player.line_2 =  getJsonString(text, "line_2");
			item.player.line_3 =  getJsonString(text, "line_3");
			item.player.service = getJsonString(text, "service");
			onPlayerChanged(item);
		}
		
		if(opcode.contentEquals("password")) {
			int index = getJsonInt(text, "item_id");
			VoxnetMenu.Item item = getListItem(itemList, index);
			item.type = VoxnetMenu.Type.password;
			item.action = getJsonString(text, "action");
			// Unlike the other item types, this one reads its caption from the "caption" field
			// rather than "text".
			item.caption = getJsonString(text, "caption");			
		}

		if(opcode.contentEquals("login")) {
			int index = getJsonInt(text, "item_id");
			VoxnetMenu.Item item = getListItem(itemList, index);
			item.type = VoxnetMenu.Type.login;
			item.action = getJsonString(text, "action");
			item.username = getJsonString(text, "username");			
			item.password = getJsonString(text, "password");			
		}
	}

	/**
	 * A message whose window field differs from this parser's name is ignored. A message with no
	 * window field yields "", so it is handled only when windowName is also empty.
	 */
	void updateWindow(String text) {

    	String name = getJsonString(text, "window");
		if(name.contentEquals(windowName)) {
			parseJson(text);
		}
	}
	
	public void addWindow(Window window) {
		windowList.add(window);
	}
	
	public boolean isWindow(String windowId)
	{
		return windowName.equals(windowId);
	}
}
