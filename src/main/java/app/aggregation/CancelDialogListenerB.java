/*
 * Dialog button listener that cancels the dialog on any click; the fragment passed to the
 * constructor is not stored.
 */
package app.aggregation;

import android.content.DialogInterface;

public class CancelDialogListenerB implements DialogInterface.OnClickListener
{

    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }

    public CancelDialogListenerB(DocumentFormFragment fragment)
    {
    }
}
