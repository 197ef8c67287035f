package fr.telvovio.bbbrowser.views;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.helpers.BBBookmarkHelper;
import fr.telvovio.bbbrowser.models.BBBookmark;
import fr.telvovio.bbbrowser.utils.BBUtils;

import java.util.ArrayList;

/**
 * Edits the title and address of one bookmark inside a list, then saves the whole list.
 */
public class BBEditBookmarkDialog extends Dialog {

    public interface OnEditBookmarkDialogListener {
        void updatedBookmarks(BBEditBookmarkDialog bbEditBookmarkDialog);
    }

    private final Context context;
    private final ArrayList<BBBookmark> bookmarks;
    private final BBBookmark bookmark;
    private OnEditBookmarkDialogListener onEditBookmarkDialogListener;

    private final EditText editBookmarkTitleEditText;
    private final EditText editBookmarkAddressEditText;
    private final BBCustomButton editBookmarkSaveButton;

    public void setOnEditBookmarkDialogListener(OnEditBookmarkDialogListener onEditBookmarkDialogListener) {
        this.onEditBookmarkDialogListener = onEditBookmarkDialogListener;
    }

    /**
     * Constructeur de la classe BBEditBookmarkDialog.
     *
     * @param context Objet qui gère le contexte actuel.
     * @param bookmarks Tableau des favoris.
     * @param bookmark Objet contenant les données du favori sélectionné.
     */
    public BBEditBookmarkDialog(Context context, ArrayList<BBBookmark> bookmarks, BBBookmark bookmark) {
        super(context);
        setContentView(R.layout.dialog_edit_bookmark);

        // Récupère les paramètres de la classe.
        this.context = context;
        this.bookmarks = bookmarks;
        // saveAction finds this bookmark by reference, so it must be the same instance held in
        // bookmarks. An equal copy would leave the list unchanged while still saving and
        // notifying.
        this.bookmark = bookmark;

        // Créé le bloc de code activant ou non le bouton de sauvegarde selon la saisie du nom et de l'adresse.
        TextWatcher contentTextWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Save is enabled only when both fields are non-empty, and whitespace counts as
                // content. The watcher reads editBookmarkSaveButton, which is assigned further
                // down, so no text may be set before that assignment; this is why reloadDatas runs
                // last.
                editBookmarkSaveButton.setEnabled(
                        editBookmarkTitleEditText.getText().toString().length() > 0
                        && editBookmarkAddressEditText.getText().toString().length() > 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };

        // Assigne le TextWatcher au champ du nom.
        editBookmarkTitleEditText = findViewById(R.id.editBookmarkTitleEditText);
        editBookmarkTitleEditText.addTextChangedListener(contentTextWatcher);

        // Assigne l'OnClickListener au bouton d'effacement du nom.
        BBCustomImageButton editBookMarkTitleDeleteImageButton = findViewById(R.id.editBookmarkTitleDeleteImageButton);
        editBookMarkTitleDeleteImageButton.setOnClickListener(view -> editBookmarkTitleEditText.setText(""));

        // Assigne le TextWatcher au champ de l'adresse.
        editBookmarkAddressEditText = findViewById(R.id.editBookmarkAddressEditText);
        editBookmarkAddressEditText.addTextChangedListener(contentTextWatcher);

        // Assigne l'OnClickListener au bouton d'effacement de l'adresse.
        BBCustomImageButton editBookMarkAddressDeleteImageButton = findViewById(R.id.editBookmarkAddressDeleteImageButton);
        editBookMarkAddressDeleteImageButton.setOnClickListener(view -> editBookmarkAddressEditText.setText(""));

        // Assigne l'OnClickListener au bouton d'annulation.
        BBCustomButton editBookMarkCancelButton = findViewById(R.id.editBookmarkCancelButton);
        editBookMarkCancelButton.setOnClickListener(view -> {

            // Masque les claviers et ferme le dialogue d'édition du favori.
            BBUtils.hideKeyboard(context, editBookmarkTitleEditText);
            BBUtils.hideKeyboard(context, editBookmarkAddressEditText);
            dismiss();
        });

        // Assigne l'OnClickListener au bouton de sauvegarde.
        editBookmarkSaveButton = findViewById(R.id.editBookmarkSaveButton);
        editBookmarkSaveButton.setOnClickListener(view -> {

            // Masque les claviers et sauvegarde le favori.
            BBUtils.hideKeyboard(context, editBookmarkTitleEditText);
            BBUtils.hideKeyboard(context, editBookmarkAddressEditText);
            saveAction();
        });

        // Recharge les données visuelles.
        reloadDatas();
    }

    /**
     * Recharge les données visuelles.
     */
    private void reloadDatas() {

        // Si le favori est nul.
        if (bookmark == null) {
            // With a null bookmark both fields stay empty, the watcher never fires, and the save
            // button keeps its layout state.
            return;
        }

        // Charge le nom et l'URL du favori.
        editBookmarkTitleEditText.setText(bookmark.getTitle());
        editBookmarkAddressEditText.setText(bookmark.getUrl());
    }

    /**
     * Sauvegarde les données du favori.
     */
    private void saveAction() {

        // Pour tous les favoris.
        for (BBBookmark currentBookmark : bookmarks) {

            // Si c'est le favori qui a été sélectionné.
            if (currentBookmark == bookmark) {

                // Vérifie si le nom de l'hôte de l'adresse du favori a changé ou non.
                Uri uri1 = Uri.parse(BBUtils.prepareUrlString(bookmark.getUrl()));
                // Both addresses are prepared the same way before their hosts are compared. When
                // the host changes, the icon URL is cleared so the old site's icon is not kept.
                Uri uri2 = Uri.parse(BBUtils.prepareUrlString(editBookmarkAddressEditText.getText().toString()));
                if (uri1.getHost() == null || uri2.getHost() == null
                        || !uri1.getHost().contentEquals(uri2.getHost())) {
                    currentBookmark.setIconUrl("");
                }

                // Actualise les données du favori.
                currentBookmark.setTitle(editBookmarkTitleEditText.getText().toString());
                // The raw field text is stored, not the prepared form used in the comparison
                // above.
                currentBookmark.setUrl(editBookmarkAddressEditText.getText().toString());
            }
        }

        // Sauvegarde les favoris.
        BBBookmarkHelper.updateBookmarks(context, bookmarks);

        // Notifie la mise à jour des favoris.
        if (onEditBookmarkDialogListener != null)
            onEditBookmarkDialogListener.updatedBookmarks(BBEditBookmarkDialog.this);

        // Ferme le dialogue d'édition du favori.
        dismiss();
    }
}
