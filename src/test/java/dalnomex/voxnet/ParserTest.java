/*
 * Tests VoxnetParser, bound to window "4", by feeding it single JSON lines and recording every
 * Window callback as a short string in log, in call order. The latest list and player item are
 * also kept in fields so that assertions can read them. Each test builds its lines with feed,
 * which inserts values unescaped, so any escapes a test needs are already written into the value.
 * The tests cover four things: how item opcodes fill Item fields, which callbacks the window
 * opcodes reach, what is ignored before the first prepare, and how text is unescaped.
 */
package dalnomex.voxnet;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class ParserTest {
    /**
     * Only lines whose window is "4" are expected to reach this parser's callbacks; the test at
     * the end of windowOpcodesReachTheCallbacksOfTheirOwnWindowOnly checks this with a window "3"
     * line.
     */
    private final VoxnetParser parser = new VoxnetParser("4");
    /**
     * One entry per callback, so comparing the whole list checks both which callbacks ran and
     * their order.
     */
    private final List<String> log = new ArrayList<>();
    private List<VoxnetMenu.Item> items;
    private VoxnetMenu.Item player;

    @Before
    public void setUp() {
        parser.addWindow(new VoxnetParser.Window() {
            @Override public void onPathInformation(String t) { log.add("path " + t); }
            // Besides logging the size, the list from the latest onListChanged is kept, so tests
            // read items only after a publish.
            @Override public void onListChanged(List<VoxnetMenu.Item> l) { items = l; log.add("list " + l.size()); }
            @Override public void onPopup(int d) { log.add("popup " + d); }
            @Override public void onListScrollTo(int i) { log.add("scroll " + i); }
            @Override public void onArtworkChanged(String u) { log.add("art " + u); }
            @Override public void onPlayerChanged(VoxnetMenu.Item i) { player = i; log.add("player"); }
            @Override public void onBusyIndicator(boolean b) { log.add("busy " + b); }
        });
    }

    /** Sends {"window":"4","opcode":op,k1:v1,...} with every value quoted, as the master does. */
    private void feed(String op, String... kv) {
        StringBuilder b = new StringBuilder("{\"window\":\"4\",\"opcode\":\"" + op + "\"");
        // kv is read in name/value pairs; an odd count makes kv[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2)
            b.append(",\"").append(kv[i]).append("\":\"").append(kv[i + 1]).append('"');
        parser.updateWindow(b.append('}').toString());
    }

    /**
     * Every value is followed by '|', so one assertEquals can compare many fields at once:
     * fields("a", 5, null) gives "a|5|null|".
     */
    private static String fields(Object... values) {
        StringBuilder b = new StringBuilder();
        for (Object v : values)
            b.append(v).append('|');
        return b.toString();
    }

    @Test
    public void eachItemOpcodeFillsItsTypeAndFields() {
        // Announces 13 items and the base URL that relative image paths are expected to be joined
        // to.
        feed("prepare", "item_count", "13", "url", "http://h:11225/");
        feed("action", "item_id", "0", "action", "a:", "text", "Cap", "state", "1", "info", "In", "image", "i/a.png",
                "icon", "https://x/i.png", "icon_action", "ia", "popup_action", "pa", "password", "pw");
        feed("image", "item_id", "1", "image", "http://o/b.png");
        feed("text", "item_id", "2", "text", "T");
        feed("slider", "item_id", "3", "action", "s:", "min", "5", "max", "60", "pos", "7", "unit", "%", "text", "S");
        feed("event", "item_id", "4", "action", "e:", "text", "E", "mode", "on", "days", "1000001", "time", "07:45", "volume", "30");
        feed("choice", "item_id", "5", "action", "c:", "text", "a;b", "selected", "1");
        feed("button", "item_id", "6", "action", "b:", "text", "B");
        feed("edit", "item_id", "7", "action", "ed:", "text", "x", "state", "1");
        feed("caption", "item_id", "8", "text", "C");
        feed("spacer", "item_id", "9");
        feed("rocker", "item_id", "10", "action", "r:", "text", "R");
        feed("login", "item_id", "11", "action", "l:", "username", "u", "password", "p");
        feed("password", "item_id", "12", "action", "p:", "caption", "P");
        feed("publish");
        assertEquals(13, items.size());
        for (int i = 0; i < 13; i++)
            assertEquals("id and type of " + i, i + "/" + i, items.get(i).id + "/" + items.get(i).type);
        VoxnetMenu.Item[] it = items.toArray(new VoxnetMenu.Item[0]);
        assertEquals("a:|Cap|1|In|http://h:11225/i/a.png|https://x/i.png|ia|pa|pw|", fields(it[0].action, it[0].caption,
                it[0].state, it[0].info, it[0].imageURL, it[0].iconURL, it[0].icon_action, it[0].popup_action, it[0].password));
        // An absolute http image URL, as on item 1, is expected unchanged.
        assertEquals("http://o/b.png|T|", fields(it[1].imageURL, it[2].caption));
        assertEquals("s:|5|60|7|%|S|", fields(it[3].action, it[3].min, it[3].max, it[3].pos, it[3].unit, it[3].caption));
        assertEquals("e:|E|on|1000001|07:45|30|", fields(it[4].action, it[4].caption, it[4].mode, it[4].days, it[4].time, it[4].volume));
        // For the choice opcode the text goes to choice, not caption, and selected keeps its
        // string form.
        assertEquals("c:|a;b|1|b:|B|ed:|x|1|C|", fields(it[5].action, it[5].choice, it[5].selected, it[6].action,
                it[6].caption, it[7].action, it[7].caption, it[7].state, it[8].caption));
        // The password opcode fills caption from its "caption" key rather than "text".
        assertEquals("r:|R|l:|u|p|p:|P|", fields(it[10].action, it[10].caption, it[11].action, it[11].username,
                it[11].password, it[12].action, it[12].caption));
    }

    @Test
    public void windowOpcodesReachTheCallbacksOfTheirOwnWindowOnly() {
        feed("prepare", "item_count", "2", "url", "http://h:11225/");
        // A path with empty text is expected to cause no callback: the log below starts with "path
        // /music".
        feed("path", "text", "");
        feed("path", "text", "/music");
        feed("artwork", "image", "art/c.jpg");
        feed("artwork", "image", "https://o/c.jpg");
        // An artwork line without an image is expected to report an empty string, giving "art ".
        feed("artwork");
        feed("busy", "state", "1");
        feed("busy", "state", "0");
        // Expected to report list, popup 2 and scroll 1. The next publish, with no popup and
        // scroll_id -1, gives list and popup 0 but no scroll.
        feed("publish", "popup", "2", "scroll_id", "1");
        feed("publish", "scroll_id", "-1");
        // A scroll opcode is expected to republish the list ("list 2") and then scroll to item 1.
        feed("scroll", "item_id", "1");
        parser.updateWindow("{\"window\":\"3\",\"opcode\":\"path\",\"text\":\"other\"}");
        assertEquals(List.of("path /music", "art http://h:11225/art/c.jpg", "art https://o/c.jpg", "art ", "busy true",
                "busy false", "list 2", "popup 2", "scroll 1", "list 2", "popup 0", "list 2", "scroll 1"), log);
        feed("player", "action", "pl:", "icons", "np", "pause", "1", "repeat", "0", "shuffle", "1",
                "line_1", "A", "line_2", "B", "line_3", "C", "service", "sp");
        VoxnetMenu.PlayerItem p = player.player;
        assertEquals("pl:|np|1|0|1|A|B|C|sp|", fields(player.action, p.icons, p.pause, p.repeat, p.shuffle,
                p.line_1, p.line_2, p.line_3, p.service));
    }

    @Test
    public void onlyPathIsHeededBeforePrepareAndItemsGrowTheList() {
        // Before any prepare, the item, artwork, busy and publish lines are all expected to be
        // ignored; only path gets through.
        feed("text", "item_id", "0", "text", "early");
        feed("artwork", "image", "a.png");
        feed("busy", "state", "1");
        feed("publish");
        feed("path", "text", "/p");
        assertEquals(List.of("path /p"), log);
        feed("prepare", "item_count", "1", "url", "http://h/");
        // Item 4 is past item_count 1, so the list is expected to grow to 5. The gap items 1 to 3
        // get their ids and an empty caption.
        feed("text", "item_id", "4", "text", "late");
        feed("publish");
        assertEquals(5, items.size());
        assertEquals("", items.get(0).caption);
        for (int i = 0; i < 5; i++) assertEquals(i, items.get(i).id);
        assertEquals("late", items.get(4).caption);
        // A prepare without url and a smaller count is expected to cut the list to 3 items; item 2
        // keeps id 2 and an empty caption.
        feed("prepare", "item_count", "3");
        feed("publish");
        assertEquals(3, items.size());
        assertEquals("|2|", fields(items.get(2).caption, items.get(2).id));
    }

    @Test
    public void quotesBackslashesNewlinesAndAlarmAreUnescaped() {
        feed("prepare", "item_count", "1");
        // The Java literal puts JSON escapes in the line: \" and \n, then \\ twice. After
        // unescaping, a lone \\ is expected to become a backslash, while \\alarm is expected to
        // become the single character U+2605.
        feed("text", "item_id", "0", "text", "say \\\"hi\\\"\\nnow \\\\ \\\\alarm");
        feed("publish");
        assertEquals("say \"hi\"\nnow \\ \u2605", items.get(0).caption);
        // Path text is expected to be unescaped the same way, so \n becomes a real newline.
        feed("path", "text", "a\\nb");
        assertEquals("path a\nb", log.get(log.size() - 1));
    }
}
