/*
 * Lists search predictions in a ListView fed by BBPredictionAdapter, with a cancel button below
 * it. reloadDatas refills one shared predictions list from BBPredictionHelper, passes the search
 * string to the adapter and asks it to redraw. A tapped row and the cancel button are reported
 * through OnPredictionsViewListener.
 */
package fr.telvovio.bbbrowser.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.adapters.BBPredictionAdapter;
import fr.telvovio.bbbrowser.helpers.BBPredictionHelper;
import fr.telvovio.bbbrowser.models.BBPrediction;
import fr.telvovio.bbbrowser.utils.BBUtils;

import java.util.ArrayList;

public class BBPredictionsView extends LinearLayout {

    private final Context context;
    /**
     * The same list object the adapter is built with; it is changed in place so the adapter sees
     * each reload.
     */
    private final ArrayList<BBPrediction> predictions;
    private BBPredictionAdapter predictionAdapter;
    private OnPredictionsViewListener onPredictionsViewListener;
    public interface OnPredictionsViewListener {
        void selectPrediction(BBPredictionsView view, BBPrediction prediction);

        void clickedCancel(BBPredictionsView view);
    }

    public BBPredictionsView(Context context) {
        super(context);
        // Created before construct() because the adapter is built on this list there.
        this.predictions = new ArrayList<>();
        this.context = context;
        this.construct();
    }

    public BBPredictionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.predictions = new ArrayList<>();
        this.context = context;
        this.construct();
    }

    public void setOnPredictionsViewListener(OnPredictionsViewListener onPredictionsViewListener) {
        this.onPredictionsViewListener = onPredictionsViewListener;
    }

    private void construct() {
        LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.view_predictions, this, true);
        ListView predictionsListView = view.findViewById(R.id.predictionsListView);
        Button predictionsCancelButton = view.findViewById(R.id.predictionsCancelButton);
        predictionAdapter = new BBPredictionAdapter(this.context, this.predictions);
        predictionsListView.setAdapter(predictionAdapter);
        predictionsListView.setOnItemClickListener((parent, view1, position, id) -> {
            if (onPredictionsViewListener != null) {
                // position is used directly as an index into predictions, the list the adapter
                // shows.
                onPredictionsViewListener.selectPrediction(this, predictions.get(position));
            }
        });

        // The cancel button's background is built in code: a gray_darker fill with corners of 4 dp
        // converted to pixels.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(BBUtils.getColor(this.context, R.color.gray_darker));
        gradientDrawable.setCornerRadius(BBUtils.getValueFromDP(this.context, 4));
        predictionsCancelButton.setBackground(gradientDrawable);

        predictionsCancelButton.setOnClickListener(v -> this.cancelAction());
        // Initial load with a null search string, so the list is filled before any text is
        // entered.
        this.reloadDatas();
    }

    public void reloadDatas(String searchString) {
        // Clear then addAll keeps the same list object; assigning a new list would leave the
        // adapter showing the old one.
        this.predictions.clear();
        this.predictions.addAll(BBPredictionHelper.getPredictions(context, searchString));
        // Given to the adapter before notifyDataSetChanged, so the redraw uses the new string
        // along with the new rows.
        predictionAdapter.setSearchString(searchString);
        predictionAdapter.notifyDataSetChanged();
    }

    public void reloadDatas() {
        this.reloadDatas(null);
    }

    public void cancelAction() {
        if (onPredictionsViewListener != null) {
            onPredictionsViewListener.clickedCancel(this);
        }
    }
}
