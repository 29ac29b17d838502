/*
 * Loads the clinics, doctors and specialities JSON files from the app assets as JSONArray objects.
 * read joins the asset's lines, and getJsonArray parses the text. When parsing fails with an
 * "Expected literal value" message, it strips commas that come just before a closing brace and
 * parses once more. A read or parse failure is printed and yields null.
 */
package ua.com.melvavan.adonis.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

import ua.com.melvavan.adonis.app.App;

class AssetsReader {
    private static final AssetsReader INSTANCE = new AssetsReader();
    private static final String CLINICS_JSON = "clinics.json";
    private static final String DOCTORS_JSON = "doctors.json";
    private static final String SPECIALITIES_JSON = "specialities.json";

    private AssetsReader() {
    }

    static AssetsReader getInstance() {
        return INSTANCE;
    }

    JSONArray getClinicsJsonArray() {
        return getJsonArray(CLINICS_JSON);
    }

    JSONArray getDoctorsJsonArray() {
        return getJsonArray(DOCTORS_JSON);
    }

    JSONArray getSpecialitiesJsonArray() {
        return getJsonArray(SPECIALITIES_JSON);
    }

    private JSONArray getJsonArray(String json) {
        String jsonString = null;
        try {
            jsonString = read(json);
        } catch (IOException e) {
            e.printStackTrace();
        }

        JSONTokener jsonTokener = null;
        if (jsonString != null) {
            jsonTokener = new JSONTokener(jsonString);
        }

        JSONArray jsonArray = null;
        String jsonStringTmp;

        if (jsonTokener != null) {
            try {
                jsonArray = new JSONArray(jsonTokener);
            } catch (JSONException jsonException) {
                jsonStringTmp = null;

                // Only this parser message triggers the repair; any other JSON error leaves the
                // result null.
                if (jsonException.getMessage().contains("Expected literal value")) {
                    jsonStringTmp = tryToCorrectJsonString(jsonString);
                }

                // Retries only when the repair changed the text, because reparsing identical input
                // would fail the same way.
                if (jsonStringTmp != null && !jsonStringTmp.equals(jsonString)) {
                    try {
                        jsonArray = new JSONArray(new JSONTokener(jsonStringTmp));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        return jsonArray;
    }

    private String read(String fileName) throws IOException {
        InputStream inputStream = App.get().getAssets().open(fileName);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();
        String line;

        while ((line = bufferedReader.readLine()) != null) {
            // Line breaks are dropped, so text split over several lines is joined with no
            // separator.
            stringBuilder.append(line);
        }

        // Closing the buffered reader also closes the wrapped asset stream.
        bufferedReader.close();
        return stringBuilder.toString();
    }

    private String tryToCorrectJsonString(String jsonString) {
        Pattern pattern = Pattern.compile(",\\s*\\}");

        // Example: {"a":1, } becomes {"a":1}; a trailing comma before ] is left as it is.
        return pattern.matcher(jsonString).replaceAll("}");
    }
}
