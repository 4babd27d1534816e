/*
 * Pairs a success flag with a JSON object for one request's outcome.
 */
package fr.obderia.playmusic.data;

import org.json.JSONObject;

public class RequestResult {
    public boolean success;
    public JSONObject jsonObject;
}
