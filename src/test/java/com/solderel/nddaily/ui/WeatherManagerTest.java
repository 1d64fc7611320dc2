/*
 * Checks the weather panel on MainPageActivity against the StandIn weather service. setUp
 * downloads and parses the newest issue the way the launcher does, through total.xml, then the
 * last month, then the last issue's XML, and keeps that issue's id. openMainPage starts the
 * activity with that id and lets the delayed weather setup run. assertWeather polls until the
 * expected text appears, then checks the date, the icon resource and WeatherManager's static
 * background. The tests cover a stored city, a change of city through the city dialog, and the
 * first city used by default, whose stored weather is still shown with the server stopped.
 */
package com.solderel.nddaily.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderel.nddaily.BaseActivity;
import com.solderel.nddaily.MainPageActivity;
import com.solderel.nddaily.NDailyApplication;
import com.solderel.nddaily.R;
import com.solderel.nddaily.StandIn;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.model.MonthTotal;
import com.solderel.nddaily.net.DownloadManager;
import com.solderel.nddaily.parse.XMLDataParser;
import com.solderel.nddaily.util.Constants;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The chosen city's weather on the main page, from the stand-in's weather service. */
@RunWith(RobolectricTestRunner.class)
public class WeatherManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	/**
	 * The id of the newest issue saved in setUp; it is passed to the main page as its issue.
	 */
	private int monthBooksId;
	/**
	 * Holds the last page opened, so that tearDown can pause, stop and destroy it.
	 */
	private ActivityController<MainPageActivity> page;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StandIn.start(tmp.newFolder("records"));
		StandIn.freshCard();
		// The update check of the main page has its own test.
		NDailyApplication.version_checked_flag = true;
		// The newest issue, fetched and parsed as the launcher does: total.xml, its month, the issue.
		DatabaseHelper helper = new DatabaseHelper(app);
		try {
			List<MonthTotal> months = fetch("http://media.example/ipad/mainInfo/total.xml", helper, null);
			// Each list is taken at its last element, which is treated as the newest month and,
			// below, the newest issue.
			MonthTotal month = months.get(months.size() - 1);
			List<MonthBooks> books = fetch(month.getUrl(), helper, month.getIssue_month());
			MonthBooks newest = books.get(books.size() - 1);
			// The issue's own XML is located at its URL plus "/XML.xml" and is parsed with the
			// MonthBooks as its argument.
			fetch(newest.getUrl() + "/XML.xml", helper, newest);
			monthBooksId = newest.getId();
		} finally {
			// The helper is closed even if a download or a parse fails.
			helper.close();
		}
	}

	@After
	public void tearDown() throws Exception {
		if (page != null) {
			page.pause().stop().destroy();
		}
		// The static flag is reset so that it does not carry over to other tests in the same JVM.
		NDailyApplication.version_checked_flag = false;
		StandIn.stop();
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> fetch(String url, DatabaseHelper helper, Object parm) throws Exception {
		// The file is named after the URL's last segment, so ".../mainInfo/total.xml" becomes
		// total.xml under StandIn.ROOT.
		File file = new File(StandIn.ROOT, url.substring(url.lastIndexOf('/') + 1));
		assertTrue(url, DownloadManager.simpleDownload(url, file.getPath()));
		// The type of the list depends on what is parsed: MonthTotal for total.xml, MonthBooks for
		// a month's XML.
		return (List<T>) XMLDataParser.parse(file, helper, parm);
	}

	private MainPageActivity openMainPage() {
		Intent intent = new Intent(app, MainPageActivity.class).putExtra(BaseActivity.INTENT_ARGUMENT_MONTH_BOOKS_ID, monthBooksId);
		// setup takes the activity through create, start and resume.
		page = Robolectric.buildActivity(MainPageActivity.class, intent).setup();
		// The weather is set up 500 ms after the first resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return page.get();
	}

	/** Waits for the weather text, then checks the icon and the background of that kind. */
	private static void assertWeather(MainPageActivity activity, String text, int icon, int background) throws Exception {
		TextView weather = (TextView) activity.findViewById(R.id.weather_text_weather);
		// Waits up to 10 s, idling the main looper each round, because the weather text arrives
		// after a network call.
		for (long deadline = System.currentTimeMillis() + 10000; !text.equals(weather.getText().toString())
				&& System.currentTimeMillis() < deadline;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, weather.getText().toString());
		assertEquals("2026-12-12", ((TextView) activity.findViewById(R.id.weather_text_date)).getText().toString());
		ImageView image = (ImageView) activity.findViewById(R.id.image_weather);
		// The icon is compared by the resource id its drawable was created from.
		assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(background, WeatherManager.getWeatherBackgroundRes());
	}

	@Test
	public void storedCityWeatherIsShownAndAnotherCityCanBeChosen() throws Exception {
		// The city is stored before the page opens, so the first weather request uses it.
		BaseActivity.storeSharedPreferences(app, Constants.SHARED_PREFERENCE_DEFAULT_CITY_NAME, "广州");
		MainPageActivity activity = openMainPage();

		assertWeather(activity, "多云 14~22℃", R.drawable.tq_duoyun, R.drawable.main_bg_duoyun);
		assertEquals("广州", ((TextView) activity.findViewById(R.id.btn_weather_city)).getText().toString());

		activity.findViewById(R.id.btn_weather_city).performClick();
		// The dialog opened by the city button lists each city as a Button in this layout.
		ViewGroup cities = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.city_default_layout);
		for (int i = 0; i < cities.getChildCount(); i++) {
			Button city = (Button) cities.getChildAt(i);
			if (city.getText().toString().equals("上海")) {
				city.performClick();
			}
		}

		// The chosen city is saved back to the same preference that was read at start-up.
		assertEquals("上海", activity.getReadablePreferences().getString(Constants.SHARED_PREFERENCE_DEFAULT_CITY_NAME, null));
		assertEquals("上海", ((TextView) activity.findViewById(R.id.btn_weather_city)).getText().toString());
		assertWeather(activity, "阴 6~12℃", R.drawable.tq_yin, R.drawable.main_bg_yintian);
	}

	@Test
	public void firstCityIsTheDefaultAndItsStoredWeatherShowsWhileOffline() throws Exception {
		// No city is stored, so the page falls back to the first city.
		assertWeather(openMainPage(), "晴 -3~8℃", R.drawable.tq_qing, R.drawable.main_bg_qing);
		// The first page is torn down and the server stopped, so the second page opens offline.
		page.pause().stop().destroy();
		StandIn.stop();

		// page is replaced, and from here tearDown tears down the second page.
		MainPageActivity again = openMainPage();

		assertEquals("北京", ((TextView) again.findViewById(R.id.btn_weather_city)).getText().toString());
		// The same text, icon and background as when online show that the weather stored from the
		// first visit is used.
		assertWeather(again, "晴 -3~8℃", R.drawable.tq_qing, R.drawable.main_bg_qing);
	}
}
