/*
 * Lists one device's recorded track for a chosen date and time range. onCreateView reads the id,
 * date, start and end arguments and filter settings from the default SharedPreferences, shows a
 * progress dialog and calls mm下載軌跡, which fetches points through RESTful.mm歷史軌跡, keeps those
 * passing is過濾 and gives them to the inner adapter behind a header row. The adapter looks up
 * addresses through RESTful.mm查詢地址 only while IsScrolling is false, and the scroll listener
 * refreshes the list on idle so visible rows start their lookups. An empty result, a failed
 * request and the up button each replace the content frame with FragmentFourthChoiceDate carrying
 * the same id.
 */
package tw.talmelio.gprs.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tw.talmelio.gprs.RESTful;
import tw.talmelio.gprs.Tools;
import tw.talmelio.gprs.old.R;
import tw.talmelio.gprs.pojo.HistoryLocationPOJO;
import tw.talmelio.gprs.pojo.HistoryLocationResponsePOJO;

public class FourthHistoryList extends Fragment
{

	String[] mapSpinnerString = { "街道圖", "衛星圖" };
	private int userClickMarkerIndex = -1;

	private ArrayList<HistoryLocationPOJO> users = new ArrayList<HistoryLocationPOJO>();
	private ArrayList<JSONObject> filteredData = new ArrayList<JSONObject>();
	private ArrayList<Marker> markerLists = new ArrayList<Marker>();

	/**
	 * slimit, s2 and s1 drive is過濾; speedLimit is the converted speed above which getView shows
	 * the over-limit icon.
	 */
	private int slimit;
	private boolean s2;
	private boolean s1;
	private int speedLimit;
	private int from;
	private int to;
	private int timeOrigin;
	private String date;
	private String start;
	private String end;
	private boolean isPause;
	private boolean isLoop;
	private int time;
	private SharedPreferences preferences;
	private String id;
	private String username;
	private String passwd;
	ListView listview;
	FourthHistoryListAdapter fourthHistoryListAdapter = new FourthHistoryListAdapter();
	private ProgressDialog progress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		id = getArguments().getString("id");
		setHasOptionsMenu(true);
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.fourth_history_list, null);

		date = getArguments().getString("date");
		start = getArguments().getString("start");
		end = getArguments().getString("end");
		id = getArguments().getString("id");

		// Preference
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		username = preferences.getString("username", "0");
		passwd = preferences.getString("passwd", "0");
		// Numeric preferences are stored as strings and parsed here, so a non-numeric stored value
		// throws NumberFormatException; missing keys use the given defaults.
		timeOrigin = Integer.parseInt(preferences.getString("time", "30"));
		speedLimit = Integer.parseInt(preferences.getString("speed", "105"));

		from = Integer.parseInt(preferences.getString("from", "0"));
		to = Integer.parseInt(preferences.getString("to", "23"));

		// Boolean.parseBoolean is true only for "true" in any case, so the "0" default or any
		// other text means false.
		s1 = Boolean.parseBoolean(preferences.getString("s1", "0"));
		s2 = Boolean.parseBoolean(preferences.getString("s2", "0"));
		slimit = Integer.parseInt(preferences.getString("slimit", "60"));
		time = 0;
		isLoop = true;

		// Indeterminate and not cancelable; mm下載軌跡's callbacks dismiss it, in the empty case only
		// once the user confirms the no-records dialog.
		progress = ProgressDialog.show(getActivity(), "請稍後", "下載軌跡中...", true, false);
		listview = (ListView) layout.findViewById(R.id.listview);
		listview.setAdapter(fourthHistoryListAdapter);
		listview.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// A touch scroll or fling marks the list as scrolling so getView skips address
				// work; idle clears the flag and calls notifyDataSetChanged so the rows on screen
				// rebind and request their addresses.
				switch (scrollState)
				{
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					IsScrolling = true;
					break;

				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					IsScrolling = true;
					break;

				// 即：停止捲軸
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					IsScrolling = false;
					fourthHistoryListAdapter.notifyDataSetChanged();
					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});

		set標題狀態();
		mm下載軌跡();
		return layout;
	}

	private void mm下載軌跡()
	{
		RESTful.mm歷史軌跡(id, date, start, end, username, passwd, new RESTful.OnRestRequestDoneListener<HistoryLocationResponsePOJO>()
		{
			@Override
			public void onDone(HistoryLocationResponsePOJO response)
			{
				users.clear();

				for (int i = 0; i < response.gps.size(); i++)
				{
					HistoryLocationPOJO o = response.gps.get(i);
					if (is過濾(o))
					{
						users.add(o);
					}
				}

				// When no point survives filtering, the non-cancelable dialog keeps the progress
				// dialog open until the user confirms, then returns to the date chooser.
				if (users.size() == 0)
				{
					// 跳出視窗 告知沒有資料
					new Tools(getActivity()).dialogHaveExit("沒有可以顯示的紀錄...", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							progress.dismiss();
							FragmentFourthChoiceDate fragment = new FragmentFourthChoiceDate();
							Bundle bundle = new Bundle();
							bundle.putString("id", id);
							fragment.setArguments(bundle);
							getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
						}
					});
				}
				else
				{
					// 第一列為標題列
					HistoryLocationPOJO pojo = new HistoryLocationPOJO();
					// getView draws position 0 with its own fixed titles, so these field values
					// are not what appears; the filtered points follow from position 1.
					pojo.address = "地址";
					pojo.gpstime = "時間";
					pojo.acc = "車況";
					fourthHistoryListAdapter.array.add(pojo);
					fourthHistoryListAdapter.array.addAll(users);
					fourthHistoryListAdapter.notifyDataSetChanged();
					progress.dismiss();
				}

			}

			@Override
			public void onError(String msg)
			{
				// 跳出視窗
				progress.dismiss();
				// The progress dialog closes first, then the message is posted and the date
				// chooser replaces this fragment without waiting for the user to confirm.
				new Tools(getActivity()).dialogNotExit("與伺服器要求歷史軌跡失敗...");
				FragmentFourthChoiceDate fragment = new FragmentFourthChoiceDate();
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
				fragment.setArguments(bundle);
				getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void set標題狀態()
	{
		getActivity().setTitle("");
		// 上一頁！
		ActionBar actionBar = getActivity().getActionBar();
		// The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{

		case android.R.id.home:
			// Committed without addToBackStack, and the new fragment receives only the id, not the
			// date or range.
			FragmentFourthChoiceDate fragment = new FragmentFourthChoiceDate();
			Bundle bundle = new Bundle();
			bundle.putString("id", id);
			fragment.setArguments(bundle);
			getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public boolean IsScrolling;

	/**
	 * array holds the header row at index 0 followed by the filtered points; getView treats
	 * position 0 as column titles and every later position as a point.
	 */
	class FourthHistoryListAdapter extends BaseAdapter
	{
		public List<HistoryLocationPOJO> array = new ArrayList<HistoryLocationPOJO>();

		@Override
		public int getCount()
		{
			return array.size();
		}

		@Override
		public HistoryLocationPOJO getItem(int position)
		{
			return array.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.fourth_history_list_item, parent, false);
				holder.address = (TextView) convertView.findViewById(R.id.address);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.speed = (TextView) convertView.findViewById(R.id.speed);
				holder.acc = (ImageView) convertView.findViewById(R.id.acc);
				holder.accText = (TextView) convertView.findViewById(R.id.accText);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// Both branches set the visibility of the icon and the text cell, because a recycled
			// view may come from the other kind of row.
			if (position == 0)
			{
				holder.address.setText("地址");
				holder.speed.setText("時速");
				holder.accText.setText("車況");

				holder.time.setText("時間");
				holder.acc.setVisibility(View.GONE);
				holder.accText.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.acc.setVisibility(View.VISIBLE);
				holder.accText.setVisibility(View.GONE);

				final HistoryLocationPOJO row = array.get(position);
				holder.time.setText(row.gpstime);
				int speed = row.speed;
				// The raw speed is divided by 10 in integer arithmetic before scaling by 1.852 and
				// truncating; e.g. 653 becomes 65, then 120.38, shown as 120.
				speed = (int) ((speed / 10) * 1.852);
				holder.speed.setText("" + speed);
				// "OFF" and "NO" show the stop icon and any other value the normal one; a speed
				// strictly above speedLimit then overrides either with the over icon, e.g. 106
				// against the default 105.
				if (row.acc.equals("OFF"))
				{
					holder.acc.setImageResource(R.drawable.stop);
				}
				else if (row.acc.equals("NO"))
				{
					holder.acc.setImageResource(R.drawable.stop);
				}
				else
				{
					holder.acc.setImageResource(R.drawable.normal);
				}
				if (speed > speedLimit)
				{
					holder.acc.setImageResource(R.drawable.over);
				}

				// While scrolling the address cell is left alone, so a recycled view keeps its
				// previous text until the idle refresh rebinds it.
				if (IsScrolling == false)
				{
					// The placeholder is written first; a lookup is sent only if the row's stored
					// address still equals it, and the result or error message is saved in the row
					// so later binds show it without asking again.
					holder.address.setText("更新中");
					if (row.address.equals("更新中"))
					{
						RESTful.mm查詢地址(row.lat, row.lng, new RESTful.OnRestRequestDoneListener<String>()
						{
							@Override
							public void onDone(String address)
							{
								row.address = address;
								holder.address.setText(address);
								notifyDataSetChanged();
							}

							@Override
							public void onError(String msg)
							{
								row.address = msg;
								holder.address.setText(msg);
								notifyDataSetChanged();
							}
						});
					}
					else
					{
						holder.address.setText(row.address);
					}

				}
			}

			return convertView;
		}
	}

	/**
	 * Returns true to keep a point. With s1 off every point is kept; with s1 on a point needs a
	 * converted speed of at least slimit and an acc of "ON" or "NO" when s2 is true, or "OFF" when
	 * s2 is false. E.g. raw speed 400 gives 40 × 1.852 = 74, passing slimit 60, so an "ON" point
	 * with s2 true is kept.
	 */
	private boolean is過濾(HistoryLocationPOJO pojo)
	{
		boolean is過濾 = false;
		if (s1)
		{
			// 過濾開啟
			String acc = pojo.acc;
			int speed = (int) ((pojo.speed / 10) * 1.852);
			is過濾 = speed >= slimit && ((acc.equals("NO") && s2) || (acc.equals("ON") && s2) || (acc.equals("OFF") && !s2));

		}
		else
		{
			// 過濾關閉
			is過濾 = true;
		}
		return is過濾;
	}

	/**
	 * Caches one row's five child views on its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder
	{
		TextView address;
		TextView accText;
		TextView time;
		TextView speed;
		ImageView acc;
	}

}
