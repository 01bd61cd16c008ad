/*
 * Builds Volley requests for the tracking server and the geocoder and hands them to the shared
 * queue. Results go back through OnRestRequestDoneListener: the parsed value on success, a fixed
 * message on failure. Both base addresses come from system properties with built-in defaults and
 * are read again for each request.
 */
package tw.talmelio.gprs;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tw.talmelio.gprs.pojo.HistoryLocationResponsePOJO;

public class RESTful {
	static Gson gson = null;
	String table[][] = {{"","",""},{"","",""},{"","",""}};
	
	/** The tracking server's address: the system property gprs.server, read for each request. */
	public static String server(){
		return System.getProperty("gprs.server", "http://203.0.113.10");
	}

	/** The geocoder's address: the system property gprs.geocoder, read for each request. */
	public static String geocoder(){
		return System.getProperty("gprs.geocoder", "https://maps.googleapis.com");
	}

	/**
	 * Callback pair for a request: onDone receives the parsed result and onError a message.
	 */
	public interface OnRestRequestDoneListener<T1>{
		public void onDone(T1 result1);
		public void onError(String msg);
	}
	
	/**
	 * Lazily builds one shared Gson that skips final, transient and static fields and reads dates
	 * in yyyy-MM-dd HH:mm:ss form.
	 */
	private static Gson getGson(){

		if(gson == null)
			gson = new GsonBuilder()
			.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
			.setDateFormat("yyyy-MM-dd HH:mm:ss")
			.serializeNulls()
			.create();
		
		return gson;
	}
	
	/**
	 * Requests a vehicle's track log. The parameters are joined by commas into the h query value,
	 * with only the credentials URI-encoded, and sent as a POST with an empty JSON body. The reply
	 * is mapped onto HistoryLocationResponsePOJO.
	 */
	public static void mm歷史軌跡(String id, String date, String start, String end, String username, String passwd, 
			final OnRestRequestDoneListener<HistoryLocationResponsePOJO> cc
			){
		final String url = server() + "/gprs/httphgapplog.ashx?h=" + 
					id + "," +
					date + "," +
					start + "," +
					end + "," +
					Uri.encode(username) + ","+
					Uri.encode(passwd);
		CustomJsonRequest baseWebService = new CustomJsonRequest
				(Method.POST,
						url, 
						new JSONObject(),
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								final Type listType = new TypeToken<HistoryLocationResponsePOJO>() {}.getType();  
								HistoryLocationResponsePOJO res = getGson().fromJson(response.toString(), listType);
								cc.onDone(res);
							}
						},
						new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								// Any transport or HTTP error reports the same fixed message.
								cc.onError("失敗");
							}
						});
		MySingleton.getInstance().addToRequestQueue(baseWebService);

	}

	
	public static void mm查詢地址(double lat, double lng, final OnRestRequestDoneListener<String> cc){
		// Coordinates are formatted with %f under the Taiwan locale, which gives six decimals with
		// a dot, so 25.033 becomes 25.033000.
		String googleUrl = geocoder() + "/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=zh-TW";
		final String url = String.format(Locale.TAIWAN,googleUrl,
					lat,lng);
		CustomJsonRequest baseWebService = new CustomJsonRequest
				(Method.GET,
						url, 
						new JSONObject(),
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								try {
									String st = response.getString("status");
									// Only an OK status is used, and it takes the first result's
									// formatted address. Any other status, or a reply without the
									// expected fields, reports no address.
									if(st.equals("OK")){
										JSONObject geodata0 = response.getJSONArray("results").getJSONObject(0);
										String indiStr = geodata0.getString("formatted_address");
										Log.i("IGPS", "查到地址 :" + indiStr);
										cc.onDone(indiStr);
									}else{
										cc.onError("查無地址!");
									}
							
								} catch (JSONException e) {
									e.printStackTrace();
								    cc.onError("查無地址!");
								}

							}
						},
						new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
							    cc.onError("查無地址!");
							}
						});
		MySingleton.getInstance().addToRequestQueue(baseWebService);

	}
}
