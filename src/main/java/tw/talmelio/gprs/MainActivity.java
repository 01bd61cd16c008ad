/*
 * Hosts a five-button tab bar and swaps a fresh fragment into the content frame for each tab,
 * highlighting the pressed button. onCreate keeps the screen on and sets up the shared request
 * queue before any fragment can issue requests, then shows the first tab. When a stored credential
 * equals the marker string, it offers a dialog that jumps to the settings tab by calling onClick
 * with the fifth button.
 */
package tw.talmelio.gprs;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tw.talmelio.gprs.fragment.FragmentFirstList;
import tw.talmelio.gprs.fragment.FragmentFourthListDetail;
import tw.talmelio.gprs.fragment.FragmentSecondList;
import tw.talmelio.gprs.fragment.fragmentFifthSettings;
import tw.talmelio.gprs.fragment.fragmentThirdFullMap;
import tw.talmelio.gprs.old.R;

public class MainActivity extends Activity implements View.OnClickListener {

	private Button tabButton;
	private FragmentManager fragmentManager;
	/**
	 * Tab buttons in bar order, filled by initTab and scanned by pressButtonById.
	 */
	protected List<Button> m_arrButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Must run before any RESTful call, because MySingleton.getInstance returns null until
		// init has run.
		MySingleton.init(this);

		fragmentManager = getFragmentManager();
		// initTab runs before the first fragment is shown, so the first button starts out
		// highlighted.
		initTab();

		FragmentFirstList fragmentList = new FragmentFirstList();
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, fragmentList).commit();

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String username = preferences.getString("username", "0");
		String passwd = preferences.getString("passwd", "0");

		// Both values default to 0 when unset, so this branch needs a stored value equal to the
		// marker string.
		if (username.equals("無") || passwd.equals("無")) {
			Tools t = new Tools(this);
			t.dialogHaveExit("首次執行! 跳至設定畫面",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reuses the tab handler with the settings button's view, so the
							// highlight and the fragment swap match a real tap.
							MainActivity.this.onClick(findViewById(R.id.main_fifth));
						}
					});
		}

	}

	private void initTab() {
		m_arrButton = new ArrayList<Button>();

		Button but = (Button) findViewById(R.id.main_first);
		but.setOnClickListener(this);
		m_arrButton.add(but);

		Button but1 = (Button) findViewById(R.id.main_second);
		but1.setOnClickListener(this);
		m_arrButton.add(but1);

		Button but2 = (Button) findViewById(R.id.main_third);
		but2.setOnClickListener(this);
		m_arrButton.add(but2);

		Button but3 = (Button) findViewById(R.id.main_fourth);
		but3.setOnClickListener(this);
		m_arrButton.add(but3);

		Button but4 = (Button) findViewById(R.id.main_fifth);
		but4.setOnClickListener(this);
		m_arrButton.add(but4);

		pressButtonById(R.id.main_first);

	}

	/**
	 * Highlights the button whose id matches and clears the rest; an id that matches no tab leaves
	 * every button transparent.
	 */
	public void pressButtonById(int nIdPressed) {
		Iterator<Button> iter = m_arrButton.iterator();
		while (iter.hasNext()) {
			Button bt = iter.next();
			if (nIdPressed == bt.getId()) {
				bt.setBackgroundResource(R.color.activity_bar_button_selected);
			} else {
				bt.setBackgroundResource(android.R.color.transparent);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each tap builds a new fragment instance and replaces the content frame; an id outside
		// the five tabs changes only the highlight.
		pressButtonById(v.getId());
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		preferences.getString("username", "0");
		preferences.getString("passwd", "0");
		switch (v.getId()) {
		case R.id.main_first:
			FragmentFirstList f1 = new FragmentFirstList();
			fragmentManager.beginTransaction().replace(R.id.content_frame, f1)
					.commit();
			break;
		case R.id.main_second:
			FragmentSecondList f2 = new FragmentSecondList();
			fragmentManager.beginTransaction().replace(R.id.content_frame, f2)
					.commit();
			break;
		case R.id.main_third:
			fragmentThirdFullMap f3 = new fragmentThirdFullMap();
			fragmentManager.beginTransaction().replace(R.id.content_frame, f3)
					.commit();
			break;
		case R.id.main_fourth:
			FragmentFourthListDetail f4 = new FragmentFourthListDetail();
			getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, f4).commit();
			break;
		case R.id.main_fifth:
			fragmentFifthSettings f5 = new fragmentFifthSettings();
			fragmentManager.beginTransaction().replace(R.id.content_frame, f5)
					.commit();
			break;

		}
	}

}
