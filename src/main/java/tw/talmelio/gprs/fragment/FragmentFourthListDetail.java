/*
 * The fragment lists the user's vehicles and leads on to a date choice. onCreateView reads the
 * credentials and sort from preferences, sets the title and starts a background thread running
 * run(). That thread fetches a JSON vehicle list over HTTP, builds id/name maps into users, sorts
 * them and, on the UI thread, binds them with a SimpleAdapter. Tapping a row passes the id minus
 * its first four characters to FragmentFourthChoiceDate, and the up button replaces this screen
 * with a new FragmentFourthList. A nested SearchableAdapter and onQueryTextChange filter users by
 * name into filteredData and set the static isPause flag while filtering.
 */
package tw.talmelio.gprs.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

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

/**
 * Suppresses Android lint's fragment-validity check for this class.
 */
@SuppressLint("ValidFragment")
public class FragmentFourthListDetail extends Fragment implements Runnable,AdapterView.OnItemClickListener,GoogleMap.OnInfoWindowClickListener,GoogleMap.OnMarkerDragListener,SearchView.OnQueryTextListener  {

	private ProgressDialog progressBar;

	private boolean isLoop;
	private int time,timeOrigin;
	private ListView listView;
	private GoogleMap map;
	private Circle circle;
	private Marker moveMaker;
	private int radius = 1000;
	private View menuCancel;
	
	private String username;	//帳號
	private String passwd;		//密碼
	private String type;
	private String sort;
	
	private RelativeLayout rootView;
	
	private ActionBar bar;
	
	private AdView adView;
	
	public static final String i植物 = "植物";
	public static final String i蛾 = "蛾";
	public static final String i蝴蝶 = "蝴蝶";
	public static final String i青蛙 = "青蛙";
	/**
	 * Static and separate from FragmentFourthList.isPause; each query change sets it, and a filter
	 * that keeps every row clears it.
	 */
	public static boolean isPause = false;
	
	/**
	 * Filled by the background thread in run(), then read on the UI thread by the SimpleAdapter,
	 * onItemClick and the filter; its sorted order is the on-screen order, so a click position
	 * indexes it directly.
	 */
	ArrayList<HashMap<String, Object>> users ;
	private ArrayList<HashMap<String, Object>> filteredData = null; 
	private SearchableAdapter adapter; 

	private String [] show_text = {"歷史軌跡"};
	
	/**
	 * Unlike the list screen this shows the up arrow, whose taps reach onOptionsItemSelected as
	 * android.R.id.home.
	 */
	private void setTitleStatus(){
		bar = getActivity().getActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayUseLogoEnabled(false);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setTitle(getResources().getString(R.string.main_btn_history));
		bar.show();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		setHasOptionsMenu(true);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_fourth_list_detail, null);
		
		listView =(ListView)view.findViewById(R.id.fragmentFourthListDetailView);
		listView.setOnItemClickListener(this);
		
		// The activity title set here is replaced a few lines later by setTitleStatus, which sets
		// the action bar title from the history string resource.
		getActivity().setTitle("選擇車輛");
		ActionBar bar = getActivity().getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayUseLogoEnabled(false);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		username = prefs.getString("username", "0");
		passwd = prefs.getString("passwd", "0");
		sort =prefs.getString("sort", "0");
		
		// listView is assigned above, before the thread starts, so the UI-thread callback in run()
		// can bind to it; the network call must stay off the main thread, where Android throws
		// NetworkOnMainThreadException.
		new Thread(this).start();
		setTitleStatus();
		
		return view;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
				Fragment fragment = new FragmentFourthList();
				// Up navigation builds a fresh list fragment instead of popping a back stack,
				// since these transactions are never added to one.
				getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
				break;
		case R.id.menu_first_pause:
				break;
		default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		// Filter.filter runs performFiltering asynchronously, so isPause is set before filtering
		// starts; adapter must be non-null here.
		isPause = true;
		adapter.getFilter().filter(newText);
		// Returning false leaves the SearchView to take its default action.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		map = null;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isLoop = false;
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
	}
	
	// Loads the vehicle list, sorts it by plate number or by id and shows it
	@Override
	public void run() {		
		try {
			
			// Username and password are URL-encoded separately and joined by a literal comma, so a
			// comma inside either one cannot shift the separator: username "a,b" is sent as
			// "a%2Cb".
			HttpGet get = new HttpGet(RESTful.server() + "/gprs/httphgapp.ashx?h="+URLEncoder.encode(username, "UTF-8")+","+URLEncoder.encode(passwd, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(get);
											
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			JSONObject jsonObject = new JSONObject(result);
			// Only state "ok" goes on; any other state leaves users and the list as they were,
			// with no message.
			if(jsonObject.getString("state").equals("ok")){
				JSONArray jsonarr = jsonObject.getJSONArray("gps");
				// Each run builds a new list and replaces the previous reference rather than
				// appending to it.
				this.users = new ArrayList<HashMap<String, Object>>();
				for(int i= 0;i<jsonarr.length();i++){
					JSONObject json = jsonarr.getJSONObject(i);
					HashMap<String, Object> h = new HashMap<String, Object>();
					// getString throws JSONException if "id" or "name" is absent, which ends the
					// whole load in the catch below.
					h.put("id", json.getString("id"));
					h.put("name", json.getString("name"));

					users.add(h);
				}
				
				// Name order is used only when the sort preference equals this literal; anything
				// else, including the default "0", sorts by id.
				if (sort.equals("車牌")) {
					Collections.sort(users, new Comparator<HashMap<String, Object>>() {
							public int compare(HashMap<String, Object> o1,
									HashMap<String, Object> o2) {
								
								String so1 = o1.get("name").toString();
								String so2 = o2.get("name").toString();
								// The first up to three characters are parsed as an int and
								// non-numbers count as 0, so "123-AB" sorts as 123 and "AB-123" as
								// 0; Collections.sort is stable, so ties keep server order.
								so1 = so1.substring(0, Math.min(3, so1.length()));
								so2 = so2.substring(0, Math.min(3, so2.length()));
								int i1 = 0,i2 = 0;
								try {i1 = Integer.parseInt(so1);}catch(NumberFormatException e){}
								try {i2 = Integer.parseInt(so2);}catch(NumberFormatException e){}
								// Parsed values lie between -99 and 999, so the subtraction cannot
								// overflow.
								return i1-i2;
							}
						});
				} else {
					Collections.sort(users,new Comparator<HashMap<String, Object>>() {

							public int compare(HashMap<String, Object> o1,
									HashMap<String, Object> o2) {
								
								// Ids must have at least four characters or substring throws
								// StringIndexOutOfBoundsException, which the catch blocks below do
								// not handle; "ABCD0042" sorts as 42.
								String so1 = o1.get("id").toString().substring(4);
								String so2 = o2.get("id").toString().substring(4);
								
								int i1 = 0,i2 = 0;
								try {i1 = Integer.parseInt(so1);}catch(NumberFormatException e){}
								try {i2 = Integer.parseInt(so2);}catch(NumberFormatException e){}
								return i1-i2;
							}
						});
				}
					// getActivity is null once the fragment is detached, in which case nothing is
					// shown; it is checked again inside the runnable because detachment can happen
					// before the post runs.
					if(getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							
							if(getActivity() != null){
								// Binds the whole users list, "name" to list_fourth_name and "id"
								// to list_fourth_id, not through SearchableAdapter.
								SimpleAdapter listAdapter = new SimpleAdapter(getActivity(), users, R.layout.list_fourth, 
									new String[] {"name","id"}, new int[] {R.id.list_fourth_name,R.id.list_fourth_id}); 
								listView.setAdapter(listAdapter);
							}
						}
					});
					

			}

		} catch (ClientProtocolException e) {
			// Failures are only printed; the list stays as it was.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		// Uses the same four-character strip as the id sort, so "ABCD0042" is passed on as "0042".
		String idString = users.get(position).get("id").toString().substring(4);
		
		Bundle bundle = new Bundle();
		bundle.putString("id", idString);
		
		Fragment fragment = new FragmentFourthChoiceDate();
		fragment.setArguments(bundle);
		// Not added to the back stack, like the other replacements here.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
}
	
	
	/**
	 * An inner class sharing users, filteredData and isPause with this fragment; its rows need
	 * name, gps, gpstime, rectime, speed and acc keys.
	 */
	public class SearchableAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;
        
		private ItemFilter mFilter = new ItemFilter();
		 
        @SuppressWarnings("unchecked")
        public SearchableAdapter(Context context, ArrayList<HashMap<String, Object>> data) {   
            // ArrayList.clone is shallow, so the clone holds the same row maps.
            filteredData = (ArrayList<HashMap<String, Object>>) data.clone();
            mInflater = LayoutInflater.from(context); 
        } 
 
        @Override
        public int getCount() {   
            return filteredData.size();
        } 
 
        @Override 
        public Object getItem(int position) { 
        	return filteredData.get(position); 
        } 
 
        @Override 
        public long getItemId(int position) { 
                return position; 
        } 
 
		@Override   
        public View getView(int position, View convertView, ViewGroup parent) { 
            // A fresh row is inflated on every call and convertView is ignored.
            View view = mInflater.inflate(R.layout.list_first, null);   
            TextView t = (TextView)view.findViewById(R.id.list_first_name);   
            t.setText(filteredData.get(position).get("name").toString());  
            
            t = (TextView)view.findViewById(R.id.list_first_gps);   
            t.setText(filteredData.get(position).get("gps").toString());
            
            t = (TextView)view.findViewById(R.id.list_first_gpstime);   
            t.setText(filteredData.get(position).get("gpstime").toString());
            
            t = (TextView)view.findViewById(R.id.list_first_rectime);   
            t.setText(filteredData.get(position).get("rectime").toString());
            
            t = (TextView)view.findViewById(R.id.list_first_speed);   
            t.setText(filteredData.get(position).get("speed").toString() );
            
            t = (TextView)view.findViewById(R.id.list_first_acc);   
            t.setText(filteredData.get(position).get("acc").toString());  
            return view; 
        } 
 
        @Override 
        public Filter getFilter() { 
                return mFilter; 
        } 
 
        /**
         * performFiltering runs on the Filter's worker thread and writes filteredData directly;
         * publishResults runs on the UI thread and only notifies.
         */
        private class ItemFilter extends Filter { 
                @Override 
                protected FilterResults performFiltering(CharSequence constraint) { 
                	filteredData.clear();
                	// Case-insensitive substring match: "ab" becomes "AB" and keeps "Abc"; an
                	// empty constraint keeps every row and so clears isPause below.
                	String filterString = constraint.toString().toUpperCase(); 
                	for(int i = 0; i <  users.size(); i++) { 
                        String filterableString = users.get(i).get("name").toString(); 
                        if (filterableString.toUpperCase().contains(filterString)) { 
                        	filteredData.add( users.get(i)); 
                        } 
                    }
                	
                	// Nothing filtered out: resume updates
                	if(filteredData.size() == users.size()) isPause = false;
                	FilterResults results = new FilterResults(); 
                    // count is set to the size of users, not the number of matches, and values is
                    // left unset.
                    results.count = users.size(); 
                    return results; 
                }  
 
                @Override 
                protected void publishResults(CharSequence constraint, FilterResults results) { 
                        notifyDataSetChanged(); 
                } 
 
        }
  }
	
}
