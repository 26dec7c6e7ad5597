/*
 * Hides the shared ad container; ProfileStore posts it via runOnUiThread.
 */
import android.view.View;

class AdHider implements Runnable {
    final Main owner;

    AdHider(Main main) {
        owner = main;
    }

    public void run() {
        Main.adLayout.setVisibility(View.INVISIBLE);
    }
}
