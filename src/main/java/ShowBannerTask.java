/*
 * Makes the shared ad banner layout visible when run.
 */
import android.view.View;

final class ShowBannerTask implements Runnable {
  @Override
  public void run() {
    Main.adLayout.setVisibility(View.VISIBLE);
  }
}
