package fr.telvovio.bbbrowser.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.telvovio.bbbrowser.R;

/**
 * Actions for a long press on a link or an image. Every button closes the dialog, whether or not a
 * listener is set.
 */
public class BBLongClickDialog extends Dialog {

    public interface OnLongClickDialogListener {
        /**
         * url and imageUrl may be null or empty; these three callbacks receive them unchecked.
         */
        void clickedOpenLinkInNewTab(BBLongClickDialog bbLongClickDialog, String url, String imageUrl);
        /**
         * Called only with a non-empty imageUrl.
         */
        void clickedSaveImage(BBLongClickDialog bbLongClickDialog, String imageUrl);
        void clickedBookmarkLink(BBLongClickDialog bbLongClickDialog, String url, String imageUrl);
        void clickedCopyLink(BBLongClickDialog bbLongClickDialog, String url, String imageUrl);
    }

    private final String url;
    private final String imageUrl;
    private OnLongClickDialogListener onLongClickDialogListener;

    private final TextView longClickTitleTextView;
    private final Button longClickSaveImageButton;

    public void setOnLongClickDialogListener(OnLongClickDialogListener onLongClickDialogListener) {
        this.onLongClickDialogListener = onLongClickDialogListener;
    }

    /**
     * Constructeur de la classe BBLongClickDialog.
     *
     * @param context Objet qui gère le contexte actuel.
     * @param url URL du lien de la page du navigateur.
     * @param imageUrl URL de l'image de cible.
     */
    public BBLongClickDialog(Context context, String url, String imageUrl) {
        super(context);
        setContentView(R.layout.dialog_long_click);

        // Charge les paramètres du dialog.
        this.url = url;
        // The title shows url when it is non-empty, otherwise imageUrl, otherwise nothing.
        this.imageUrl = imageUrl;

        // Récupère les objets visuels.
        longClickTitleTextView = findViewById(R.id.longClickTitleTextView);
        // Kept in a field because reloadDatas shows it only when imageUrl is non-empty. The click
        // handler still checks imageUrl itself.
        longClickSaveImageButton = findViewById(R.id.longClickSaveImageButton);        

        // Assigne l'OnClickListener au bouton de sauvegarde de l'image.
        longClickSaveImageButton.setOnClickListener(view -> {

            // Si l'URL de l'image, pointée par l'utilisateur, est valide.
            if (imageUrl != null && imageUrl.length() > 0) {

                // Déclenche l'événement de sauvegarde de l'image.
                if (onLongClickDialogListener != null)
                    onLongClickDialogListener.clickedSaveImage(BBLongClickDialog.this, BBLongClickDialog.this.imageUrl);
            }

            // Ferme le dialog.
            dismiss();
        });

        // Assigne l'OnClickListener au bouton d'ouvrir le lien dans un nouvel onglet.
        Button longClickOpenLinkNewTabButton = findViewById(R.id.longClickOpenLinkNewTabButton);
        // This handler and the two below forward both URLs as given and then close the dialog.
        longClickOpenLinkNewTabButton.setOnClickListener(view -> {

            // Déclenche l'événement d'ouvrir le lien dans un nouvel onglet.
            if (onLongClickDialogListener != null)
                onLongClickDialogListener.clickedOpenLinkInNewTab(BBLongClickDialog.this, url, imageUrl);

            // Ferme le dialog.
            dismiss();
        });

        // Assigne l'OnClickListener au bouton de copie de l'adresse du lien.
        Button longClickCopyLinkButton = findViewById(R.id.longClickCopyLinkButton);
        longClickCopyLinkButton.setOnClickListener(view -> {

            // Déclenche l'événement de copie du lien.
            if (onLongClickDialogListener != null)
                onLongClickDialogListener.clickedCopyLink(BBLongClickDialog.this, url, imageUrl);

            // Ferme le dialog.
            dismiss();
        });

        // Assigne l'OnClickListener au bouton de mise en favori du lien.
        Button longClickBookmarkLinkButton = findViewById(R.id.longClickBookmarkLinkButton);
        longClickBookmarkLinkButton.setOnClickListener(view -> {

            // Déclenche l'événement de mise en favori du lien.
            if (onLongClickDialogListener != null)
                onLongClickDialogListener.clickedBookmarkLink(BBLongClickDialog.this, url, imageUrl);

            // Ferme le dialog.
            dismiss();
        });

        // Recharge les données visuelles.
        reloadDatas();
    }

    /**
     * Recharge les données visuelles.
     */
    private void reloadDatas() {

        // Si l'URL du lien est valide.
        if (url != null && url.length() > 0)
            this.longClickTitleTextView.setText(url);

        // Si l'URL de l'image de la source pointée par l'utilisateur est valide.
        else if (imageUrl != null && imageUrl.length() > 0)
            this.longClickTitleTextView.setText(imageUrl);

        // Sinon, vide le texte du titre.
        else this.longClickTitleTextView.setText("");

        // Affiche ou masque le bouton de sauvegarde de l'image.
        this.longClickSaveImageButton.setVisibility(imageUrl != null && imageUrl.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
