package fr.telvovio.bbbrowser.views;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.models.BBBookmark;
import fr.telvovio.bbbrowser.utils.BBUtils;

/**
 * Grid of nine BBDashboardItemView slots sharing one listener. A tap on a filled slot goes to the
 * dashboard listener, a tap on an empty slot opens the add dialog, and a long press on a filled
 * slot opens the delete dialog.
 */
public class BBDashboardView extends LinearLayout {

    public interface OnDashboardViewListener {
        /**
         * Called only for slots that hold a bookmark. It receives the item view, not the bookmark,
         * so the receiver reads the bookmark from the item.
         */
        void selectBookmark(BBDashboardView bbDashboardView, BBDashboardItemView bbDashboardItemView);
    }

    private final Context context;
    private OnDashboardViewListener onDashboardViewListener;

    /**
     * May stay null. Taps on filled slots then do nothing, while empty slots still open the add
     * dialog.
     */
    public void setOnDashboardViewListener(OnDashboardViewListener onDashboardViewListener) {
        this.onDashboardViewListener = onDashboardViewListener;
    }

    /**
     * Constructeur de la classe BBDashboardView.
     *
     * @param context Objet qui gère le contexte actuel.
     * @param attrs Objet qui gère les attributs de la vue.
     */
    public BBDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Both constructors run construct, so the nine slots are always inflated and wired
        // whichever one Android uses.
        construct();
    }

    /**
     * Constructeur de la classe BBDashboardView.
     *
     * @param context Objet qui gère le contexte actuel.
     */
    public BBDashboardView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Construit la vue du tableau de bord.
     */
    private void construct() {

        // Construit la vue Dashboard.
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout's children are added to this LinearLayout and the
        // returned view is this view, so the lookups below search those children.
        View dashboardView = inflater.inflate(R.layout.view_dashboard, this, true);

        // Récupère les objets visuels.
        BBDashboardItemView dashboardItemView1 = dashboardView.findViewById(R.id.dashboardItem1);
        BBDashboardItemView dashboardItemView2 = dashboardView.findViewById(R.id.dashboardItem2);
        BBDashboardItemView dashboardItemView3 = dashboardView.findViewById(R.id.dashboardItem3);
        BBDashboardItemView dashboardItemView4 = dashboardView.findViewById(R.id.dashboardItem4);
        BBDashboardItemView dashboardItemView5 = dashboardView.findViewById(R.id.dashboardItem5);
        BBDashboardItemView dashboardItemView6 = dashboardView.findViewById(R.id.dashboardItem6);
        BBDashboardItemView dashboardItemView7 = dashboardView.findViewById(R.id.dashboardItem7);
        BBDashboardItemView dashboardItemView8 = dashboardView.findViewById(R.id.dashboardItem8);
        BBDashboardItemView dashboardItemView9 = dashboardView.findViewById(R.id.dashboardItem9);

        // Crée le listener commun aux apps sélectionnables.
        BBDashboardItemView.OnDashboardItemViewListener onDashboardItemViewListener = new BBDashboardItemView.OnDashboardItemViewListener() {

            /**
             * Action survenant lors du clic sur l'app choisie.
             *
             * @param bbDashboardItemView Objet qui gère l'app choisie.
             * @param position Position d'un favori.
             * @param bookmark Objet contenant les données du favori.
             */
            @Override
            public void clicked(BBDashboardItemView bbDashboardItemView,
                                int position, BBBookmark bookmark) {

                // Si le favori existe.
                if (bookmark != null) {

                    // Charge l'URL du favori.
                    if (BBDashboardView.this.onDashboardViewListener != null)
                        BBDashboardView.this.onDashboardViewListener.selectBookmark(BBDashboardView.this, bbDashboardItemView);
                }

                // Sinon, crée un favori.
                else {

                    // Affiche le dialogue d'ajout de favori.
                    Dialog dialog = new Dialog(BBDashboardView.this.context);
                    // The content must be set before the findViewById calls below, which only
                    // search this dialog's content.
                    dialog.setContentView(R.layout.dialog_add_bookmark);

                    // Récupère les objets visuels.
                    EditText addBookMarkUrlEditText = dialog.findViewById(R.id.addBookMarkUrlEditText);

                    // Assigne l'OnEditorActionListener au champ d'adresse.
                    addBookMarkUrlEditText.setOnEditorActionListener((v, actionId, event) -> {

                        // Si la touche "OK" ou "Entrée" est pressée.
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {

                            // Masque le clavier.
                            BBUtils.hideKeyboard(context, addBookMarkUrlEditText);

                            // Récupère le texte du champ d'adresse.
                            String url = addBookMarkUrlEditText.getText().toString().trim();

                            // Ajoute le favori et ferme le dialogue d'ajout.
                            addBookmark(bbDashboardItemView, position, url);
                            dialog.dismiss();
                            // Returning true consumes the action. A hardware Enter arrives as
                            // IME_NULL with a key event, and only its ACTION_DOWN is handled, so
                            // the bookmark is not added again on ACTION_UP.
                            return true;
                        }
                        // Other editor actions are left to the default handling.
                        return false;
                    });

                    // Assigne l'OnClickListener au bouton d'effacement du texte.
                    BBCustomImageButton deleteImageButton = dialog.findViewById(R.id.addBookmarkDeleteImageButton);
                    deleteImageButton.setOnClickListener(view -> {

                        // Supprime le texte et redonne le focus au champ d'adresse.
                        addBookMarkUrlEditText.setText("");
                        // The focus is returned so typing can resume right after clearing.
                        addBookMarkUrlEditText.requestFocus();
                    });

                    // Ferme le dialogue d'ajout de favori.
                    BBCustomButton cancelButton = dialog.findViewById(R.id.addBookmarkCancelButton);
                    cancelButton.setOnClickListener(view -> {

                        // Masque le clavier et ferme le dialogue d'ajout.
                        BBUtils.hideKeyboard(context, addBookMarkUrlEditText);
                        dialog.dismiss();
                    });

                    // Ajoute le favori.
                    BBCustomButton saveButton = dialog.findViewById(R.id.addBookmarkAddButton);
                    saveButton.setOnClickListener(view -> {

                        // Masque le clavier et récupère l'url.
                        BBUtils.hideKeyboard(context, addBookMarkUrlEditText);
                        // Trimming turns blank input into an empty string, which addBookmark
                        // ignores, yet the dialog still closes.
                        String url = addBookMarkUrlEditText.getText().toString().trim();

                        // Ajoute le favori et ferme le dialogue d'ajout.
                        addBookmark(bbDashboardItemView, position, url);
                        dialog.dismiss();
                    });

                    // Affiche le dialogue d'ajout.
                    dialog.show();
                }
            }

            /**
             * Action survenant lors d'un appui long sur l'app choisie.
             *
             * @param bbDashboardItemView Objet qui gère l'app choisie.
             * @param position Position d'un favori.
             * @param bookmark Objet contenant les données du favori.
             */
            @Override
            public void longClicked(BBDashboardItemView bbDashboardItemView,
                                    int position, BBBookmark bookmark) {

                // Si le favori existe.
                if (bookmark != null) {

                    // Affiche le dialogue de suppression de favori.
                    Dialog dialog = new Dialog(BBDashboardView.this.context);
                    // A long press on an empty slot shows nothing.
                    dialog.setContentView(R.layout.dialog_delete_bookmark);

                    // Ferme le dialogue.
                    BBCustomButton cancelButton = dialog.findViewById(R.id.deleteBookmarkCancelButton);
                    cancelButton.setOnClickListener(view -> dialog.dismiss());

                    // Supprime le fichier image associé à l'app, supprime le favori et ferme le dialogue.
                    BBCustomButton deleteButton = dialog.findViewById(R.id.deleteBookmarkDeleteButton);
                    // The thumbnail is removed using the bookmark before the bookmark itself is
                    // deleted.
                    deleteButton.setOnClickListener(view -> {

                        // Supprime le fichier image associé à l'app.
                        BBUtils.deleteThumbnail(BBDashboardView.this.context, bookmark);

                        // Supprime le favori.
                        bookmark.delete(BBDashboardView.this.context);

                        // Recharge les favoris et ferme le dialogue.
                        bbDashboardItemView.reloadDatas();
                        // The slot is reloaded before the dialog closes, so it reflects the
                        // deletion.
                        dialog.dismiss();
                    });

                    // Affiche le dialogue de suppression.
                    dialog.show();
                }
            }
        };

        // Assigne le listener aux apps sélectionnables.
        dashboardItemView1.setOnDashboardItemViewListener(onDashboardItemViewListener);
        dashboardItemView2.setOnDashboardItemViewListener(onDashboardItemViewListener);
        dashboardItemView3.setOnDashboardItemViewListener(onDashboardItemViewListener);
        dashboardItemView4.setOnDashboardItemViewListener(onDashboardItemViewListener);
        dashboardItemView5.setOnDashboardItemViewListener(onDashboardItemViewListener);
        dashboardItemView6.setOnDashboardItemViewListener(onDashboardItemViewListener);
        dashboardItemView7.setOnDashboardItemViewListener(onDashboardItemViewListener);
        dashboardItemView8.setOnDashboardItemViewListener(onDashboardItemViewListener);
        dashboardItemView9.setOnDashboardItemViewListener(onDashboardItemViewListener);
    }

    /**
     * Ajoute un favori.
     *
     * @param bbDashboardItemView Objet qui gère l'app choisie.
     * @param position Position d'un favori.
     * @param url URL du favori.
     */
    private void addBookmark(BBDashboardItemView bbDashboardItemView,
                             int position, String url) {

        // Si la position de rangement et l'URL du favori sont valides.
        if (position != 0 && url != null && url.length() != 0) {

            // Créé le favori et le sauvegarde.
            BBBookmark bookmark = new BBBookmark();
            // Only reached when position is non-zero and the URL is non-empty, so slot 0 can never
            // receive a bookmark. The URL is stored in its prepared form, not as typed.
            bookmark.setPosition(position);
            bookmark.setUrl(BBUtils.prepareUrlString(url));
            // Saved before the reload so that reloadDatas finds the new bookmark.
            bookmark.save(context);

            // Recharge les favoris.
            bbDashboardItemView.reloadDatas();
        }
    }
}
