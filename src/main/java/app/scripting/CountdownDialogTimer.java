/*
 * Android CountDownTimer that rewrites the owning bridge's wait-dialog message on each tick;
 * finishing does nothing.
 */
package app.scripting;

import android.os.CountDownTimer;

public class CountdownDialogTimer extends CountDownTimer {
    public final ScriptBridge owner;
    public final String suffix;

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 4500 ms left shows as 4 followed by the suffix.
        owner.getWaitDialog().setMessage(millisUntilFinished/1000 + " " + suffix);
    }

    @Override
    public void onFinish() {

    }

    public CountdownDialogTimer(ScriptBridge parent, long millisInFuture, long countDownInterval, String suffix) {
        super(millisInFuture, countDownInterval);
        this.owner=parent;
        this.suffix=suffix;
    }
}
