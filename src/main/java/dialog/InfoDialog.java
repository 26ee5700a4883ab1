/*
 * Builds a dialog from dialog_info, putting the message in its text view and the two listeners
 * straight onto its buttons. Nothing here dismisses the dialog, so each listener must do that
 * itself.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dalrotix.nemonicscan.R;

/**
 * A titled dialog showing a message with a confirm and a cancel button.
 */
public class InfoDialog extends Dialog {

    public InfoDialog(Context context, String message, View.OnClickListener confirmListener,
                      View.OnClickListener cancelListener) {
        super(context);
        setContentView(R.layout.dialog_info);
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(message);
        ((Button) findViewById(R.id.bt_dialog_confirm)).setOnClickListener(confirmListener);
        ((Button) findViewById(R.id.bt_dialog_cancel)).setOnClickListener(cancelListener);
    }
}
