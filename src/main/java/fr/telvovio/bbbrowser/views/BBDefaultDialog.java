package fr.telvovio.bbbrowser.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import fr.telvovio.bbbrowser.R;

/**
 * Two-button dialog whose title and button labels are fixed at construction. Either button
 * notifies the listener, if one is set, and then always closes the dialog.
 */
public class BBDefaultDialog extends Dialog {

    public interface OnDefaultDialogListener {
        void clickedLeftButton(BBDefaultDialog bbDefaultDialog);
        void clickedRightButton(BBDefaultDialog bbDefaultDialog);
    }

    private final String title;
    private final String leftButtonTitle;
    private final String rightButtonTitle;
    private OnDefaultDialogListener onDefaultDialogListener;

    private final TextView dialogDefaultTitleTextView;
    private final BBCustomButton dialogDefaultLeftButton;
    private final BBCustomButton dialogDefaultRightButton;

    public void setOnDefaultDialogListener(OnDefaultDialogListener onDefaultDialogListener) {
        this.onDefaultDialogListener = onDefaultDialogListener;
    }

    /**
     * Constructeur de la classe BBDefaultDialog.
     *
     * @param context Objet qui gère le contexte actuel.
     * @param title Titre du dialogue par défaut.
     * @param leftButtonTitle Titre du bouton de gauche.
     * @param rightButtonTitle Titre du bouton de droite.
     */
    public BBDefaultDialog(Context context, String title,
                           String leftButtonTitle, String rightButtonTitle) {
        super(context);
        // Set before the lookups below, which only search this content.
        setContentView(R.layout.dialog_default);

        // Mémorise les paramètres du dialogue par défaut.
        this.title = title;
        this.leftButtonTitle = leftButtonTitle;
        this.rightButtonTitle = rightButtonTitle;

        // Récupère les objets visuels.
        dialogDefaultTitleTextView = findViewById(R.id.dialogDefaultTitleTextView);
        dialogDefaultLeftButton = findViewById(R.id.dialogDefaultLeftButton);
        dialogDefaultRightButton = findViewById(R.id.dialogDefaultRightButton);

        // Assigne l'OnClickListener au bouton de gauche.
        dialogDefaultLeftButton.setOnClickListener(view -> {
            if (onDefaultDialogListener != null)
                onDefaultDialogListener.clickedLeftButton(BBDefaultDialog.this);
            // Runs after the listener even when none is set, so any button closes the dialog.
            dismiss();
        });

        // Assigne l'OnClickListener au bouton de droite.
        dialogDefaultRightButton.setOnClickListener(view -> {
            if (onDefaultDialogListener != null)
                onDefaultDialogListener.clickedRightButton(BBDefaultDialog.this);
            dismiss();
        });

        // Recharge les données visuelles.
        reloadDatas();
    }

    /**
     * Recharge les données visuelles.
     */
    private void reloadDatas() {
        // The texts come from final fields, so they can't change after construction.
        dialogDefaultTitleTextView.setText(title);
        dialogDefaultLeftButton.setText(leftButtonTitle);
        dialogDefaultRightButton.setText(rightButtonTitle);
    }
}
