/*
 * Static and instance helpers shared by the app's screens: reverse geocoding through the platform
 * Geocoder or an HTTP geocode JSON request, bitmap decoding and scaling, ROC-year date arithmetic
 * for two-month periods, and alert dialogs. The instance methods use the Activity passed to the
 * constructor for resources, system services and dialogs. The date helpers chain together:
 * 回傳最近3期開獎月 calls 月份相減, which pads months through formatDATE. The dialogNotExit and dialogHaveExit
 * variants post to the UI thread, so they can be called from any thread; the dialog問答視窗 overloads
 * build the dialog directly and so must run on the UI thread.
 */
package tw.talmelio.gprs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tools
{
	public static int PPI;

	public String UUID;

	/**
	 * Held as an Activity because runOnUiThread and dialog building need one; the constructor
	 * casts, so passing a non-Activity Context throws ClassCastException.
	 */
	Activity context;

	public Tools(Context context)
	{
		this.context = (Activity) context;
	}

	/**
	 * Upper-cases only the first character; null or empty input yields "".
	 */
	private String capitalize(String s)
	{
		if (s == null || s.length() == 0)
			return "";
		char first = s.charAt(0);
		if (Character.isUpperCase(first))
			return s;
		else
			return Character.toUpperCase(first) + s.substring(1);
	}

	/**
	 * Returns the model alone when it already starts with the manufacturer (case-sensitive),
	 * otherwise joins both; e.g. manufacturer "samsung" and model "SM-G900" give "Samsung
	 * SM-G900".
	 */
	public String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer))
			return capitalize(model);
		else
			return capitalize(manufacturer) + " " + model;
	}

	/**
	 * Asks the platform Geocoder, with a Traditional Chinese locale, for at most one match and
	 * returns its first address line; an IOException or an empty result leaves the fallback string
	 * in place.
	 */
	public static String get地址(Context context, double lat, double lng)
	{
		String address = "查無地址";
		Geocoder gc = new Geocoder(context, Locale.TRADITIONAL_CHINESE);
		List<Address> lstAddress = null;
		try
		{
			lstAddress = gc.getFromLocation(lat, lng, 1);
			if (lstAddress != null && !lstAddress.isEmpty())
				address = lstAddress.get(0).getAddressLine(0);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * Performs a blocking HTTP GET against the geocode JSON path under the base returned by
	 * RESTful.geocoder(), so the calling thread waits for the whole response.
	 */
	public static String get地址From經緯度(double Lat, double Lng)
	{
		try
		{
			// %f formats each coordinate with six decimal places, e.g. 25.033 becomes "25.033000".
			String urlString = String.format(Locale.TAIWAN,
					RESTful.geocoder() + "/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=zh-TW", Lat, Lng);
			HttpGet httpGet = new HttpGet(urlString);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			String result = EntityUtils.toString(entity, "UTF-8");
			client.getConnectionManager().shutdown();
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			// Only the first result is read, since the loop returns on its first pass. A status
			// other than OK, or an OK response whose results array is empty (getJSONObject then
			// throws JSONException), falls through to the fallback string, which ends with "!"
			// unlike get地址's.
			if ("OK".equalsIgnoreCase(status))
			{
				JSONArray results = jsonObject.getJSONArray("results");
				for (int i = 0; i < 1; i++)
				{
					JSONObject result1 = results.getJSONObject(i);
					String format_adress = result1.getString("formatted_address");
					Log.i("IGPS", "查到地址 :" + format_adress);
					return format_adress;
				}
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (JSONException ex)
		{
			ex.printStackTrace();
		}
		return "查無地址!";

	}

	/**
	 * Decodes a raw resource as ARGB_8888, treating it as extra-high density and targeting high
	 * density, so with inScaled the decoder shrinks it by 240/320 = 0.75; e.g. a 200x100 image
	 * comes back as 150x75. The stream is closed after decoding and a close failure is only
	 * logged.
	 */
	public Bitmap bitmap(int resID)
	{
		InputStream is = context.getResources().openRawResource(resID);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// 设置让其解码出来的图片是ARGB_8888
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// 设置密度
		options.inDensity = DisplayMetrics.DENSITY_XHIGH;
		options.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
		options.inScaled = true;

		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		try
		{
			is.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Builds a scale matrix from target size over current size and copies the whole bitmap through
	 * it with filtering; e.g. 100x50 with w=200, h=100 gives factors 2.0 and 2.0 and a 200x100
	 * result.
	 */
	public static Bitmap scale(Bitmap bitmap, float w, float h)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidht = w / width;
		float scaleHeight = h / height;
		matrix.postScale(scaleWidht, scaleHeight);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	public static final int Income = 7002;
	public static final int Outcome = 7001;
	public static final int NewCashAccount = 7000;
	public static final int E_OUTCOME = 6522;

	/**
	 * Parses the text as an int and pads values up to 9 with a leading zero, so "7" and "07" both
	 * give "07" while "12" stays "12"; non-numeric input throws NumberFormatException.
	 */
	public String formatDATE(String input)
	{
		String rString = "";
		if (Integer.parseInt(input) <= 9)
		{
			rString = "0" + Integer.parseInt(input);
		}
		else
		{
			rString = String.valueOf(Integer.parseInt(input));
		}
		return rString;
	}

	/**
	 * The dialog cannot be closed by the back key or an outside touch, and its single button only
	 * dismisses it.
	 */
	public void dialogNotExit(final String message)
	{
		context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message);
				builder.setTitle("訊息");
				builder.setCancelable(false);
				builder.setPositiveButton("確定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
	}

	/**
	 * Unlike the one-argument overload this dialog is cancelable, so the back key can close it
	 * without calling onclick.
	 */
	public void dialogNotExit(final String message, final DialogInterface.OnClickListener onclick)
	{
		context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message);
				builder.setTitle("訊息");
				builder.setCancelable(true);
				builder.setPositiveButton("確定", onclick);
				builder.create().show();
			}
		});
	}

	/**
	 * Non-cancelable, so the dialog stays until the button is pressed and the listener runs.
	 */
	public void dialogHaveExit(final String message, final DialogInterface.OnClickListener listener)
	{
		context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message);
				builder.setTitle("訊息");
				builder.setCancelable(false);
				builder.setPositiveButton("確定", listener);
				builder.create().show();
			}
		});
	}

	/**
	 * Same padding as the String overload without parsing; e.g. 3 gives "03" and 11 gives "11".
	 */
	public String formatDATE(int input)
	{
		String rString = "";
		if (input <= 9)
		{
			rString = "0" + input;
		}
		else
		{
			rString = String.valueOf(input);
		}
		return rString;
	}

	/**
	 * Subtracts sub months and borrows one year when the result falls to zero or below, then
	 * appends the zero-padded month; e.g. y=113, m=2, sub=4 gives m=10, y=112 and "11210". Only a
	 * single year is ever borrowed.
	 */
	public String 月份相減(int y, int m, int sub)
	{
		if ((m - sub) <= 0)
		{
			m = (m + 12) - sub;
			y = y - 1;
		}
		else
		{
			m = m - sub;
		}
		return String.valueOf(y) + formatDATE(m);
	}

	/**
	 * Takes the current ROC year (Gregorian minus 1911) and the month two back, rounds an odd
	 * month up to the next even one, and returns that month with the two periods before it,
	 * sorted. E.g. in May 2024, m=5-2=3 becomes 4, giving "11304", "11302" and "11212", sorted to
	 * "11212", "11302", "11304".
	 */
	public String[] 回傳最近3期開獎月()
	{
		String[] result = new String[3];
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR) - 1911;
		int m = c.get(Calendar.MONTH) + 1;
		m = m - 2;
		// In January m is -1 and -1 % 2 is -1 in Java, so the odd branch sets m=0, which 月份相減
		// turns into December of the previous year.
		if (m % 2 == 0)
		{
			// 雙數
			result[0] = 月份相減(y, m, 0);
			result[1] = 月份相減(y, m, 2);
			result[2] = 月份相減(y, m, 4);
		}
		else
		{
			m = m + 1;
			result[0] = 月份相減(y, m, 0);
			result[1] = 月份相減(y, m, 2);
			result[2] = 月份相減(y, m, 4);
		}
		Arrays.sort(result);

		return result;
	}

	/**
	 * The input starts with a three-digit ROC year followed by a two-digit month. Calendar months
	 * are zero-based and lenient, so a month past 12 rolls into the next year. E.g. "11304" with
	 * offset 0 gives "2024-04-01", and "11312" with offset 1 gives "2025-01-01".
	 */
	public String 民國轉西元開始(String input, int offset)
	{
		int 调整后的年 = Integer.parseInt(input.substring(0, 3)) + 1911;
		int 调整后的月 = Integer.parseInt(input.substring(3, 5)) + offset;
		Calendar cal = Calendar.getInstance();
		cal.set(调整后的年, 调整后的月 - 1, 1);
		cal.getActualMinimum(Calendar.DAY_OF_MONTH);
		return (cal.get(Calendar.YEAR) + "-" + formatDATE(cal.get(Calendar.MONTH) + 1) + "-" + formatDATE(cal.get(Calendar.DAY_OF_MONTH)));
	}

	/**
	 * Same parsing and lenient month roll as 民國轉西元開始 but reports the month's last day via
	 * getActualMaximum; e.g. "11302" with offset 0 gives "2024-02-29" and "11312" with offset 1
	 * gives "2025-01-31".
	 */
	public String 民國轉西元結束(String input, int offset)
	{
		int 年 = Integer.parseInt(input.substring(0, 3)) + 1911;
		int 月 = Integer.parseInt(input.substring(3, 5)) + offset;
		Calendar cal = Calendar.getInstance();
		cal.set(年, 月 - 1, 1);
		return (cal.get(Calendar.YEAR) + "-" + formatDATE(cal.get(Calendar.MONTH) + 1) + "-" + formatDATE(cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}

	/**
	 * Blocks the calling thread; an interrupt is logged and the method returns early.
	 */
	public void sleep(int time)
	{
		try
		{
			Thread.sleep(time);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	// 網路是否連線
	public boolean isOnline()
	{
		// No active network yields false, and a connection still being set up counts as online.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	
	/**
	 * Must be called on the UI thread because it shows the dialog directly. "取消" sits on the
	 * positive button and runs cancel, while "確定" sits on the negative button and runs ok, so the
	 * listeners follow the labels rather than the button roles.
	 */
	public void dialog問答視窗(String message, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle("訊息");
		builder.setMessage(message);
		builder.setPositiveButton("取消", cancel);
		builder.setNegativeButton("確定", ok);
		builder.show();
	}
	
	/**
	 * Same layout with caller labels: left goes on the positive button with cancel, right on the
	 * negative button with ok.
	 */
	public void dialog問答視窗(String message,String right,String left, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle("訊息");
		builder.setMessage(message);
		builder.setPositiveButton(left, cancel);
		builder.setNegativeButton(right, ok);
		builder.show();
	}
}
