package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.telvovio.bbbrowser.R;

/**
 * Menu row with optional top and bottom separators, an icon, a text and a shortcut, all settable
 * from XML attributes.
 */
public class BBMenuItemView extends LinearLayout {

    private final Context context;
    private TypedArray typedArray;
    private View menuItemTopSeparatorView;
    private ImageView menuItemIconImageView;
    private TextView menuItemTextView;
    private TextView menuItemShortcutTextView;
    private View menuItemBottomSeparatorView;

    /**
     * Constructeur de la classe BBMenuItemView.
     *
     * @param context Objet qui gère le contexte actuel.
     * @param attrs Objet qui gère les attributs de la vue.
     */
    public BBMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Only the XML constructor reads attributes. The code constructor leaves typedArray null,
        // so construct then skips them.
        this.typedArray = context.obtainStyledAttributes(attrs, R.styleable.BBMenuItemView);
        construct();
    }

    /**
     * Constructeur de la classe BBMenuItemView.
     *
     * @param context Objet qui gère le contexte actuel.
     */
    public BBMenuItemView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Créé et affiche le menu item.
     */
    private void construct() {

        // Construit la vue menu item.
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the row's children are added to this view, so the lookups below
        // find them.
        View menuItemView = inflater.inflate(R.layout.view_menu_item, this, true);

        // Récupère les objets visuels.
        menuItemTopSeparatorView = menuItemView.findViewById(R.id.menuItemTopSeparatorView);
        menuItemIconImageView = menuItemView.findViewById(R.id.menuItemIconImageView);
        menuItemTextView = menuItemView.findViewById(R.id.menuItemTextView);
        menuItemShortcutTextView = menuItemView.findViewById(R.id.menuItemShortcutTextView);
        menuItemBottomSeparatorView = menuItemView.findViewById(R.id.menuItemBottomSeparatorView);

        // Si les attributs ont été définis.
        if (typedArray != null) {

            // Applique les attributs au menu item.
            setTopSeparatorVisibility(typedArray.getBoolean(R.styleable.BBMenuItemView_bbShowTopSeparator, false) ? View.VISIBLE : View.GONE);
            // Each separator is hidden unless its attribute is true.
            setBottomSeparatorVisibility(typedArray.getBoolean(R.styleable.BBMenuItemView_bbShowBottomSeparator, false) ? View.VISIBLE : View.GONE);
            // A missing drawable yields null, and setImage then keeps the layout's icon.
            setImage(typedArray.getDrawable(R.styleable.BBMenuItemView_bbIcon));
            setText(typedArray.getString(R.styleable.BBMenuItemView_bbText));
            setShortcut(typedArray.getString(R.styleable.BBMenuItemView_bbShortcut));
            typedArray.recycle();
        }
    }

    /**
     * Affiche ou masque le séparateur au haut du bouton du menu.
     *
     * @param visibility Visibilité du séparateur au haut du bouton du menu.
     */
    public void setTopSeparatorVisibility(int visibility) {
        // Takes View.VISIBLE, View.INVISIBLE or View.GONE. GONE also removes the separator's
        // space.
        menuItemTopSeparatorView.setVisibility(visibility);
    }

    /**
     * Affiche ou masque le séparateur au bas du bouton du menu.
     *
     * @param visibility Visibilité du séparateur au bas du bouton du menu.
     */
    public void setBottomSeparatorVisibility(int visibility) {
        menuItemBottomSeparatorView.setVisibility(visibility);
    }

    /**
     * Affecte l'icône à la vue du bouton du menu.
     *
     * @param image Icône à afficher à la vue du bouton du menu.
     */
    public void setImage(Drawable image) {
        // A null image is ignored rather than clearing the current icon.
        if (image != null) menuItemIconImageView.setImageDrawable(image);
    }

    /**
     * Affecte le texte à la vue du bouton du menu.
     *
     * @param text Texte à afficher à la vue du bouton du menu.
     */
    public void setText(String text) {
        menuItemTextView.setText(text);
    }

    /**
     * Affecte le raccourci de la vue du bouton du menu.
     *
     * @param shortcut Raccourci à afficher à la vue du bouton du menu.
     */
    public void setShortcut(String shortcut) {
        menuItemShortcutTextView.setText(shortcut);
    }
}
