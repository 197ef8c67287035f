package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.telvovio.bbbrowser.R;

/**
 * Header containing a single title text.
 */
public class BBHeaderView extends LinearLayout {

    private final Context context;
    private TextView headerTitleTextView;

    /**
     * Constructeur de la classe BBHeaderView.
     *
     * @param context Objet qui gère le contexte actuel.
     * @param attrs Objet qui gère les attributs de la vue.
     */
    public BBHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    /**
     * Constructeur de la classe BBHeaderView.
     *
     * @param context Objet qui gère le contexte actuel.
     */
    public BBHeaderView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Créé et affiche la header view.
     */
    private void construct() {

        // Construit la vue header.
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout joins this view, so the lookup finds the child title.
        View headerView = inflater.inflate(R.layout.view_header_default, this, true);
        headerTitleTextView = headerView.findViewById(R.id.headerTitleTextView);
    }

    /**
     * Affecte le titre à la header view.
     *
     * @param title Titre à afficher dans la header view.
     */
    public void setTitle(String title) {
        // Works from either constructor, since both run construct before a title can be set.
        headerTitleTextView.setText(title);
    }
}
