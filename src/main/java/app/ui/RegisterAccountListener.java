/*
 * Dialog button handler that cancels the dialog and opens the RegisterAccountUri string resource
 * with ACTION_VIEW from the held activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.MainActivity;
import de.infonova.ifas.R;

public class RegisterAccountListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public RegisterAccountListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        dialog.cancel();
        // The URI string is resolved through the context of the application's sync helper, not
        // through the held activity.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(DashfaceApplication.instance.getSyncHelper().context.getResources().getString(R.string.RegisterAccountUri)));
        this.activity.startActivity(i);
    }
}
