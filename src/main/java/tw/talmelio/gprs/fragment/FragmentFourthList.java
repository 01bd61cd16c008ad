/*
 * The fragment shows a one-row list built from a fixed string array, and tapping that row replaces
 * the content frame with a new FragmentFourthListDetail. When the view is created it enables the
 * options menu, binds the list and reads username, passwd and sort from the default shared
 * preferences, each defaulting to "0". It then sets up the action bar with the history title and
 * no up arrow. The pause menu item flips a static isPause flag and its icon. A nested
 * SearchableAdapter filters the shared users list by name into filteredData, which its count and
 * row views both read.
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;

import tw.talmelio.gprs.old.R;

/**
 * Suppresses Android lint's fragment-validity check for this class.
 */
@SuppressLint("ValidFragment")
public class FragmentFourthList extends Fragment implements AdapterView.OnItemClickListener{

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
	 * Static, so one flag is shared by every instance and outlives fragment replacement; the menu
	 * toggles it and ItemFilter clears it.
	 */
	public static boolean isPause = false;
	
	/**
	 * Full row list that ItemFilter scans; each row map's "name" value is what gets matched.
	 */
	ArrayList<HashMap<String, Object>> users ;
	/**
	 * Set by the SearchableAdapter constructor and rewritten in place by ItemFilter; getCount,
	 * getItem and getView all read it, so it must be non-null before the adapter is asked for
	 * rows.
	 */
	private ArrayList<HashMap<String, Object>> filteredData = null; 
	private SearchableAdapter adapter; 

	/**
	 * One entry, so the list always has exactly one row, at position 0.
	 */
	private String [] show_text = {"歷史軌跡2"};
	
	/**
	 * Needs an attached activity with an action bar; shows only the title, with no up arrow, home
	 * icon or logo.
	 */
	private void setTitleStatus(){
		bar = getActivity().getActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayUseLogoEnabled(false);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setTitle(getResources().getString(R.string.main_btn_history));
		bar.show();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		setHasOptionsMenu(true);
		// The passed inflater is not used; a new one comes from the activity, and the null parent
		// means container layout params are not applied to the root.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_fourth_list, null);
		
		listView =(ListView)view.findViewById(R.id.fragmentFourthListView);
		listView.setOnItemClickListener(this);
		
		ArrayAdapter<String> listAdapter  = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, show_text);
		listView.setAdapter(listAdapter);
		
		// Each getString returns "0" when its key has never been stored.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		username = prefs.getString("username", "0");
		passwd = prefs.getString("passwd", "0");
		sort =prefs.getString("sort", "0");
		
		setTitleStatus();
		
		return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
				break;
		case R.id.menu_first_pause:
				// Toggles the pause state and its icon
				if(!isPause)
				{
					// When not paused this shows the start icon and sets the flag; the next tap
					// shows the pause icon and clears it.
					item.setIcon(R.drawable.start);
					isPause = true;
				}else if(isPause){
					item.setIcon(R.drawable.pause);
					isPause = false;
				}
				
				break;
		default:
				// Unknown items fall through to the superclass, whose return value is passed on.
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isLoop = false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		Fragment fragment = new FragmentFourthListDetail();
		// The position is ignored because there is only one row; no addToBackStack call is made,
		// so this replacement is not recorded on the back stack.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}
	
	/**
	 * An inner class, so it shares filteredData, users and isPause with the enclosing fragment.
	 */
	public class SearchableAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;

		private ItemFilter mFilter = new ItemFilter();
		 
        @SuppressWarnings("unchecked")
        public SearchableAdapter(Context context, ArrayList<HashMap<String, Object>> data) {   
            // ArrayList.clone is shallow: a new list holding the same HashMap row objects.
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
            // A fresh row is inflated on every call and convertView is ignored; each row map needs
            // name, gps, gpstime, rectime, speed and acc keys, because a missing key gives null
            // and toString then throws NullPointerException.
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
         * performFiltering runs on the Filter's worker thread and edits filteredData directly;
         * publishResults runs on the UI thread and only asks the list to re-read it.
         */
        private class ItemFilter extends Filter { 
                @Override 
                protected FilterResults performFiltering(CharSequence constraint) { 
                	filteredData.clear();
                	// Both sides are upper-cased for a case-insensitive substring test; constraint
                	// "ab" becomes "AB" and keeps name "Abc" ("ABC"), while an empty constraint
                	// keeps every row.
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
