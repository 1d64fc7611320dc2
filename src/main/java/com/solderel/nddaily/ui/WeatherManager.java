package com.solderel.nddaily.ui;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.stmt.SelectArg;
import com.solderel.nddaily.BaseActivity;
import com.solderel.nddaily.R;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.WeatherCity;
import com.solderel.nddaily.util.Constants;
import com.solderel.ormlite.NDJHBaseDao;
import com.velririx.android.util.NDConfigure;
import com.velririx.android.util.NetworkUtil;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 天气: the weather of the chosen city on the main page (icon, text and date in the top bar, and
 * the cover flow's background). The city is the preference _SHARED_PREFERENCE_DEFAULT_CITY_NAME,
 * else the first of R.array.citys. Its weather is GET URL_WEATHER + url-encoded city + ".json",
 * a JSON object {"city","kind","weather","temp","date"}; kind picks the drawables tq_<kind> and
 * main_bg_<kind> (main_bg_yintian for yin). The last weather of each city is kept in the
 * weathercity table.
 */
public class WeatherManager {

	/**
	 * Read once when the class loads.
	 */
	private static final String URL_WEATHER = NDConfigure.getProperty("URL_WEATHER", "http://weather.example/weather/");

	/** Background of the weather last shown, 0 before any: the next cover flow starts with it. */
	private static int weatherBackgroundRes;

	private final BaseActivity activity;
	private final DatabaseHelper helper;
	private final CoverFlow coverFlow;
	private final TextView btn_weather_city;
	private final ImageView image_weather;
	private final TextView weather_text_date;
	private final TextView weather_text_weather;
	private Dialog cityDialog;
	private String city;
	private boolean recycled;

	/**
	 * Created without a looper, so it binds to the constructing thread; WeatherManager must be
	 * built on the UI thread, where the views are then updated.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			WeatherCity weather = (WeatherCity) msg.obj;
			// A reply for a city that is no longer the chosen one is dropped.
			if (!recycled && weather.getCity().equals(city))
				showWeather(weather);
		}
	};

	public static boolean hasCachedWeather() {
		// True once any weather was shown in this process, even for another city.
		return weatherBackgroundRes != 0;
	}

	public static int getWeatherBackgroundRes() {
		// Falls back to the qing background before any weather was shown.
		return weatherBackgroundRes != 0 ? weatherBackgroundRes : R.drawable.main_bg_qing;
	}

	/**
	 * The weather is shown as the cover flow's background picture; the video view is left as the
	 * layout has it.
	 */
	public WeatherManager(BaseActivity activity, DatabaseHelper helper, CoverFlow coverFlow, NdVideoView ndVideoView) {
		this.activity = activity;
		this.helper = helper;
		this.coverFlow = coverFlow;
		// These views must be in the activity's layout; without btn_weather_city the constructor
		// fails below.
		btn_weather_city = (TextView) activity.findViewById(R.id.btn_weather_city);
		image_weather = (ImageView) activity.findViewById(R.id.image_weather);
		weather_text_date = (TextView) activity.findViewById(R.id.weather_text_date);
		weather_text_weather = (TextView) activity.findViewById(R.id.weather_text_weather);
		btn_weather_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCitySetting();
			}
		});
		// The first fetch starts from the constructor.
		refreshView();
	}

	/**
	 * Shows the chosen city with its stored weather, then fetches its weather anew.
	 */
	public void refreshView() {
		// The first listed city is used when no preference is stored.
		city = activity.getReadablePreferences().getString(Constants.SHARED_PREFERENCE_DEFAULT_CITY_NAME,
				activity.getResources().getStringArray(R.array.citys)[0]);
		btn_weather_city.setText(city);
		WeatherCity stored = null;
		try {
			// A database error is only logged and counts as no stored weather.
			stored = queryStored(city);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (stored != null) {
			showWeather(stored);
		} else {
			// Clears the previous city's weather so it is not shown under the new name.
			image_weather.setImageDrawable(null);
			weather_text_date.setText("");
			weather_text_weather.setText("");
		}
		// Copied for the thread, since city may change before the reply arrives; handleMessage
		// compares against the chosen city.
		final String requested = city;
		new Thread() {
			@Override
			public void run() {
				WeatherCity weather = fetchWeather(requested);
				// A failed fetch sends nothing, so the stored weather stays on screen.
				if (weather != null)
					handler.sendMessage(handler.obtainMessage(0, weather));
			}
		}.start();
	}

	public void recycleView() {
		recycled = true;
		// Drops queued replies; a thread still running can post later, which recycled then
		// ignores.
		handler.removeCallbacksAndMessages(null);
		if (cityDialog != null)
			cityDialog.dismiss();
	}

	private void showWeather(WeatherCity weather) {
		Resources res = activity.getResources();
		// getIdentifier gives 0 for a kind with no tq_ drawable.
		image_weather.setImageResource(res.getIdentifier("tq_" + weather.getKind(), "drawable", activity.getPackageName()));
		weather_text_date.setText(weather.getDate());
		weather_text_weather.setText(weather.getWeather() + " " + weather.getTemp());
		// Only the background name differs for yin; the icon stays tq_yin.
		String kind = "yin".equals(weather.getKind()) ? "yintian" : weather.getKind();
		int background = res.getIdentifier("main_bg_" + kind, "drawable", activity.getPackageName());
		weatherBackgroundRes = background != 0 ? background : R.drawable.main_bg_qing;
		// Redraws the cover flow so the new background shows.
		coverFlow.setBackgroundResource(weatherBackgroundRes);
		coverFlow.requestRender();
	}

	private WeatherCity queryStored(String city) throws SQLException {
		SelectArg arg = new SelectArg();
		arg.setValue(city);
		// A SelectArg keeps the city name out of the SQL text, so names with quotes still match.
		return helper.getWeatherCityDao().queryWhereEqData("city", arg, null, false);
	}

	/**
	 * Runs on a background thread: fetches the city's weather and stores it. Null when the reply
	 * is missing or not the expected JSON.
	 */
	private WeatherCity fetchWeather(String city) {
		try {
			// The city is URL-encoded as UTF-8; a space becomes "+".
			String json = NetworkUtil.requestURL(URL_WEATHER + URLEncoder.encode(city, "UTF-8") + ".json");
			if (json == null)
				return null;
			// A missing member makes getString throw; the reply then counts as failed and nothing
			// is stored.
			JSONObject object = new JSONObject(json);
			WeatherCity weather = new WeatherCity();
			// The requested name is stored, not any city in the reply, so handleMessage's
			// comparison with the chosen city holds.
			weather.setCity(city);
			weather.setKind(object.getString("kind"));
			weather.setWeather(object.getString("weather"));
			weather.setTemp(object.getString("temp"));
			weather.setDate(object.getString("date"));
			NDJHBaseDao<WeatherCity, Integer> dao = helper.getWeatherCityDao();
			// Reusing the stored row's id turns a repeat fetch into an update, which the unique
			// city column requires.
			WeatherCity stored = queryStored(city);
			if (stored == null) {
				dao.create(weather);
			} else {
				weather.setId(stored.getId());
				dao.update(weather);
			}
			return weather;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 城市设置: the cities of R.array.citys, and below them those that match the searched name. A
	 * chosen city is stored in the preference and its weather shown.
	 */
	private void showCitySetting() {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.weather_city_setting);
		((TextView) dialog.findViewById(R.id.city_title_text)).setText(city);
		final EditText city_title_edit = (EditText) dialog.findViewById(R.id.city_title_edit);
		final ViewGroup city_result_layout = (ViewGroup) dialog.findViewById(R.id.city_result_layout);
		final String[] citys = activity.getResources().getStringArray(R.array.citys);
		addCityButtons(dialog, (ViewGroup) dialog.findViewById(R.id.city_default_layout), Arrays.asList(citys));
		dialog.findViewById(R.id.btn_weather_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each search replaces the previous results.
				city_result_layout.removeAllViews();
				String name = city_title_edit.getText().toString().trim();
				// An empty or blank name only clears the results.
				if (name.length() == 0)
					return;
				List<String> result = new ArrayList<String>();
				for (String c : citys)
					if (c.contains(name))
						result.add(c);
				// A name that no listed city contains is offered as typed, for the weather service
				// to answer.
				if (result.isEmpty())
					result.add(name);
				addCityButtons(dialog, city_result_layout, result);
			}
		});
		// Kept so recycleView can dismiss it; only the latest dialog is held.
		cityDialog = dialog;
		dialog.show();
	}

	private void addCityButtons(final Dialog dialog, ViewGroup layout, List<String> names) {
		for (final String name : names) {
			Button button = new Button(activity);
			button.setText(name);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stored before refreshView, which reads the city back from the preference.
					activity.storeSharedPreferences(Constants.SHARED_PREFERENCE_DEFAULT_CITY_NAME, name);
					dialog.dismiss();
					refreshView();
				}
			});
			layout.addView(button);
		}
	}
}
