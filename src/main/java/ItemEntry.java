/*
 * Holds one item's fields: kind, id, icon, texts, price and counters. toString prints a subset for
 * logging.
 */
import com.herocraft.sdk.android.fa;

class ItemEntry {

    byte kind;
    short id;
    fa icon;
    String title;
    String caption;
    int price;
    int amount;
    int count;
    int level;
    int slot;
    int bonus;
    byte flags;

    public String toString() {
        return "(" + kind + " " + id + " " + title + " "
                + caption + " " + price + " " + flags + ")";
    }
}
