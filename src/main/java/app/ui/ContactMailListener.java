/*
 * Dialog button handler that opens a mail composer addressed to the publisher_mail string
 * resource, started from the activity it holds.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import de.bralevel.dashface.MainActivity;
import de.infonova.ifas.R;

public class ContactMailListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ContactMailListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        String mailTo = String.format("mailto:%s", this.activity.getString(R.string.publisher_mail));
        // ACTION_SENDTO with a mailto: URI targets apps that handle that scheme.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailTo));
        this.activity.startActivity(i);
    }
}
