/*
 * Holds one process-wide Volley request queue. init creates it and getInstance returns it, or null
 * if init has not run yet.
 */
package tw.talmelio.gprs;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class MySingleton{
	private static MySingleton mInstance;
	private RequestQueue mRequestQueue;

	private MySingleton(Context context) {
		if (mRequestQueue == null) {

			File cacheDir = new File(context.getCacheDir(), "volley");
			// Responses are cached on disk in a volley folder under the app cache, up to 10 MiB,
			// and five threads serve the network.
			Cache cache = new DiskBasedCache(cacheDir, 10 * 1024 * 1024);
			Network network = new BasicNetwork(new HurlStack());
			mRequestQueue = new RequestQueue(cache, network, 5);

			mRequestQueue.start();
		}
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	/**
	 * Repeated calls keep the first instance and the context it was built with.
	 */
	public static synchronized void init(Context context) {
		if (mInstance == null) {
			mInstance = new MySingleton(context);
		}
	}

	public static synchronized MySingleton getInstance() {
		return mInstance;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		getRequestQueue().add(req);
	}
}
