/*
 * Lets the user pick a calendar day and an hour range, along with two filter switches and a speed
 * threshold, and then opens a map or list fragment for that day. onCreateView finds the views and
 * calls read元件儲存值, which restores the controls from default SharedPreferences and sets the
 * preferences field that save元件儲存值 writes through later. Both search menu actions format the date
 * as yyyyMMdd and the hours as two digits, save the controls, and replace content_frame. The
 * fragment also holds a Runnable that fetches and sorts id/name rows into users, plus a
 * SearchableAdapter that filters those rows by name. The static isPause flag is set by searching
 * and clicking and is cleared when a filter keeps every row.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.io.IOException;
import java.text.DecimalFormat;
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
 * One instance serves as the seek bar listener for all three bars, and also as the query listener,
 * item click listener and background Runnable.
 */
@SuppressLint("ValidFragment") public class FragmentFourthChoiceDate extends Fragment implements Runnable,AdapterView.OnItemClickListener,SeekBar.OnSeekBarChangeListener,SearchView.OnQueryTextListener{
	
	private MaterialCalendarView datepicker;
	private String id;
	public final static String i植物="植物";
	public final static String i青蛙="青蛙";
	public final static String i蛾="蛾";
	public final static String i蝴蝶="蝴蝶";
	private RelativeLayout rootView;
	private SeekBar seek1,seek2,seek3;
	private TextView t1,t3;
	private TextView t2;
	private Switch s1;
	private Switch s2;
	private SharedPreferences preferences;
	private String type;
	private int time;
	private int timeOrigin;
	private int radius=1000;
	private Circle circle;
	private Marker moveMaker;
	private ProgressDialog progressBar;
	private View menuCancel;
	private AdView adView;
	
	private GoogleMap map;
	private SearchableAdapter adapter;
	private ListView listView;
	private String sort;
	private String username;
	private String passwd;
	private boolean isLoop;
	
	/**
	 * Filled by run() with one map per server row holding "id" and "name"; it is the source list
	 * that ItemFilter filters.
	 */
	ArrayList<HashMap<String, Object>> users;
	
	/**
	 * Static, so every instance shares it: onQueryTextChange and onItemClick set it true, and
	 * ItemFilter clears it when no row is filtered out.
	 */
	public static boolean isPause=false;
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
		inflater.inflate(R.menu.fourth_choice_date, menu); 
		super.onCreateOptionsMenu(menu, inflater);
	} 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		// The arguments must carry "id", which is passed on unchanged to both search fragments.
		Bundle bundle=getArguments();
		id=bundle.getString("id");
		
		// Without this call onCreateOptionsMenu is never invoked and the search actions never
		// appear.
		setHasOptionsMenu(true);
		View view=LayoutInflater.from(getActivity()).inflate(R.layout.fragment_fourth_choice_date, null);
		
		seek1=(SeekBar)view.findViewById(R.id.fragmentFourthChoiceDateSeek1);
		seek1.setOnSeekBarChangeListener(this);
		
		seek2=(SeekBar)view.findViewById(R.id.fragmentFourthChoiceDateSeek2);
		seek2.setOnSeekBarChangeListener(this);
		
		seek3=(SeekBar)view.findViewById(R.id.fragmentFourthChoiceDateSeek3);
		seek3.setOnSeekBarChangeListener(this);
		
		t1=(TextView)view.findViewById(R.id.fragmentFourthChoiceDateT1);
		t2=(TextView)view.findViewById(R.id.fragmentFourthChoiceDateT2);
		t3=(TextView)view.findViewById(R.id.fragmentFourthChoiceDateT3);
		
		s1=(Switch)view.findViewById(R.id.fragmentFourthChoiceDateSwitch1);
		s1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					s1.setText("開啟過濾");
				}else{
					s1.setText("關閉過濾");
				}
			}
		});
		
		s2=(Switch)view.findViewById(R.id.fragmentFourthChoiceDateSwitch2);
		s2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					s2.setText("ACC狀態:開啟才顯示");
				}else{
					s2.setText("ACC狀態:關閉才顯示");
				}
			}
		});
		
		datepicker=(MaterialCalendarView) view.findViewById(R.id.calendarView);

		set標題狀態();
		
		// Must run after the findViewById calls, because it writes into those views and also
		// initialises preferences for later saves.
		read元件儲存值();
		
		return view;
	}
	
	private void set標題狀態() {
		getActivity().setTitle("選擇日期");
		ActionBar actionBar=getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true); // 顯示返回鍵 Button
		actionBar.setDisplayUseLogoEnabled(false); // 不使用 Logo
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false); // 不顯示 APP icon
		actionBar.show();
	}

	private void read元件儲存值() {
		preferences=PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Values are stored as strings, so a non-numeric entry would make parseInt throw; the
		// defaults 0 and 23 cover the whole day.
		String from=preferences.getString("from", "0");
		seek1.setProgress(Integer.parseInt(from));
		t1.setText("從"+Integer.parseInt(from)+"點");
		
		String to=preferences.getString("to", "23");
		seek2.setProgress(Integer.parseInt(to));
		t2.setText("到"+Integer.parseInt(to)+"點");
		
		// Saved as "true"/"false"; the default "0" parses to false, because only "true" (ignoring
		// case) parses to true.
		String s1=preferences.getString("s1", "0");
		this.s1.setChecked(Boolean.parseBoolean(s1));
		
		// The label is also set here because setChecked only fires the listener when the state
		// actually changes, so an unchanged switch would otherwise keep its layout text.
		if(Boolean.parseBoolean(s1)){
			this.s1.setText("開啟過濾");
		}else{
			this.s1.setText("關閉過濾");
		}
		
		String s2=preferences.getString("s2", "0");
		this.s2.setChecked(Boolean.parseBoolean(s2));
		
		if(Boolean.parseBoolean(s2)){
			this.s2.setText("ACC狀態:開啟才顯示");
		}else{
			this.s2.setText("ACC狀態:關閉才顯示");
		}
		
		// With no saved value the threshold starts at 60.
		String slimit=preferences.getString("slimit", "60");
		seek3.setProgress(Integer.parseInt(slimit));
		t3.setText("車速超過"+Integer.parseInt(slimit)+"公里才顯示");
	}
	
	private String[] show_text={"歷史軌跡"};
	
	@Override public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) { 
			// Goes back by replacing the content with a new detail fragment rather than popping
			// the back stack.
			case android.R.id.home:// 回至上一層視窗
				FragmentFourthListDetail detailFragment=new FragmentFourthListDetail();
				getFragmentManager().beginTransaction().replace(R.id.content_frame, detailFragment).commit();
				return true; 
			case R.id.menu_fourth_search:
				// Null until the user taps a day, so the search stops with a toast.
				CalendarDay date=datepicker.getSelectedDate();
				if(date==null){
					Toast.makeText(getActivity(), "請選擇時間", Toast.LENGTH_SHORT).show();
					return true;
				}
				
				int year = date.getYear();
		        // CalendarDay months count from zero here, hence the +1.
		        int month = date.getMonth()+1;
		        int day = date.getDay();
		        
		        // For example, year 2015, month index 2 and day 5 become "2015" + "03" + "05" =
		        // "20150305".
		        String dateString=String.valueOf(year);
		        DecimalFormat df=new DecimalFormat("00");
		        dateString+=df.format(month);
		        dateString+=df.format(day);
				
				Bundle bundle=new Bundle();
				bundle.putString("id", id);
				bundle.putString("date", dateString);
				// The hours go out as two-digit strings, so a progress of 7 is sent as "07".
				bundle.putString("start",df.format(seek1.getProgress()));
				bundle.putString("end",df.format(seek2.getProgress()));
				// Saving before the replace keeps the stored values in step with what was
				// searched; onDestroyView saves the same values again.
				save元件儲存值();
				FragmentFourthFullMap fragment=new FragmentFourthFullMap();
				fragment.setArguments(bundle);
				getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
				return true;
			case R.id.menu_fourth_search_list:
				// Same steps as the map search, but the target is the list fragment.
				CalendarDay date2=datepicker.getSelectedDate();
				if(date2==null){
					Toast.makeText(getActivity(), "請選擇時間", Toast.LENGTH_SHORT).show();
					return true;
				}
				
				int year2 = date2.getYear();
		        int month2 = date2.getMonth()+1;
		        int day2 = date2.getDay();
		        
		        String date3=String.valueOf(year2);
		        DecimalFormat df2=new DecimalFormat("00");
		        date3+=df2.format(month2);
		        date3+=df2.format(day2);
				
				Bundle bundle2=new Bundle();
				bundle2.putString("id", id);
				bundle2.putString("date", date3);
				bundle2.putString("start",df2.format(seek1.getProgress()));
				bundle2.putString("end",df2.format(seek2.getProgress()));
				save元件儲存值();
				FourthHistoryList fragment2=new FourthHistoryList();
				fragment2.setArguments(bundle2);
				getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment2).commit();
				return true;
			default: 
				return super.onOptionsItemSelected(item); 
		} 
	} 
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isLoop=false;
		// Saving here restores the user's last choices the next time read元件儲存值 runs.
		save元件儲存值();
	}

	private void save元件儲存值() {
		// Each key is written through its own editor and committed synchronously, giving five
		// separate writes.
		preferences.edit().putString("from", String.valueOf(seek1.getProgress())).commit();
		preferences.edit().putString("to", String.valueOf(seek2.getProgress())).commit();
		preferences.edit().putString("s1", String.valueOf(s1.isChecked())).commit();
		preferences.edit().putString("s2", String.valueOf(s2.isChecked())).commit();
		preferences.edit().putString("slimit", String.valueOf(seek3.getProgress())).commit();
	}
	
	@Override
	public void run() {
		try{
			// The user name and password are joined with a comma into the single query parameter
			// h; this blocking call has to run off the UI thread.
			HttpGet request = new HttpGet(RESTful.server() + "/gprs/httphgapp.ashx"+"?h="+username+ "," + passwd);
			HttpResponse response = new DefaultHttpClient().execute(request);

			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			JSONObject jsonObject=new JSONObject(result);
			// Any state other than "ok" leaves users and the list unchanged.
			if(jsonObject.getString("state").equals("ok")){
				JSONArray jsonarr=jsonObject.getJSONArray("gps");
				
				users=new ArrayList<HashMap<String,Object>>();
				
				for (int i = 0; i < jsonarr.length(); i++) {
					JSONObject json = jsonarr.getJSONObject(i);
					HashMap<String, Object> h=new HashMap<String, Object>();
					h.put("id", json.getString("id"));
					h.put("name", json.getString("name"));
				    users.add(h);
				}
				
				if(sort.equals("車牌")){
					// 依車牌前三碼排序
					Collections.sort(users, new Comparator<HashMap<String,Object>>() { 
						   @Override 
						   public int compare(HashMap<String, Object> lhs, final HashMap< String, Object> rhs) {
							   
							   // Names need at least three characters for substring; a prefix that
							   // is not a number counts as 0, so such rows sort before positive
							   // prefixes.
							   String so1=lhs.get("name").toString().substring(0,3);
							   String so2=rhs.get("name").toString().substring(0,3);
							   
							   int i1=0,i2=0;
							   try{
								   i1=Integer.parseInt(so1);
							   }catch(NumberFormatException e){
								   
							   }
							   
							   try{
								   i2=Integer.parseInt(so2);
							   }catch(NumberFormatException e){
								   
							   }
							   
							   // The subtraction orders ascending, for example prefixes 123 and 45
							   // give 78, which places 45 first.
							   return i1-i2;
						    } 
						});
				}else{
					// 依 id 第五碼之後的數字排序
					Collections.sort(users, new Comparator<HashMap<String,Object>>() { 
						   @Override 
						   public int compare(HashMap<String, Object> lhs, final HashMap< String, Object> rhs) {
							   
							   // Skips the first four characters, for example "abcd0042" becomes
							   // "0042", which parses to 42; ids must be at least four characters
							   // long.
							   String so1=lhs.get("id").toString().substring(4);
							   String so2=rhs.get("id").toString().substring(4);
							   
							   int i1=0,i2=0;
							   try{
								   i1=Integer.parseInt(so1);
							   }catch(NumberFormatException e){
								   
							   }
							   
							   try{
								   i2=Integer.parseInt(so2);
							   }catch(NumberFormatException e){
								   
							   }
							   
							   return i1-i2;
						    } 
						});
				}
				
				// Adapters may only be attached on the UI thread, so the sorted list is handed
				// over through runOnUiThread.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Maps the "name" and "id" keys of each row onto the two text views of
						// list_fourth.
						SimpleAdapter listAdapter=new SimpleAdapter(getActivity(), users, R.layout.list_fourth, new String[]{"name","id"}, new int[]{R.id.list_fourth_name,R.id.list_fourth_id});
						listView.setAdapter(listAdapter);
					}
				});
				
			}
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
		
		// Reads filteredData instead of users, so the position matches the rows currently shown
		// after filtering.
		String id=filteredData.get(position).get("id").toString().substring(4);
		Bundle bundle=new Bundle();
		bundle.putString("id", id);
		
		isPause=true;
	}
	
	/**
	 * Shows filteredData, a copy taken when the adapter is built; ItemFilter rebuilds that copy
	 * from users without changing users.
	 */
	public class SearchableAdapter extends BaseAdapter implements Filterable{
		 
	    private LayoutInflater mInflater;
	    private ItemFilter mFilter = new ItemFilter();
	 
	    public SearchableAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
	        // ArrayList.clone makes a shallow copy, so later clears of filteredData leave the
	        // caller's list intact while both lists share the same row maps.
	        filteredData = (ArrayList<HashMap<String, Object>>) data.clone();
	        mInflater = LayoutInflater.from(context);
	    }
	 
	    public int getCount() {
	        return filteredData.size();
	    }
	 
	    public Object getItem(int position) {
	        return filteredData.get(position);
	    }
	 
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    /**
	     * Inflates a new row on every call without reusing convertView; every row must hold name,
	     * gps, gpstime, rectime, speed and acc, or toString throws.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	View view=mInflater.inflate(R.layout.list_first, null);
	    	
	    	TextView t=(TextView)view.findViewById(R.id.list_first_name);
	    	t.setText(filteredData.get(position).get("name").toString());
	    	
	    	TextView t1=(TextView)view.findViewById(R.id.list_first_gps);
	    	t1.setText(filteredData.get(position).get("gps").toString());
	    	
	    	TextView t2=(TextView)view.findViewById(R.id.list_first_gpstime);
	    	t2.setText(filteredData.get(position).get("gpstime").toString());
	    	
	    	TextView t3=(TextView)view.findViewById(R.id.list_first_rectime);
	    	t3.setText(filteredData.get(position).get("rectime").toString());
	    	
	    	TextView t4=(TextView)view.findViewById(R.id.list_first_speed);
	    	t4.setText(filteredData.get(position).get("speed").toString());
	    	
	    	TextView t5=(TextView)view.findViewById(R.id.list_first_acc);
	    	t5.setText(filteredData.get(position).get("acc").toString());
	    	
	    	return view;
	    }
	 
	    public Filter getFilter() {
	        return mFilter;
	    }
	 
	    private class ItemFilter extends Filter {
	        @SuppressLint("DefaultLocale")
			@Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	 
	            // The list is emptied and refilled in place inside performFiltering, which Filter
	            // runs on its own worker thread.
	            filteredData.clear();
	 
	            // Upper-casing both sides makes the match case-insensitive; an empty query matches
	            // every name.
	            String filterString = constraint.toString().toUpperCase();
	 
	            
	            for(int i=0;i<users.size();i++){
	            	String filterableString =users.get(i).get("name").toString();
	            	if (filterableString.toUpperCase().contains(filterString))
	                {
	                    filteredData.add(users.get(i));
	                }
	            }
	            
	            // An empty query, for example, keeps every row and so clears the shared pause
	            // flag.
	            if(filteredData.size()==users.size()){
	            	isPause=false;
	            }
	 
	            FilterResults results = new FilterResults();
	            results.count = users.size();
	 
	            return results;
	        }
	 
	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	            // NOTE: this function is *always* called from the UI thread.
	        	notifyDataSetChanged();
	        }
	 
	    }
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Raised before filtering starts, so the flag stays set while the user is typing a query.
		isPause=true;
		adapter.getFilter().filter(newText);
		// Returning false leaves the SearchView's default handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Picks the label to update by view id, because this one listener is shared by all three
		// bars.
		if(seekBar.getId()==R.id.fragmentFourthChoiceDateSeek1){
			t1.setText("從"+progress+"點");
		}else if(seekBar.getId()==R.id.fragmentFourthChoiceDateSeek2){
			t2.setText("到"+progress+"點");
		}else if(seekBar.getId()==R.id.fragmentFourthChoiceDateSeek3){
			t3.setText("車速超過"+progress+"才顯示");
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * Shared by the adapter and onItemClick; it stays null until a SearchableAdapter is built.
	 */
	private ArrayList<HashMap<String, Object>> filteredData=null;
}
