/*
 * Persists the player profile and handles store callbacks. The load and save methods read and
 * write the same fields in the same order, mixing instance fields with statics from MiniGameMenu,
 * GameController and Main, so a new field must go into both at the same position. o() publishes
 * the object as instance, which the callbacks and static helpers use. The purchase callback adds
 * vitamins, tracks page paths and sets flags that other screens read.
 */
import com.herocraft.sdk.android.AppCtrl;
import com.herocraft.sdk.android.dt;
import com.herocraft.sdk.android.ef;
import com.herocraft.sdk.android.fr;
import com.herocraft.sdk.android.fs;
import com.herocraft.sdk.android.y;

import java.io.IOException;

public class ProfileStore extends ef {
    public static ProfileStore instance = null;
    boolean[] boughtFlags;
    boolean[] completedFlags;
    short coins;
    int[] counters;
    byte[] levelStars;
    int mode;
    String[] stringValues;
    /**
     * Null on the main screen; the purchase callback uses it to choose which page path to track.
     */
    GameScene state = null;
    boolean[] hintFlags;
    boolean[] openFlags;
    short score;
    String[] labels;
    byte[] levelStates;
    boolean[] rewardFlags;
    long timestamp;
    boolean[] seenFlags;
    boolean[] unlockedFlags;
    boolean[] visitedFlags;
    boolean[] usedFlags;
    short vitaminCount = 0;
    int profileSlot = -1;
    short health;
    int restartCount;

    /**
     * Reads in exactly the order the save method writes; the version argument is not consulted.
     */
    protected void a(dt in, int version) throws IOException {
        GameController.traceFlow("loadNRProfile");
        MiniGameMenu.completedMask = in.readShort();
        vitaminCount = in.readShort();
        GameController.traceFlow("loadProfile");
        GameController.languageCode = in.d();
        timestamp = in.readLong();
        profileSlot = in.readByte();
        mode = in.readUnsignedByte();
        score = in.readShort();
        stringValues = CommonUtils.readStrings(in);
        openFlags = CommonUtils.readBooleans(in);
        levelStates = CommonUtils.readBytes(in);
        levelStars = CommonUtils.readBytes(in);
        counters = CommonUtils.readInts(in);
        completedFlags = CommonUtils.readBooleans(in);
        // seenFlags is not stored: each load rebuilds it all false, sized to completedFlags.
        seenFlags = new boolean[completedFlags.length];
        visitedFlags = CommonUtils.readBooleans(in);
        MiniGameMenu.unlockedMask = in.readInt();
        unlockedFlags = CommonUtils.readBooleans(in);
        rewardFlags = CommonUtils.readBooleans(in);
        coins = in.readShort();
        boughtFlags = CommonUtils.readBooleans(in);
        usedFlags = CommonUtils.readBooleans(in);
        health = in.readShort();
        GameController.traceFlow("loadRestartInfo");
        restartCount = in.readByte();
        hintFlags = CommonUtils.readBooleans(in);
        Main.showAds = in.readBoolean();
    }

    protected void o() {
        instance = this;
    }

    protected void a(ef old) {
    }

    protected void a(com.herocraft.sdk.android.n out) throws IOException {
        GameController.traceFlow("saveNRProfile");
        out.writeShort(MiniGameMenu.completedMask);
        out.writeShort(vitaminCount);
        GameController.traceFlow("saveProfile");
        out.a(GameController.languageCode);
        out.writeLong(timestamp);
        out.writeByte(profileSlot);
        out.writeByte(mode);
        out.writeShort(score);
        CommonUtils.writeStrings(out, stringValues);
        CommonUtils.writeBooleans(out, openFlags);
        CommonUtils.writeBytes(out, levelStates);
        CommonUtils.writeBytes(out, levelStars);
        CommonUtils.writeInts(out, counters);
        CommonUtils.writeBooleans(out, completedFlags);
        CommonUtils.writeBooleans(out, visitedFlags);
        out.writeInt(MiniGameMenu.unlockedMask);
        CommonUtils.writeBooleans(out, unlockedFlags);
        CommonUtils.writeBooleans(out, rewardFlags);
        out.writeShort(ProfileStore.instance.coins);
        CommonUtils.writeBooleans(out, boughtFlags);
        CommonUtils.writeBooleans(out, usedFlags);
        out.writeShort(health);
        GameController.traceFlow("saveRestartInfo");
        out.writeByte(restartCount);
        CommonUtils.writeBooleans(out, hintFlags);
        out.writeBoolean(Main.showAds);
    }

    /**
     * Returns false only for response 0 when completedMask is already 0x3F; every other response,
     * including unknown codes, returns true.
     */
    protected boolean c(int responseCode) {
        if (responseCode == 1 || responseCode == 2 || responseCode == 3) {
            return true;
        }
        if (responseCode == 0 && MiniGameMenu.completedMask == 0x3F) {
            return false;
        }
        return true;
    }

    /**
     * Responses 1 to 3 from source 0 add vitamins and track the page; response 0 from source 0
     * sets completedMask to 0x3F, turns ads off and hides the banner; response 0 from source 2
     * puts the mask back to 0 if it was 0x3F.
     */
    protected void c(int responseCode, int source, int purchaseState) {
        System.out.println("onPurchaseStateChanged");
        if ((responseCode == 1 || responseCode == 2 || responseCode == 3) && source == 0) {
            if (ShopScreen.ready) {
                // Adds the number parsed from the chosen label, 0 if it does not parse;
                // selectedAmount is 1-based, so amount 1 reads amountLabels[0].
                ProfileStore.instance.vitaminCount += CommonUtils.parseIntOrZero(ShopScreen.amountLabels[ShopScreen.selectedAmount - 1]);
                String iapusuffix = ShopScreen.amountLabels[ShopScreen.selectedAmount - 1];
                // Amount 1 tracks without a suffix, so with a label of "60" at amount 2 the path
                // is /buy_vitamin60, while amount 1 gives /buy_vitamin.
                if (ShopScreen.selectedAmount == 1) {
                    iapusuffix = "";
                }
                Main.trackPage("/buy_vitamin" + iapusuffix);
                if (instance.state == null) {
                    Main.trackPage("/buy_vitamin_main" + iapusuffix);
                } else {
                    Main.trackPage("/buy_vitamin_apteka" + iapusuffix + "/level" + GameController.currentLevelIndex());
                }
                ShopScreen.busy = true;
                ShopScreen.pendingMode = 0;
                ShopScreen.selectedAmount = 1;
                instance.g();
            } else {
                // Without the shop screen, the amount is parsed from GameController.vitaminsName,
                // 0 if it is not a number.
                ProfileStore.instance.vitaminCount += CommonUtils.parseIntOrZero(GameController.vitaminsName);
                Main.trackPage("/buy_vitamin");
                if (instance.state == null) {
                    Main.trackPage("/buy_vitamin_main");
                } else {
                    Main.trackPage("/buy_vitamin_apteka/level" + GameController.currentLevelIndex());
                }
                ShopScreen.busy = true;
                ShopScreen.pendingMode = 0;
                instance.g();
            }
        }
        if (responseCode == 0 && source == 0) {
            MiniGameMenu.completedMask = 0x3F;
            Main.showAds = false;
            // The banner is hidden only if it exists and items mode is off; the hide is posted
            // with runOnUiThread because Android views are changed on the UI thread.
            if (!GameController.hasItemsMode && Main.adLayout != null) {
                AppCtrl.context.runOnUiThread(new AdHider(null));
            }
            fs.f();
            instance.g();
            GameController.setState(27);
        } else {
            if (responseCode == 0 && source == 2) {
                if (MiniGameMenu.completedMask == 0x3F) {
                    MiniGameMenu.completedMask = 0;
                    instance.g();
                }
            }
        }
    }

    /**
     * Stores a news message: a non-null type replaces messageTypes with one entry, exitFlag is
     * true only when displayMessage and shortcutName are both null, then the state becomes
     * STATE_NEWS.
     */
    protected void a(String message, String type, String displayMessage, String shortcutName, String shortcutType) {
        if (type != null) {
            GameController.messageTypes = new String[1];
            GameController.messageTypes[0] = type;
        }
        if (displayMessage != null || shortcutName != null) {
            GameController.exitAction = displayMessage;
            GameController.exitMessage = shortcutName;
            GameController.exitFlag = false;
        } else {
            GameController.exitFlag = true;
        }
        if (shortcutType != null) {
            GameController.exitUrl = shortcutType;
        }
        GameController.setState(GameController.STATE_NEWS);
    }

    // key of the current profile's saved records
    String getProfileKey() {
        return String.valueOf(fr.a());
    }

    // address of the menu's link tile, from the app properties
    String getLinkUrl() {
        return y.a("LINK_URL");
    }

    // the player's account: the current profile's name, null when there is none
    String getAccount() {
        return hasProfile() ? fr.d()[fr.a()] : null;
    }

    static boolean hasProfile() {
        return fr.a() >= 0;
    }

    /**
     * False when no profile is loaded, the flags are missing or award is past the end; award must
     * be non-negative.
     */
    static boolean isUnlocked(int award) {
        return instance != null && instance.unlockedFlags != null && award < instance.unlockedFlags.length
                && instance.unlockedFlags[award];
    }

    protected void d(int requestId, int checkState, int licenseState) {
    }
}
