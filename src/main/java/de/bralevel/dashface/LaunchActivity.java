package de.bralevel.dashface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry. Hands its action, data and extras on to the login screen, or a push intent to
 * the main screen when one is open (RootViewActivity.onNewIntent merges the push extras).
 */
public class LaunchActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.fillDefaultSettings(DashfaceApplication.instance);
        Intent intent = getIntent();
        Activity current = DashfaceApplication.instance.currentActivity;
        Intent next;
        if (intent.hasExtra("IS_PUSH_INTENT") && current instanceof RootViewActivity && !current.isFinishing()) {
            next = new Intent(this, RootViewActivity.class);
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            next = new Intent(this, LoginScreenActivity.class);
        }
        next.setAction(intent.getAction());
        next.setData(intent.getData());
        if (intent.getExtras() != null) {
            next.putExtras(intent.getExtras());
        }
        startActivity(next);
        finish();
    }
}
