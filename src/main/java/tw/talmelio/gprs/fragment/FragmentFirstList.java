/*
 * Shows a paged, searchable list of tracked GPS units that refreshes itself from a REST endpoint
 * on a countdown. onCreateView reads the login and display settings, then a background thread
 * counts the units to size the pages and starts MyTimerTask on the shared Timer once per second.
 * When the countdown reaches zero, a tick refetches all units, turns each JSON record into a
 * display map via thread更新, sorts users, copies the current page into showData and hands it to
 * SearchableAdapter. The static isPause flag is toggled by the menu, the search box and the
 * filter, and it halts the countdown; the paging buttons set pagenow and set time to 1 so the next
 * tick reloads. onDestroy stops the timer and saves the page and pause state that onCreateView
 * restores.
 */
package tw.talmelio.gprs.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
import tw.talmelio.gprs.Tools;
import tw.talmelio.gprs.old.R;

/**
 * Serves as the row click, search text and button click listener; the single onClick switches on
 * view id for the title and the four action sheet buttons.
 */
@SuppressLint("ValidFragment")
public class FragmentFirstList extends Fragment implements
	AdapterView.OnItemClickListener, SearchView.OnQueryTextListener,
	View.OnClickListener {
	
    /**
     * Static, so the filter's worker thread reads and writes the same flag as the timer. It is
     * saved as the text "true" or "false" under "pause" and read back with Boolean.parseBoolean,
     * which turns the default "0" into false.
     */
    public static boolean	isPause	= false;
    private Dialog actionSheetDialog;
    private SearchableAdapter	adapter;
    private ActionBar			bar;

	private Button		b上一頁, b下一頁, b跳頁, b取消;
	private int			idSum;
	private	boolean		isLoop;	
	private ListView	listView;

	private MyTimerTask	mTimerTask;
	/**
	 * Page count: idSum divided by pagesinglelimit, rounded up. It stays 0 until the background
	 * count finishes.
	 */
	private int			pagelimit;
	private int			pagenow;
	private int			pagesinglelimit;

	private String	 passwd;
	private SharedPreferences preferences;
	private String			  sort;
	private int				  speedLimit;
	/**
	 * Seconds left before the next fetch. Setting it to 1 makes the next tick drop it to 0 and
	 * reload at once; after each fetch it is reset to timeOrigin.
	 */
	private int				  time;
	private int				  timeOrigin;
	private TextView		  title;
	private Tools			  tools;
	private String			  username;

    public int count = 0;

    /**
     * users holds every unit from the last fetch, sorted. showData holds only the current page
     * slice of it. filteredData is what the adapter actually draws: either showData itself or a
     * filter result.
     */
    ArrayList<HashMap<String, Object>> users     = new ArrayList<>();
    ArrayList<HashMap<String, Object>> showData  = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> filteredData = null;
    private Handler handler = new Handler();

    /**
     * Cancelling both the task and the Timer stops the once-per-second fetch loop. The
     * NullPointerException catch covers teardown before onCreateView has set preferences. Page and
     * pause state are written for the next onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            isLoop = false;

            if (mTimerTask != null)
                mTimerTask
                    .cancel();
            tm.cancel();
            preferences.edit().putInt("currpage", pagenow).commit();
            preferences.edit().putString("pause", String.valueOf( isPause ) ).commit();
        } catch (NullPointerException e) {
        }
    }
    /**
     * Created with the fragment. Once cancelled in onDestroy it can no longer schedule, which is
     * why the schedule call catches IllegalStateException.
     */
    Timer tm = new Timer();
	/**
	 * Switches the action bar to the custom actionbar layout with the title shown; MyTimerTask
	 * later writes the countdown or the pause text into this bar's title.
	 */
	private void set標題狀態() {
		bar = getActivity ().getActionBar(); 
		bar.setDisplayOptions (  ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setCustomView (R.layout.actionbar);
		bar.setDisplayHomeAsUpEnabled( false );
		bar.setDisplayUseLogoEnabled( false );
		bar.setDisplayShowTitleEnabled( true );
		bar.setDisplayShowHomeEnabled( false );
	}

	/**
	 * Builds, without showing, the bottom sheet opened by tapping the title. Its jump, previous,
	 * next and cancel buttons all route to onClick.
	 */
	private void setActionSheet() {
		View view 	= getActivity ().getLayoutInflater ().inflate (R.layout.actionsheet_new_cash_account, null);
		b跳頁 = (Button) view.findViewById (R.id.first_actionsheet_0);
		b跳頁.setOnClickListener (this);

		b上一頁 = (Button) view.findViewById (R.id.first_actionsheet_1);
		b上一頁.setOnClickListener (this);

		b下一頁 = (Button) view.findViewById (R.id.first_actionsheet_2);
		b下一頁.setOnClickListener (this);

		b取消 = (Button) view.findViewById (R.id.first_actionsheet_3);
		b取消.setOnClickListener (this);

		actionSheetDialog = new Dialog (getActivity (),
				R.style.transparentFrameWindowStyle);
		actionSheetDialog.setContentView (view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		@SuppressWarnings("deprecation")
		Window window = actionSheetDialog.getWindow ();
		// 設置顯示動畫
		window.setWindowAnimations (R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes ();
		wl.x = 0;
		// 放在螢幕底部
		wl.y = getActivity ().getWindowManager ().getDefaultDisplay ().getHeight ();

		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
		actionSheetDialog.onWindowAttributesChanged (wl);
		// 設置點擊外圍解散
		actionSheetDialog.setCanceledOnTouchOutside (true);
	}
	
	/**
	 * Shows a dialog whose spinner lists 1 to pagelimit; for example, 23 units at 10 per page
	 * gives the entries 1, 2 and 3. OK sets pagenow to the chosen number, unpauses, and sets time
	 * to 1 so the next tick fetches and shows that page.
	 */
	private void init換頁(){
		View view 	= getActivity ().getLayoutInflater ().inflate (R.layout.first_choice_paging, null);
		// Spinner
		final Spinner spinner	 = (Spinner) view.findViewById (R.id.first_choice_paging_spinner);
		
        ArrayList<String> pages = new ArrayList<>();
        for ( int i = 1; i <= pagelimit; i++ ){
            pages.add( String.valueOf(i  ) );
        }
        String[] pageNumbers =
                pages.toArray (new String[pages.size ()]);
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(
				getActivity ().getBaseContext(), 
				android.R.layout.simple_list_item_1, 
				pageNumbers);

		spinner.setAdapter( adapter );
		
		final Dialog dialog =new Dialog(getActivity ()
				,android.R.style.Theme_Holo_Light_Dialog);	
		dialog.setTitle ("選擇頁數");
		dialog.setContentView (view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.getWindow ().setWindowAnimations (R.style.main_menu_animstyle);
		Button ok = (Button) view.findViewById (R.id.first_choice_paging_ok);
		
		ok.setOnClickListener (new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pagenow = Integer.parseInt (spinner.getSelectedItem ().toString ());
				time = 1;
				isPause = false;
				dialog.dismiss ();
			}
		});
		dialog.show ();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true); // 該 Fragment 有選單
		tools = new Tools (getActivity ());
		View layout = LayoutInflater.from(getActivity ()).inflate(R.layout.fragment_first_list, null);

		set標題狀態();
		setActionSheet();

		listView = (ListView) layout.findViewById (R.id.fragmentFirstListView);
		listView.setOnItemClickListener(this);
		listView.setTextFilterEnabled( true );
		// While the list flings or is dragged, the adapter skips geocoding and shows cached
		// addresses. On idle it redraws so the visible rows look up their addresses.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//滑動畫面 不做載入動作
			    switch (scrollState) {
			    	case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			    		adapter.setIsScrolling(true);
			    		break;
			    	case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			    		adapter.setIsScrolling(true);
			    		break;
			    	case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			    		adapter.setIsScrolling(false);
			    		adapter.notifyDataSetChanged();
			    		break;
			    }
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// The adapter starts on a clone of the still-empty showData; the first refresh swaps in
		// showData itself.
		adapter 	= new SearchableAdapter(getActivity (), showData);
		listView.setAdapter( adapter );

		title = (TextView) layout.findViewById (R.id.fragmentFirstListViewTitle);
		title.setText ("    ");
		title.setOnClickListener (this);

		// 讀取設定值
		preferences = PreferenceManager.getDefaultSharedPreferences (getActivity ());
		// Credentials fall back to resource strings. Speed, time and the current page come from
		// preferences and feed speedLimit, timeOrigin and pagenow; a non-number stored under speed
		// or time makes parseInt throw here.
		username 	= preferences.getString ("username",
				                             getResources().getString(R.string.igps_setting_user_name_default,"user"));
		passwd 		= preferences.getString ("passwd",
				                             getResources().getString(R.string.igps_setting_user_passwd_default,"user"));
		sort 		= preferences.getString ("sort", "0");
		speedLimit 	= Integer.parseInt (preferences.getString ("speed", "105"));
		pagesinglelimit = Integer.parseInt (getResources().getString(R.string.igps_setting_paging,"10"));        
		timeOrigin 	= Integer.parseInt (preferences.getString ("time", "30"));
		pagenow = preferences.getInt ("currpage", 1);
		// Starting at 1 means the first tick after scheduling fetches right away.
		time = 1;

		// The unit count needs a network request, so it runs off the UI thread. Only after it
		// returns is pagelimit set and the timer started, on the UI thread.
		new Thread (new Runnable() {
			@Override
			public void run() {
				try {
					idSum = get總車機數量();
					// Rounds up: idSum 23 with pagesinglelimit 10 gives 2, then 23 % 10 = 3 adds a
					// third page; an idSum of 20 stays at 2.
					pagelimit = idSum / pagesinglelimit;
					if (idSum % pagesinglelimit != 0)
						pagelimit++;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            title.setText(idSum + "筆 第" + pagenow + "頁");
                            // Restores the saved pause state before the first tick runs.
                            isPause = Boolean.parseBoolean(preferences.getString("pause" , "0"));
                            mTimerTask = new MyTimerTask();
                            try {
                                // Runs first at once, then every 1000 ms; each run is one second
                                // of the countdown.
                                tm.schedule(mTimerTask, 0, 1000);
                            } catch ( IllegalStateException  e ){

                            }
                        }
                    });

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {

				}
			}
		}).start();
		
		return layout;
	}

    /**
     * Hooks the menu's SearchView to onQueryTextChange, so each typed character filters the list.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.firstl, menu);
        SearchView mSearchView = (SearchView) menu.findItem(R.id.menu_first_search).getActionView();
        mSearchView.setOnQueryTextListener( this );
        mSearchView.setSubmitButtonEnabled( false );
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                break;

            // Toggles isPause and swaps the icon to show the action a next tap would take.
            case R.id.menu_first_pause:
                if ( !isPause ){
                    item.setIcon(R.drawable.start);
                    isPause = true;
                }else if ( isPause ){
                    item.setIcon(R.drawable.pause);
                    isPause = false;
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Turns one JSON unit record into the display map added to users, with text already formatted
     * for the rows. A JSONException from a missing key skips the record after printing the stack
     * trace.
     */
    private void thread更新(JSONObject json){
        try {
            String address;
            HashMap<String, Object> h = new HashMap<>();
            h.put("id", json.getString("id"));
            h.put("name", json.getString("name") + " ");
            h.put("gpstime", json.getString("gpstime"));
            double lat = json.getDouble("lat");
            double lng = json.getDouble("lng");
            String latString = String.valueOf( lat );
            String lngString = String.valueOf( lng );
            h.put("lat", latString );
            h.put("lng", lngString );
            int gps = Integer.parseInt(json.getString("gps"));
            // A gps value of "1" shows 即時位置; any other value, including "0", shows 最後位置.
            if (gps == 1)
                h.put("gps", "即時位置 ");
            else
                h.put("gps", "最後位置 ");
            int speed = Integer.parseInt(json.getString("speed"));
            // Integer division comes first, then scaling: raw 1000 becomes 100, then 185 after
            // 185.2 is truncated. The row code later parses this number back out from before 公里.
            speed = speed / 10;
            speed = (int) (speed * 1.852);
            h.put("speed", String.valueOf( speed ) + "公里 ");
            h.put("dir", json.getString("dir"));

            // NO, ON and OFF map to labels; any other value is shown as received.
            String acc = json.getString("acc");
            if (acc.equals ("NO")) {
                acc = "";
            } else if (acc.equals ("ON")) {
                acc = "ACC:開啟";
            } else if (acc.equals ("OFF")) {
                acc = "ACC:熄火";
            }
            h.put("acc", acc);

            // A value that isn't a number leaves 0, shown as "0.0V"; "125" becomes 12.5 and
            // "12.5V".
            float vv = 0;
            try {
                vv = Float.parseFloat(json.getString("v")); // 電壓
            } catch (NumberFormatException e) {
            }
            vv = vv / 10;
            h.put("v", vv + "V");
            h.put("rectime", json.getString("rectime"));

            // cp codes 0, 1 and 2 map to power modes; anything else shows Unknow.
            String  cp 	= json.getString("cp");
            if (cp.equals("0")) {
                h.put("cp", "GPS供電");
            } else if (cp.equals("1")) {
                h.put("cp", "GPS省電");
            } else if (cp.equals("2")) {
                h.put("cp", "GPS超省電");
            } else {
                h.put("cp", "Unknow");
            }

            String temp = json.getString("t");
            if (! temp.equals("")) {
                h.put("t",  " 溫度:"+ temp + "℃");
            } else {
                h.put("t","");
            }

            // Removes any earlier entry with the same id before adding the new map. The map gets
            // an address key, set to the latitude text, only when the id was absent or its rectime
            // differs.
            boolean bIsFound = false;
            boolean bIsChange = false;
            String strId = null;
            String strNewId = json.getString ("id");
            String strRecTime = null;
            String strNewRecTime = json.getString ("rectime");

            for( int i=0; i<users.size(); i++ ){
                HashMap<String, Object> mapUsers = users.get(i);
                strId = mapUsers.get("id").toString();
                if( (strNewId.compareTo( strId ) ) ==0){
                    bIsFound = true;
                    strRecTime = mapUsers.get("rectime").toString();
                    if( (strNewRecTime.compareTo( strRecTime )) != 0 )
                    {
                        bIsChange = true;
                    }
                    users.remove( i );
                }
            }
            if( bIsFound == false || bIsChange == true )
            {
                address = String.valueOf( lat );
                h.put ("address", address);
            }

            users.add(h);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

	/**
	 * Reads the row from filteredData, the list actually shown, and drops the first four
	 * characters of its id. It then replaces the content frame with fragmentFirstMap, passing that
	 * value as "id".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
		String idString = filteredData.get (position).get ("id").toString ()
				.substring (4);
		Bundle bundle = new Bundle();
		bundle.putString ("id", idString);
		// 切換fragment
		Fragment fragment = new fragmentFirstMap();
		fragment.setArguments (bundle);
		getFragmentManager ().beginTransaction ()
				.replace(R.id.content_frame, fragment)
				.commit ();
	}

	/**
	 * Pauses the countdown so a timer refresh doesn't replace the filtered rows with the full
	 * page. The filter unpauses when the query matches every unit, as an empty query does.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
        isPause = true;
		if (adapter != null) {
			adapter.getFilter ().filter( newText );
			return false;
		}

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

    /**
     * Blocking HTTP GET that sends username and password, URL-encoded and joined by a comma, in
     * the h parameter. Returns the size of the gps array when state is "ok", else 0. It is called
     * only from the background thread in onCreateView.
     */
    private int get總車機數量() throws ClientProtocolException, IOException,
            JSONException {
        int length = 0;
        HttpGet get = new HttpGet(
                RESTful.server() + "/gprs/httphgapp.ashx?h="
                        + URLEncoder.encode(username, "UTF-8") + "," + URLEncoder.encode(passwd, "UTF-8"));
        HttpResponse response = new DefaultHttpClient().execute(get);
        String result2 = EntityUtils.toString(response.getEntity(), "UTF-8");
        JSONObject jsonObject = new JSONObject(result2);

        if (jsonObject.getString("state").equals("ok")) {
            JSONArray jsonarr = jsonObject.getJSONArray("gps");
            length = jsonarr.length();
        }
        return length;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragmentFirstListViewTitle:
			actionSheetDialog.show ();
			break;

		case R.id.first_actionsheet_0:
			init換頁();
			actionSheetDialog.dismiss ();
			break;

		case R.id.first_actionsheet_1:
			if (pagenow > 1)
				pagenow--;
			else
				pagenow = 1;
			time = 1;
			isPause = false;
			actionSheetDialog.dismiss ();
			break;

		case R.id.first_actionsheet_2:
			if (pagenow < pagelimit)
				pagenow++;
			else
				pagenow = pagelimit;
			time = 1;
			isPause = false;
			actionSheetDialog.dismiss ();
			break;

		case R.id.first_actionsheet_3:
			actionSheetDialog.dismiss ();
			break;

		default:
			break;
		}
	}

	/**
	 * Runs on the Timer's thread once per second. The fetch, parsing and sorting happen here,
	 * while UI updates are posted with runOnUiThread. A NullPointerException, such as getActivity
	 * returning null after detach, ends the tick quietly.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			try {

				if (isPause) {
					getActivity ().runOnUiThread (new Runnable() {

						@Override
						public void run() {
							bar.setTitle ("暫停中...");
						}
					});
				} else {
					// The action bar shows the remaining seconds, and the title shows the total
					// and the current page.
					time--;
					getActivity ().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                getActivity().getActionBar().setTitle(time + "秒");
                                title.setText(idSum + "筆 第" + pagenow + "頁");
                            } catch (NullPointerException e) {

                            }
                        }
                    });

					if (time <= 0) {
						// Reset before the request, so a failed fetch still waits a full period
						// before the next try.
						time = timeOrigin;

						HttpGet get = new HttpGet(
								RESTful.server() + "/gprs/httphgapp.ashx?h="
										+ URLEncoder.encode(username, "UTF-8") + "," + URLEncoder.encode(passwd, "UTF-8"));
						HttpResponse response = new DefaultHttpClient ().execute (get);
						String result2 = EntityUtils.toString (
										 response.getEntity(), "UTF-8");
						JSONObject jsonObject = new JSONObject(result2);

						if (jsonObject.getString("state").equals("ok")) {
							JSONArray jsonarr = jsonObject.getJSONArray("gps");

							// Rebuilt from scratch on each fetch, so users mirrors only the latest
							// response.
							users.clear();
							for (int index = 0; index < jsonarr.length(); index++) {
								JSONObject json = jsonarr.getJSONObject(index);

                                FragmentFirstList.this.thread更新(json);
							}

							// With sort "車牌", units are ordered by the first three characters of
							// name read as a number; "123-XY" sorts as 123. Any other setting,
							// including the default "0", orders by id after its fourth character.
							// Text that isn't a number counts as 0, so "12A" and "ABC" both sort
							// as 0.
							if (sort.equals("車牌")) {
								Collections.sort(users,new Comparator<HashMap<String, Object>>() {
									@Override
									public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                                        String so1 = o1.get("name").toString();
                                        String so2 = o2.get("name").toString();
                                        so1 = so1.substring(0, Math.min(3, so1.length()));
                                        so2 = so2.substring(0, Math.min(3, so2.length()));
                                        int num1 = 0, num2 = 0;
                                        try { num1 = Integer.parseInt( so1 );
                                        } catch (NumberFormatException e) {}
                                        try { num2 = Integer.parseInt( so2 );
                                        } catch (NumberFormatException e) {}
                                        return num1 - num2 ;
                                    }
								});
							} else {
								Collections.sort(users,new Comparator<HashMap<String, Object>>() {
									@Override
									public int compare( HashMap<String, Object> o1,
                                                        HashMap<String, Object> o2) {
										String so1 = o1.get("id").toString ().substring(4);
										String so2 = o2.get("id").toString ().substring(4);
                                        int num1 = 0, num2 = 0;
                                        try { num1 = Integer.parseInt( so1 );
                                        } catch (NumberFormatException e) {}
                                        try { num2 = Integer.parseInt( so2 );
                                        } catch (NumberFormatException e) {}
                                        return num1 - num2 ;
									}
								});
							}

							getActivity ().runOnUiThread (new Runnable() {
                                @Override
                                public void run() {

                                    showData.clear();
                                    // Copies one page: pagenow 2 with pagesinglelimit 10 takes
                                    // indexes 10 to 19, or fewer if users is shorter.
                                    for( int i=(pagenow-1)*pagesinglelimit; i<users.size() && i<pagenow*pagesinglelimit; i++ ){
                                        showData.add( users.get(i) );
                                    }

                                    // Points the adapter at showData and redraws, replacing any
                                    // filter result.
                                    adapter.refresh( showData );
                                }
                            });
						}
					}
				} // else isPause
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
            }
		}
	}
	
	/**
	 * Draws rows from the outer filteredData, not from a list of its own, so refresh and the
	 * filter change what it shows by swapping that field. It keeps per-position caches of
	 * coordinates and geocoded addresses so that not every redraw needs a lookup.
	 */
	public class SearchableAdapter extends BaseAdapter implements Filterable {

		private ItemFilter mFilter = new ItemFilter();
		/**
		 * Last address text produced; shared across rows and overwritten by each getView call.
		 */
		String address = "地址查詢中，請稍候";
		HashMap<Integer, List<String> > addressHashMap = new HashMap<Integer, List<String>>  ();
		public List<String> value1 = new ArrayList<String>();
		/**
		 * Parallel caches indexed by row position: the coordinates last geocoded and the address
		 * found for them.
		 */
		List<String> latArray =  new ArrayList<String>();
		List<String> lngArray =  new ArrayList<String>();
		List<String> addressArray =  new ArrayList<String>();

		private LayoutInflater mInflater;
		private boolean IsScrolling;

		public SearchableAdapter(Context context,
				ArrayList<HashMap<String, Object>> data) {
			// ArrayList.clone is shallow, so the adapter starts with its own list holding the same
			// maps.
			FragmentFirstList.this.filteredData = (ArrayList<HashMap<String, Object>>) data.clone ();
			mInflater    = LayoutInflater.from(getActivity ());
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

		/**
		 * Shares the caller's list rather than copying it, so later changes to showData appear on
		 * the next redraw.
		 */
		public void refresh( final ArrayList<HashMap<String, Object>> data ) {
			FragmentFirstList.this.filteredData = data;
			notifyDataSetChanged();
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call without reusing convertView.
			View view = mInflater.inflate (R.layout.list_first, null);

			TextView t = (TextView) view.findViewById(R.id.list_first_name);
			t.setText(filteredData.get(position).get("name").toString ());

			TextView t1 = (TextView) view.findViewById(R.id.list_first_gps);
			t1.setText(filteredData.get(position).get("gps").toString ());

			TextView t2 = (TextView) view.findViewById(R.id.list_first_gpstime);
            t2.setText("");

			TextView t3 = (TextView) view.findViewById(R.id.list_first_rectime);
			t3.setText(filteredData.get(position).get("rectime").toString ());

			TextView t4 = (TextView) view.findViewById(R.id.list_first_speed);
			t4.setText("車速:"
					+ filteredData.get(position).get("speed").toString ());

			TextView t5 = (TextView) view.findViewById(R.id.list_first_acc);
			t5.setText(filteredData.get(position).get("acc").toString ());

			TextView t6 = (TextView) view.findViewById(R.id.list_first_address);
			String lat = filteredData.get(position).get ("lat").toString ();
			String lng = filteredData.get(position).get ("lng").toString ();
			
			Double latDouble = Double.parseDouble( lat );
			Double lngDouble = Double.parseDouble( lng );
			
			// Grows the caches by one placeholder entry the first time a position is drawn. "test"
			// never equals a coordinate's text, so the first idle draw geocodes.
			try{
				latArray.get( position );
			}catch( IndexOutOfBoundsException e ){
				latArray.add( position , "test");
			}
			try{
				lngArray.get( position );
			}catch( IndexOutOfBoundsException e ){
				lngArray.add( position , "test");
			}
			try{
				addressArray.get( position );
			}catch( IndexOutOfBoundsException e ){
				addressArray.add( position , "更新中");
			}
 
			// While scrolling, only the cached address is shown, which is "更新中" until a lookup has
			// been done.
			if( IsScrolling ){
				address = addressArray.get( position );
				t6.setText( address );
			}
			
			if( IsScrolling == false ){
				try {
					// 座標未變時沿用快取的地址
					if( latArray.get( position ).equals( lat ) && lngArray.get( position ).equals( lng ) ){
						address = addressArray.get( position );
					}else {
						// The Geocoder lookup asks for one result on the UI thread. An
						// IOException, an empty result list or a null result all show 查詢失敗!! and
						// leave the cache unchanged, so the next idle draw retries.
						Geocoder gc = new Geocoder(getActivity (),
								Locale.TRADITIONAL_CHINESE);
						List<Address> lstAddress = gc
								.getFromLocation(latDouble, lngDouble, 1);
						address = lstAddress.get(0).getAddressLine(0);
						
						latArray.set( position , lat );
						lngArray.set( position , lng );
						addressArray.set( position , address );
					}
				} catch (IOException e) {
					e.printStackTrace();
					address = "查詢失敗!!";
				} catch (IndexOutOfBoundsException e) {
					address = "查詢失敗!!";
				} catch (NullPointerException e) {
					address = "查詢失敗!!";
				}
			}
			t6.setText(address);
			TextView t7 = (TextView) view.findViewById(R.id.list_first_v);
			t7.setText("電壓:"
					+ filteredData.get(position).get("v").toString ()+" ");

			TextView t8 = (TextView) view.findViewById(R.id.list_first_cp);
			t8.setText(filteredData.get(position).get("cp").toString ()+" ");

			TextView t9 = (TextView) view.findViewById(R.id.list_first_temp);
			t9.setText(filteredData.get(position).get("t").toString ());
			/*
			 *  set image
			 */
			ImageView imageView = (ImageView) view.findViewById(R.id.list_first_image);
			String accString = filteredData.get (position).get("acc").toString ();
			
			// Icon priority: normal by default, stop when ACC is off, and over when speed exceeds
			// speedLimit, which wins over stop. For example, "120公里 " with limit 105 shows over.
			imageView.setImageResource(R.drawable.normal);
			if (accString.equals("ACC:熄火")) {
				imageView.setImageResource(R.drawable.stop);
			}
			String speedText =  filteredData.get (position).get ("speed").toString ();
			int end = speedText.indexOf("公里");
			// Takes the digits before 公里, as written by thread更新.
			int speed = Integer.parseInt ( speedText.substring(0, end));
			if( speed > speedLimit ){
				imageView.setImageResource(R.drawable.over);				
			}
			return view;
		}

		@Override
		public Filter getFilter() {
			return mFilter;
		}

		public void setIsScrolling(boolean b) {
			if ( b ) {
				IsScrolling = true;
			} else if (!b)
				IsScrolling = false;
		}

		/**
		 * performFiltering runs on the Filter's worker thread and matches against all of users,
		 * not only the current page, so a search can show units from any page.
		 */
		private class ItemFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
                // Filled here on the filter's thread, and handed to the list in publishResults.
                ArrayList<HashMap<String, Object>> found = new ArrayList<>();
                final FilterResults results = new FilterResults();
                // Case-insensitive substring match on name; an empty query matches every unit.
                String filterString = constraint.toString ().toUpperCase ();
                String filterableString;

				for( int i=0; i<users.size(); i++ ){
					HashMap<String, Object> h = users.get(i);
					filterableString = h.get("name").toString();
					if (filterableString.toUpperCase().contains(filterString)) {
						found.add (h);
					}
				}

                // A query matching everything, such as a cleared search box, restarts the
                // countdown paused by onQueryTextChange.
                if( found.size() == users.size() ){
                    FragmentFirstList.isPause = false;
                }

                results.values = found;
                // count holds the size of users, not of found; publishResults reads only values.
                results.count = users.size();
                return results;

			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
				// Runs on the UI thread and makes the match list what the rows draw until the next
				// refresh.
				filteredData = (ArrayList<HashMap<String, Object>>) results.values;
				notifyDataSetChanged();
			}

		}

	}

}
