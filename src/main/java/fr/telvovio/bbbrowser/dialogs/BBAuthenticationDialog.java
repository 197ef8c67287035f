/*
 * Shows a modal login prompt with a user-name field and a password field, and reports the entered
 * values to one optional listener. The constructor wires every control. The clear buttons empty
 * their own field, and Cancel only closes the dialog. OK, or the keyboard's done or enter action
 * on the password field, goes through ok(). ok() hides the keyboard, hands both strings to the
 * listener if one is set, and then dismisses. The listener is read only at click time, so it can
 * be set after construction.
 */
package fr.telvovio.bbbrowser.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.utils.BBUtils;
import fr.telvovio.bbbrowser.views.BBCustomButton;
import fr.telvovio.bbbrowser.views.BBCustomImageButton;

public class BBAuthenticationDialog extends Dialog {

    private final Context context;
    private final EditText authenticationUserNameEditText;
    private final EditText authenticationPasswordEditText;
    private OnAuthenticationDialogListener onAuthenticationDialogListener;

    public void setOnAuthenticationDialogListener(OnAuthenticationDialogListener listener) {
        onAuthenticationDialogListener = listener;
    }

    public interface OnAuthenticationDialogListener {
        void clickedOK(BBAuthenticationDialog sender, String userName, String password);
    }

    public BBAuthenticationDialog(Context context) {
        super(context);
        this.context = context;

        setContentView(R.layout.dialog_authentication);
        // Back presses and taps outside the dialog do not close it, so the dialog ends only
        // through Cancel or OK.
        setCancelable(false);

        authenticationUserNameEditText = findViewById(R.id.authenticationUserNameEditText);
        BBCustomImageButton authenticationUserNameDeleteImageButton = findViewById(R.id.authenticationUserNameDeleteImageButton);
        authenticationUserNameDeleteImageButton.setOnClickListener(v -> authenticationUserNameEditText.setText(""));

        authenticationPasswordEditText = findViewById(R.id.authenticationPasswordEditText);
        authenticationPasswordEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts the soft keyboard's done action, or a hardware Enter that arrives as
            // IME_NULL together with a key event. The null check covers IME actions that come
            // without an event. Only the key-down event submits, so one press calls ok() once.
            if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL && event!=null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                ok();
                return true;
            }
            return false;
        });
        BBCustomImageButton authenticationPasswordDeleteImageButton = findViewById(R.id.authenticationPasswordDeleteImageButton);
        authenticationPasswordDeleteImageButton.setOnClickListener(v -> authenticationPasswordEditText.setText(""));

        BBCustomButton authenticationCancelButton = findViewById(R.id.authenticationCancelButton);
        authenticationCancelButton.setOnClickListener(v -> cancelAction());

        BBCustomButton authenticationOKButton = findViewById(R.id.authenticationOKButton);
        authenticationOKButton.setOnClickListener(v -> ok());
    }

    private void cancelAction() {
        // The keyboard is hidden through both fields because either one may hold focus.
        BBUtils.hideKeyboard(context, authenticationUserNameEditText);
        BBUtils.hideKeyboard(context, authenticationPasswordEditText);
        dismiss();
    }

    private void ok() {
        BBUtils.hideKeyboard(context, authenticationUserNameEditText);
        BBUtils.hideKeyboard(context, authenticationPasswordEditText);
        // Without a listener, OK behaves like Cancel: the entered text is dropped and the dialog
        // still closes.
        if (onAuthenticationDialogListener!=null) {
            onAuthenticationDialogListener.clickedOK(this, authenticationUserNameEditText.getText().toString(), authenticationPasswordEditText.getText().toString());
        }
        dismiss();
    }

}
