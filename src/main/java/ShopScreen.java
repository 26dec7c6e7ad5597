/*
 * Builds the shop's rows from a localised pack list plus one trailing free-vitamin row. A
 * per-frame update reads the controller's pending input, and paint both draws the rows and turns a
 * tap into a selection. All state is static and shared with the purchase code: open resets it and
 * sets ready, close clears ready, and busy, once raised by an arriving credit, makes the next
 * update show the paid message. Offers are requested on a new thread, while GetJar is set up
 * directly on the thread that opens the shop.
 */
import com.herocraft.sdk.android.AppCtrl;
import com.herocraft.sdk.android.fq;

/**
 * The vitamin shop: the packs bought through the SDK billing, and the free vitamins of the rewards
 * screen. Its state is static; purchases read and write it.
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
    /**
     * 1 while a paid purchase is pending; reset to 0 on open and when the purchase is not paid.
     */
    static int pendingMode;
    // the offer tiles asked for from the SDK
    static Object tiles;
    // the shop's rows: the packs (id = billing product 1..3), then the free vitamins (kind 1)
    static ItemEntry[] items;

    /** Opens the shop: the packs from the text table; the offers are asked for off this thread, GetJar is set up. */
    static void open() {
        // One row per entry of the vitaminPacks text, e.g. "10", "50", "100" give three pack rows
        // with ids 1 to 3 and the free row with id 4.
        amountLabels = CommonUtils.splitLines("vitaminPacks");
        items = new ItemEntry[amountLabels.length + 1];
        for (int i = 0; i < items.length; i++) {
            ItemEntry item = new ItemEntry();
            item.id = (short) (i + 1);
            if (i < amountLabels.length) {
                // A label that is not a number gives an amount of 0 rather than an error.
                item.amount = CommonUtils.parseIntOrZero(amountLabels[i]);
                item.title = GameController.replaceAll(CommonUtils.getStringFromProperties("packName"), "[n]", amountLabels[i]);
            } else {
                item.kind = 1;
                item.title = CommonUtils.getStringFromProperties("freeVitamins");
            }
            items[i] = item;
        }
        selectedAmount = 1;
        busy = false;
        pendingMode = 0;
        ready = true;
        // The offers request runs on its own thread so opening the shop does not wait for it;
        // ready is already set when it starts.
        new Thread(new OfferRequestTask(new ShopScreen())).start();
        new GetJarInitializer().run();
    }

    static void close() {
        ready = false;
    }

    static void update() {
        if (busy) {
            busy = false;
            GameController.queueMessage(CommonUtils.getStringFromProperties("paid"));
        }
        int input = GameController.pendingInput;
        // Input 64 closes the shop and returns to the previous state; 32 or 16 buys the selected
        // row.
        if (input == 64) {
            close();
            GameController.resumeState();
        } else if (input == 32 || input == 16) {
            // selectedAmount is 1-based, hence the minus one.
            buy(items[selectedAmount - 1]);
        }
    }

    /** The billing answers before the request returns: unpaid credits nothing and is told. */
    private static void buy(ItemEntry item) {
        // The free row starts the reward offer on the UI thread and never goes through billing.
        if (item.kind == 1) {
            AppCtrl.context.runOnUiThread(new EvsaVioRewardTask());
            return;
        }
        pendingMode = 1;
        // When b(id) returns false and no credit has set busy meanwhile, the pending mode is
        // cleared again and the notPaid message is queued.
        if (!ProfileStore.instance.b(item.id) && !busy) {
            pendingMode = 0;
            GameController.queueMessage(CommonUtils.getStringFromProperties("notPaid"));
        }
    }

    /** The vitamins owned, then one row per item; a tapped row is selected and bought. */
    static void paint(fq g) {
        GameController.drawBackdrop(g);
        int lh = GameController.fontMain.getLineHeight();
        GameController.fontMain.drawString(g, CommonUtils.getStringFromProperties("menuShop"), GameController.centerX, lh, 3);
        GameController.fontMain.drawString(g, CommonUtils.getStringFromProperties("vitamins") + ProfileStore.instance.vitaminCount,
                GameController.centerX, lh * 5 / 2, 3);
        // Rows are half the screen wide, centred, two lines high and a quarter row apart; e.g. lh
        // 20 gives rows 40 high starting at y 80, 130 and 180.
        int w = GameController.screenWidth >> 1;
        int h = lh * 2;
        int x = (GameController.screenWidth - w) >> 1;
        int y = lh * 4;
        for (int i = 0; i < items.length; i++, y += h + (h >> 2)) {
            g.a(i == selectedAmount - 1 ? 0x305080 : 0x203040);
            g.c(x, y, w, h);
            GameController.drawFrame(g, x, y, w, h, i == selectedAmount - 1 ? 1 : 0);
            GameController.fontMain.drawString(g, items[i].title, GameController.centerX, y + (h >> 1), 3);
            // Clearing touchConsumed makes a tap count for only the first row under it; that row
            // becomes selected and pendingAction is set to 32.
            if (GameController.touchConsumed && SpriteSheet.inRect(InputHandler.lastX, InputHandler.lastY, x, y, w, h, 0)) {
                GameController.touchConsumed = false;
                selectedAmount = i + 1;
                GameController.pendingAction = 32;
            }
        }
        GameController.drawNavArrows(g, 0, 1);
    }
}
