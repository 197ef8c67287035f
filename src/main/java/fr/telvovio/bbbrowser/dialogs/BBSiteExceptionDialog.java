/*
 * Presents a cancel-or-proceed choice about the tab given at construction, with a remember toggle,
 * and forwards the choice to one optional listener. Both buttons notify the listener first and
 * then dismiss the dialog. Proceed also passes the stored tab and the current remember flag.
 */
package fr.telvovio.bbbrowser.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.models.BBTab;
import fr.telvovio.bbbrowser.views.BBCustomButton;

public class BBSiteExceptionDialog extends Dialog {

    private OnSiteExceptionDialogListener onSiteExceptionDialogListener;
    private final BBTab tab;
    /**
     * This flag is the value sent with clickedProceed. The check box is written from it but never
     * read back.
     */
    private boolean remember = false;
    private final CheckBox sslErrorRememberCheckBox;

    public void setOnSiteExceptionDialogListener(OnSiteExceptionDialogListener listener) {
        onSiteExceptionDialogListener = listener;
    }

    public interface OnSiteExceptionDialogListener {
        void clickedCancel(BBSiteExceptionDialog sender);
        void clickedProceed(BBSiteExceptionDialog sender, BBTab tab, boolean remember);
    }

    public BBSiteExceptionDialog(Context context, BBTab tab) {
        super(context);
        setContentView(R.layout.dialog_ssl_error);

        this.tab = tab;

        BBCustomButton sslErrorCancelButton = findViewById(R.id.sslErrorCancelButton);
        sslErrorCancelButton.setOnClickListener(v -> {
            if (onSiteExceptionDialogListener!=null) {
                onSiteExceptionDialogListener.clickedCancel(this);
            }
            dismiss();
        });

        BBCustomButton sslErrorProceedButton= findViewById(R.id.sslErrorProceedButton);
        sslErrorProceedButton.setOnClickListener(v -> {
            if (onSiteExceptionDialogListener!=null) {
                onSiteExceptionDialogListener.clickedProceed(this, this.tab, remember);
            }
            dismiss();
        });

        LinearLayout sslErrorRememberLayout = findViewById(R.id.sslErrorRememberLayout);
        // Taps on the whole row flip the flag through remember().
        sslErrorRememberLayout.setOnClickListener(v -> remember());

        sslErrorRememberCheckBox = findViewById(R.id.sslErrorRememberCheckBox);
    }

    /**
     * Flips the flag and copies it into the check box. For example, two taps bring it back to
     * false and unticked.
     */
    private void remember() {
        remember = !remember;
        sslErrorRememberCheckBox.setChecked(remember);
    }


}
