/*
 * Keeps the address-bar predictions in shared preferences as a JSON array, most recent first,
 * capped at 200. addPrediction removes the entries its URL supersedes, puts the new one at the
 * front and saves through updatePredictions. getPredictions reads the array and can filter it by
 * text.
 */
package fr.telvovio.bbbrowser.helpers;

import android.content.Context;

import fr.telvovio.bbbrowser.models.BBPrediction;
import fr.telvovio.bbbrowser.utils.BBUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BBPredictionHelper {

    private static final String PREDICTIONS_TAG = "PREDICTIONS_TAG";

    public static ArrayList<BBPrediction> getPredictions(Context context, String filter) {
        ArrayList<BBPrediction> predictions = new ArrayList<>();

        String predictionsString = BBUtils.getSharedPreferenceValue(context, PREDICTIONS_TAG);
        if (predictionsString != null && predictionsString.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(predictionsString);
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        BBPrediction prediction = new BBPrediction(jsonObject);

                        // A null filter returns every prediction. Otherwise the filter must
                        // appear, ignoring case, in the title or the URL, so "wiki" matches a
                        // title of "Wikipedia".
                        if (filter == null || prediction.getTitle().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault())) ||
                                prediction.getUrl().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))) {
                            predictions.add(prediction);
                        }
                    }
                }
            } catch (Exception ignored) {
                // One element that fails to parse empties the whole result.
                predictions.clear();
            }
        }

        return predictions;
    }

    private static void updatePredictions(Context context, ArrayList<BBPrediction> predictions) {
        if (predictions == null) return;

        ArrayList<BBPrediction> predictionsToKeep = new ArrayList<>();
        // Keeps indices 0 to 199; since new predictions go in at the front, the oldest ones beyond
        // 200 are the ones dropped.
        for (int i = 0; i < predictions.size(); i++) {
            if (i < 200) predictionsToKeep.add(predictions.get(i));
        }

        JSONArray jsonArray = new JSONArray();
        for (BBPrediction prediction : predictionsToKeep) {
            JSONObject jsonPrediction = prediction.getJSONObject();
            if (jsonPrediction != null) jsonArray.put(jsonPrediction);
        }

        BBUtils.setSharedPreferenceValue(context, PREDICTIONS_TAG, jsonArray.toString());
    }

    public static void addPrediction(Context context, BBPrediction prediction) {
        if (prediction == null) return;

        // Reads the full unfiltered list before editing it.
        ArrayList<BBPrediction> predictions = getPredictions(context, null);
        ArrayList<BBPrediction> predictionsToRemove = new ArrayList<>();

        for (BBPrediction item : predictions) {
            // Case-sensitive prefix test: adding a URL removes every stored prediction whose URL
            // begins with it, an equal one included, so the same URL is never stored twice.
            if (item.getUrl().startsWith(prediction.getUrl())) {
                predictionsToRemove.add(item);
            }
        }

        predictions.removeAll(predictionsToRemove);
        // Index 0 marks it as the most recent.
        predictions.add(0, prediction);

        updatePredictions(context, predictions);
    }

    public static void clearPredictions(Context context) {
        BBUtils.removeSharedPreference(context, PREDICTIONS_TAG);
    }

}
