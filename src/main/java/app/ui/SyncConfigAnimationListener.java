/*
 * When the sync-configuration animation ends, it hides the main scroll view, opens
 * RootViewActivity and finishes the sync-configuration screen. Start and repeat events are
 * ignored.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;

import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.SyncConfigurationActivity;

public class SyncConfigAnimationListener implements Animation.AnimationListener {
    public final SyncConfigurationActivity activity;

    public SyncConfigAnimationListener(SyncConfigurationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation anim) {
        this.activity._scrollMain.setVisibility(View.GONE);

        Intent intent = new Intent();
        intent.setClass(this.activity, RootViewActivity.class);
        // The launching intent's extras are copied only when it carries IS_PUSH_INTENT. Otherwise
        // RootViewActivity starts with no extras.
        if (this.activity.getIntent().hasExtra("IS_PUSH_INTENT")) {
            intent.putExtras(this.activity.getIntent().getExtras());
        }
        this.activity.startActivity(intent);
        this.activity.finish();

        return;
    }

    @Override
    public void onAnimationRepeat(Animation anim) {

    }

    @Override
    public void onAnimationStart(Animation anim) {

    }
}
