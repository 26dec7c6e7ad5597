/*
 * Initializes EvsaVio with an app id looked up by key, then starts the reward intent it returns,
 * if there is one.
 */
import android.content.Intent;

import com.herocraft.sdk.android.AppCtrl;
import com.evsavio.android.EvsaVio;

final class EvsaVioRewardTask implements Runnable {
    @Override
    public void run() {
        EvsaVio.initialize(AppCtrl.context, com.herocraft.sdk.android.y.a("POCKETCHANGEAPPID"));
        Intent intent = EvsaVio.getDisplayRewardIntent();
        if (intent != null) {
            AppCtrl.context.startActivity(intent);
        }
    }
}
