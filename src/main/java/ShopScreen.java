/**
 * The vitamin shop's state that purchases read and write.
 */
class ShopScreen {
    // the shop is open: a purchase credits the selected pack
    static boolean ready;
    // pack sizes, in the order of the shop's buttons
    static String[] amountLabels;
    // 1-based index of the selected pack
    static int selectedAmount = 1;
    // a credit arrived that the shop has to show
    static boolean busy;
    static int pendingMode;
    // the offer tiles asked for from the SDK
    static Object tiles;
}
