/*
 * Shows the logged-in account's devices as a list and opens the map for the device the user taps.
 * onCreateView reads the stored credentials and sort choice, then starts a Timer that polls the
 * server once a second on a background thread. On the first reply whose state is "ok", MyTimerTask
 * builds and sorts the users list, binds it to the ListView on the UI thread and stops the timer,
 * so later taps index into that same list. SearchableAdapter keeps a name-filtered copy in the
 * shared filteredData field and toggles the static isPause flag while a search is active.
 */
package tw.talmelio.gprs.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.talmelio.gprs.RESTful;
import tw.talmelio.gprs.old.R;

@SuppressLint("ValidFragment")
public class FragmentSecondList extends Fragment implements GoogleMap.OnMarkerDragListener,
		GoogleMap.OnInfoWindowClickListener, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

	/**
	 * Static, so its value is shared by every instance. onQueryTextChange sets it to true, and the
	 * filter clears it once a query matches every user.
	 */
	public static boolean		isPause		= false;
	/**
	 * Read once in onCreateView. username, passwd and sort fall back to "0" when no value is
	 * stored.
	 */
	private SharedPreferences	preferences;
	private String				username;
	private String				passwd;
	private String				sort;

	/**
	 * Replaced wholesale by MyTimerTask on each "ok" reply. It is the list bound to the ListView,
	 * so onItemClick positions refer to it.
	 */
	ArrayList<HashMap<String, Object>>	users;
	private ListView					 listView;

	private SearchableAdapter						adapter;
	/**
	 * Owned by SearchableAdapter: its constructor fills it with a shallow clone of the data, and
	 * ItemFilter clears and refills it in place.
	 */
	private ArrayList<HashMap<String, Object>>	filteredData	= null;

	/**
	 * One timer per fragment. It is cancelled either by MyTimerTask after a successful load or in
	 * onDestroy, and a cancelled Timer cannot be rescheduled.
	 */
	Timer tm = new Timer();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Lets the fragment receive onOptionsItemSelected calls.
		setHasOptionsMenu(true);

		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_fourth_list_detail, null);
		listView = (ListView) v.findViewById(R.id.fragmentFourthListDetailView);
		listView.setOnItemClickListener(this);

		set標題狀態();

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		username = preferences.getString("username", "0");
		passwd = preferences.getString("passwd", "0");
		sort = preferences.getString("sort", "0");

		// Delay 0 and period 1000 ms: the first request goes out at once and repeats every second
		// until a reply succeeds.
		MyTimerTask mTimerTask = new MyTimerTask();
		tm.schedule(mTimerTask, 0, 1000);

		return v;
	}

	private void set標題狀態() {
		ActionBar abar = getActivity().getActionBar();
		abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		abar.setCustomView(R.layout.actionbar);
		abar.setDisplayHomeAsUpEnabled(false);
		abar.setDisplayUseLogoEnabled(false);
		abar.setDisplayShowTitleEnabled(true);
		abar.setDisplayShowHomeEnabled(false);
		abar.setTitle("選擇車機");
		abar.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tm.cancel();
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		String idString = users.get(position).get("id").toString().substring(4);

		Bundle bundle = new Bundle();
		bundle.putString("id", idString);

		fragmentFirstMap newFragment = new fragmentFirstMap();
		newFragment.setArguments(bundle);

		// Replaces whatever is in content_frame with the map fragment, which reads the trimmed id
		// from its "id" argument.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, newFragment).commit();
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The pause item and the home button are consumed by returning true, without any further
		// action.
		switch (item.getItemId()) {
			case R.id.menu_first_pause:
			case android.R.id.home:
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Setting the flag before filtering marks a search as active. ItemFilter resets it only
		// when the query matches every user, for example an empty query.
		isPause = true;
		adapter.getFilter().filter(newText);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	/**
	 * Provides a ListView adapter over filteredData rather than users, so the row count and rows
	 * follow the last filter run.
	 */
	public class SearchableAdapter extends BaseAdapter implements Filterable {
		private final ItemFilter		mFilter	= new ItemFilter();
		private final LayoutInflater	mInflater;

		public SearchableAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
			filteredData = (ArrayList<HashMap<String, Object>>) data.clone();
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return filteredData.size();
		}

		@Override
		public Filter getFilter() {
			return mFilter;
		}

		@Override
		public Object getItem(int position) {
			return filteredData.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.list_first, null);

			TextView nameText = (TextView) view.findViewById(R.id.list_first_name);
			nameText.setText(filteredData.get(position).get("name").toString());

			TextView gpsText = (TextView) view.findViewById(R.id.list_first_gps);
			gpsText.setText(filteredData.get(position).get("gps").toString());

			TextView gpsTimeText = (TextView) view.findViewById(R.id.list_first_gpstime);
			gpsTimeText.setText(filteredData.get(position).get("gpstime").toString());

			TextView recTimeText = (TextView) view.findViewById(R.id.list_first_rectime);
			recTimeText.setText(filteredData.get(position).get("rectime").toString());

			TextView speedText = (TextView) view.findViewById(R.id.list_first_speed);
			speedText.setText(filteredData.get(position).get("speed").toString());

			TextView accText = (TextView) view.findViewById(R.id.list_first_acc);
			accText.setText(filteredData.get(position).get("acc").toString());

			return view;
		}

		private class ItemFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				filteredData.clear();

				// Both sides are upper-cased, so matching is a case-insensitive substring test on
				// name. For example, "ab" matches "CAB-12".
				String filterString = constraint.toString().toUpperCase();
				for (int i = 0; i < users.size(); i++) {
					String filterableString = users.get(i).get("name").toString();
					if (filterableString.toUpperCase().contains(filterString)) {
						filteredData.add(users.get(i));
					}
				}
				if (filteredData.size() == users.size()) {
					isPause = false;
				}

				FilterResults results = new FilterResults();
				results.count = users.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				notifyDataSetChanged();
			}
		}
	}

	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				// The credentials are URL-encoded and joined with a comma into the single h query
				// parameter.
				HttpGet httpRequest = new HttpGet(RESTful.server() + "/gprs/httphgapp.ashx?h=" + URLEncoder.encode(username, "UTF-8") + "," + URLEncoder.encode(passwd, "UTF-8"));
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				String result2 = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				JSONObject jsonObject = new JSONObject(result2);
				String state = jsonObject.getString("state");
				if (state.equals("ok")) {
					JSONArray jsonarr = jsonObject.getJSONArray("gps");
					// Only name and id are copied from each gps element.
					users = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < jsonarr.length(); i++) {
						JSONObject json = jsonarr.getJSONObject(i);
						HashMap<String, Object> h = new HashMap<String, Object>();
						h.put("name", json.getString("name"));
						h.put("id", json.getString("id"));
						users.add(h);
					}

					// With the sort preference "車牌", entries are ordered by the number in the
					// first three characters of name. Otherwise they are ordered by the number in
					// id after its first four characters.
					if (sort.equals("車牌")) {
						Collections.sort(users, new Comparator<HashMap<String, Object>>() {
							public int compare(final HashMap<String, Object> object1,
									final HashMap<String, Object> object2) {
								String so1 = object1.get("name").toString();
								String so2 = object2.get("name").toString();
								// Takes up to three leading characters. "123-AB" yields 123, while
								// "AB-123" yields "AB-", fails to parse and counts as 0, so
								// non-numeric names sort together at 0.
								so1 = so1.substring(0, Math.min(3, so1.length()));
								so2 = so2.substring(0, Math.min(3, so2.length()));
								int i1 = 0, i2 = 0;
								try {
									i1 = Integer.parseInt(so1);
								} catch (NumberFormatException nfe) {
								}
								try {
									i2 = Integer.parseInt(so2);
								} catch (NumberFormatException nfe) {
								}

								return i1 - i2;
							}
						});
					} else {
						Collections.sort(users, new Comparator<HashMap<String, Object>>() {
							public int compare(final HashMap<String, Object> object1,
									final HashMap<String, Object> object2) {
								// For example, "XXXX0042" becomes "0042", which parses to 42. A
								// non-numeric remainder counts as 0.
								String so1 = object1.get("id").toString().substring(4);
								String so2 = object2.get("id").toString().substring(4);
								int i1 = 0, i2 = 0;
								try {
									i1 = Integer.parseInt(so1);
								} catch (NumberFormatException nfe) {
								}
								try {
									i2 = Integer.parseInt(so2);
								} catch (NumberFormatException nfe) {
								}

								return i1 - i2;
							}
						});
					}

					// The timer thread cannot touch views, so the adapter is bound on the UI
					// thread. A NullPointerException there, such as when getActivity() returns
					// null after the fragment is detached, is swallowed.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								SimpleAdapter listAdapter = new SimpleAdapter(getActivity(),
										users,
										R.layout.list_fourth,
										new String[] { "name", "id" },
										new int[] {
												R.id.list_fourth_name, R.id.list_fourth_id });
								listView.setAdapter(listAdapter);
							} catch (NullPointerException nfe) {
							}
						}
					});
					// Stops polling after the first successful load. Both the task and the whole
					// Timer are cancelled.
					cancel();
					tm.cancel();
				} else {
					Log.e("畫面二", "要求資料失敗");
				}
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException nfe) {
			}
		}
	}
}
