/*
 * Moves a profile over to a newly entered player name. It remembers the old profile key, applies
 * the name, saves progress and, when a story is in progress, a slot, then copies each numbered
 * record from the old key to the current one. Only when a story was in progress does it delete the
 * old key's records. It ends the loading screen and returns to the main menu last.
 */
import com.herocraft.sdk.android.dt;
import com.herocraft.sdk.android.fr;

final class RenameProfileTask implements Runnable {
    @Override
    public void run() {
        // Captured before fr.c applies the new name; the copies and deletions below all address
        // the old records by this key.
        String oldKey = ProfileStore.instance.getProfileKey();
        fr.c(NameEntryMenu.playerName);
        GameController.saveAllProgress();
        if (ProfileStore.instance.state != null) {
            GameController.saveSlot("", 28);
        }
        System.out.println(ProfileStore.instance.mode);
        int slot = 0;
        dt reader = null;
        // Copy every stored record from the old profile key to the current one
        while (slot < ProfileStore.instance.mode) {
            try {
                // Records are named "<slot>_<key>", e.g. slot 2 of key k is "2_k", and mode gives
                // the number of slots to copy.
                reader = com.herocraft.sdk.android.b.a(slot + "_" + oldKey);
                byte[] data = GameController.readAllBytes(reader);
                com.herocraft.sdk.android.b.a(slot + "_" + ProfileStore.instance.getProfileKey(), data);
            } catch (Exception e) {
            }
            // Called whether or not the copy threw; exceptions are swallowed, so one bad slot does
            // not stop the rest from being copied.
            com.herocraft.sdk.android.b.a(reader);
            try {
                reader = com.herocraft.sdk.android.b.a(slot + "_" + oldKey);
                byte[] data = GameController.readAllBytes(reader);
                com.herocraft.sdk.android.b.a(slot + "_" + ProfileStore.instance.getProfileKey(), data);
            } catch (Exception e) {
            }
            com.herocraft.sdk.android.b.a(reader);
            slot++;
            reader = null;
        }
        // The old records are removed only when a story was in progress; otherwise they stay under
        // the old key.
        if (ProfileStore.instance.state != null) {
            CommonUtils.deleteRecord(oldKey);
            CommonUtils.deleteRecord(oldKey);
            CommonUtils.deleteRecord(oldKey);
            for (int index = 0; index < ProfileStore.instance.mode; index++) {
                CommonUtils.deleteRecord(index + "_" + oldKey);
                CommonUtils.deleteRecord(index + "_" + oldKey);
            }
        }
        GameController.endLoading();
        // Runs only after every copy and delete, so the menu appears once the transfer has
        // finished.
        GameController.setState(GameController.STATE_MAIN_MENU);
    }
}
