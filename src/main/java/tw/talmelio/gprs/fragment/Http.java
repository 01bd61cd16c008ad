/*
 * Fetches the current GPS record for one device id and returns the first element of the reply's
 * "gps" array. The stored credentials, or string-resource defaults, are comma-joined with the id
 * in the h parameter. Every failure is reported as a plain HttpException, including network and
 * JSON errors, a non-"ok" state or an empty array, because the broad catch also wraps the one
 * thrown for a bad state.
 */
package tw.talmelio.gprs.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.URLEncoder;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.talmelio.gprs.RESTful;
import tw.talmelio.gprs.old.R;

public class Http {
    public static JSONObject getGPSDataWithID(Activity context, String idString) throws HttpException {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String username = preferences.getString("username", context.getString(R.string.igps_setting_user_name_default));
            String passwd = preferences.getString("passwd", context.getString(R.string.igps_setting_user_passwd_default));
            HttpGet httpRequest = new HttpGet(RESTful.server() + "/gprs/httphgapp1.ashx?h=" + URLEncoder.encode(username, "UTF-8") + "," + URLEncoder.encode(passwd, "UTF-8") + "," + idString);
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            String result2 = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            JSONObject json = new JSONObject(result2);
            if (json.getString("state").equals("ok")) {
                JSONArray jsonarr = json.getJSONArray("gps");
                return jsonarr.getJSONObject(0);
            } else {
                throw new HttpException();
            }
        } catch (Exception e) {
            throw new HttpException();
        }
    }
}
