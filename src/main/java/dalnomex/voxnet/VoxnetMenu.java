/*
 * Holds plain data for menu rows: Type gives the integer codes that the list adapter switches on,
 * and Item holds every field any row type may read. PlayerItem groups player texts and flags
 * inside an Item. Fields start at non-null defaults, so the adapter's isEmpty and equals checks
 * are safe until something assigns null.
 */
package dalnomex.voxnet;

public class VoxnetMenu
{
    public static class Type
    {
        public static final int action = 0;
        public static final int image = 1;
        public static final int text = 2;
        public static final int slider = 3;
        public static final int event = 4;
        public static final int choice = 5;
        public static final int button = 6;
        public static final int edit = 7;
        public static final int caption = 8;
        public static final int spacer = 9;
        public static final int rocker = 10;
        public static final int login = 11;
        public static final int password = 12;
        /**
         * This is one past the largest code (12), and the adapter returns it as its view type
         * count, so a new type needs a code below it and count raised to match.
         */
        public static final int count = 13;
    }

    public static class Item
    {
        public int id               = 0;
        public int type             = Type.action;
        public String imageURL      = "";
        public String caption       = "";
        public String action        = "";
        public String info          = "";
        /**
         * The adapter styles captions for "1" and "2" and focuses edit rows for "1"; "0" gets the
         * normal style.
         */
        public String state         = "0";
        public String iconURL       = "";
        public String icon_action   = "";
        public String popup_action  = "";
        /**
         * A range from 0 to 100 with the position at 50 by default.
         */
        public int min              = 0;
        public int max              = 100;
        public int pos              = 50;
        /**
         * The index of the chosen entry in the semicolon-separated choice list.
         */
        public int selected         = 0;
        public String unit          = "";
        public String mode          = "";
        public String days          = "";
        public String time          = "";
        public String choice        = "";
        public int volume           = 0;
        public PlayerItem player    = new PlayerItem();
        public String username      = "";
        public String password      = "";
    }

    public static class PlayerItem
    {
        public String line_1        = "";
        public String line_2        = "";
        public String line_3        = "";
        public String icons         = "";
        public String pause         = "";
        public String repeat        = "";
        public String shuffle       = "";
        public String service       = "";
    }
}
