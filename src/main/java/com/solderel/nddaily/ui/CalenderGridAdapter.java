/*
 * Builds the 42 cells of a month grid for a grid view: days that close out the previous month,
 * every day of the shown month, then days of the next month until 6 rows of 7 are full. Only cells
 * of the shown month get a clickable Button; the rest become blank TextViews. A tap restores the
 * last highlighted button's normal look. It then highlights the tapped day and passes its
 * MonthBooks to HistoryDailyActivity.showTips, or, for an inactive day, asks that activity to
 * refresh the month. toDate and previous_button are shared between building the grid, creating
 * views and handling clicks.
 */
package com.solderel.nddaily.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderel.nddaily.HistoryDailyActivity;
import com.solderel.nddaily.R;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.util.DateUtil;
import com.velririx.android.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CalenderGridAdapter extends BaseAdapter{
	public static final String YEAR_MONTH_PASER = "yyyy-MM";
	/**
	 * Days per month indexed by Calendar.MONTH (0 = January); the February entry is never read
	 * because getDayCountOfMonth applies the leap-year rule instead.
	 */
	private static final int[] MONTHDAYS = new int[]{31,28,31,30,31,30,31,31,30,31,30,31};
	/**
	 * Six rows of seven weekdays; getNextMonthDays tops the list up to this count.
	 */
	private static final int NUM_DATE = 42;
	private String selectedDate;
	private String currentDate;
	private Context mContext;
	/**
	 * Holds "yyyy-MM" after initAdapterData, then "yyyy-MM-<last day>" once getCurrentMonthDays
	 * runs; getHoldview tests its prefix to tell shown-month cells from padding.
	 */
	private String toDate;
	private String fromDate;
	private List<CalendarViewHolder> mData = new LinkedList<CalendarViewHolder>();
	/**
	 * Button drawn as selected, set either by getHoldview for the selected date or by the last
	 * tap, so the next tap can restore its normal style.
	 */
	private View previous_button;
	/**
	 * Records keyed by "yyyy-MM-dd"; a day with an entry is drawn active.
	 */
	private Map<String, MonthBooks> booksMaps;
    public View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view){
        	boolean isAvailableDate = false;
    		boolean previousActive ;
    		int btn_res_id ;
			try {
				// The Boolean tag set in getHoldview says whether the old button was active, which
				// picks its normal drawable and text colour.
				if(previous_button!=null){
					if(previous_button.getTag()!=null){
						previousActive = (Boolean)previous_button.getTag();
					}else{
						previousActive = false;
					}
					btn_res_id = previousActive?R.drawable.btn_normal:R.drawable.btn_normal_df2;
					((Button)previous_button).setTextColor(mContext.getResources().getColor(previousActive?R.color.active_lable:R.color.inactive_lable));
	        		previous_button.setBackgroundResource(btn_res_id);
				}
				 if(view.getTag()!=null){
			    		isAvailableDate = ((Boolean)view.getTag());
			    	}else{
			    		isAvailableDate = false;
			    }
				 // The parent FrameLayout carries the cell's holder as its tag, so the key is
				 // rebuilt from it, e.g. "2015-03" + "-" + "07" gives "2015-03-07".
				 if(booksMaps!=null&&booksMaps.size()>0){
					 	CalendarViewHolder viewHolder = (CalendarViewHolder)((View)view.getParent()).getTag();
						String key = viewHolder.strYearMonth+"-"+viewHolder.day_of_month;
						MonthBooks monthBooks =  booksMaps.get(key);
						 btn_res_id = R.drawable.btn_normal_select2;
			    		((Button)view).setTextColor(mContext.getResources().getColor(isAvailableDate?R.color.active_lable_select:R.color.inactive_lable));
						
						 // The text colour changes on every tap, but the selected background and
						 // the tips appear only when the day has a record.
						 if(monthBooks!=null){
							 view.setBackgroundResource(btn_res_id);
							 ((HistoryDailyActivity)mContext).showTips(monthBooks);
						 }
					}
				// An inactive day passes the shown month, the first seven characters of toDate,
				// e.g. "2015-03-31" gives "2015-03".
				if(view.getTag()!=null&&!(Boolean)view.getTag()){
	    			((HistoryDailyActivity)mContext).refreshCalender(toDate.substring(0, "yyyy-MM".length()));
	    		}
		        previous_button = view;
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    };
    @SuppressWarnings("deprecation")
	public CalenderGridAdapter(Map<String, MonthBooks> booksMaps, Date current_month,Date selected_date,Date last_update_date,Context context) {
    	this.booksMaps = booksMaps;
		this.mContext = context;
		selectedDate = DateUtil.formatDate(selected_date, DateUtil.DEFAULT_SIMPLE_DATE_PARSE);
		
		Date currDate = new Date();
		// Uses the later of the last update date and now, so a future update date wins.
		if(last_update_date!=null&&last_update_date.after(currDate)){
			currentDate = DateUtil.formatDate(last_update_date, DateUtil.DEFAULT_SIMPLE_DATE_PARSE);
		}else{
			currentDate = DateUtil.formatDate(currDate, DateUtil.DEFAULT_SIMPLE_DATE_PARSE);
		}
		initAdapterData(current_month);
    }
    /**
     * Order matters: getCurrentMonthDays extends toDate, and getNextMonthDays sizes its fill from
     * the cells already added to mData.
     */
    void initAdapterData(Date current_month) {
    	mData.clear();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        toDate = sdf.format(current_month);
 		fromDate = toDate + "-01";
 		mData.addAll(getPreMonthDays(current_month));  
    	mData.addAll(getCurrentMonthDays(current_month));
    	mData.addAll(getNextMonthDays(current_month));
    }
    
	/**
	 * Adds one cell per weekday before the 1st, Sunday first, e.g. a month starting on Wednesday
	 * gets 3 cells. If the previous month has 30 days, these hold days 28, 29 and 30.
	 */
	private List<CalendarViewHolder> getPreMonthDays(Date date) {	
		LinkedList<CalendarViewHolder> ret = new LinkedList<CalendarViewHolder>();
		Calendar now = Calendar.getInstance();
		now.setTime(date);
		now.set(Calendar.DAY_OF_MONTH,1);
		int weeks = getWeekDay(now.get(Calendar.DAY_OF_WEEK));
		// For February 1970 no earlier month is stepped into; the padding holders get no
		// year-month and day 0.
		if(now.get(Calendar.YEAR)==1970&&now.get(Calendar.MONTH)==Calendar.FEBRUARY){
			for(int i=0;i<weeks;i++){
				CalendarViewHolder holder = new CalendarViewHolder(null,0,false,false);
				ret.add(holder);
			}
			return ret;
		}
		// The date is already on day 1, so stepping back a month cannot overflow into the wrong
		// month.
		now.add(Calendar.MONTH, -1);
		int preMonthDays = getDayCountOfMonth(now);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		String yearMonth = sdf.format(now.getTime());
		for(int i=0;i<weeks;i++){
			CalendarViewHolder holder = new CalendarViewHolder(yearMonth,preMonthDays,false,false);
			// Days are counted down from the last day and inserted at the front, which leaves them
			// in ascending order.
			ret.add(0, holder);
			preMonthDays--;
		}
		return ret;
	}
	private List<CalendarViewHolder> getCurrentMonthDays(Date date) {
		List<CalendarViewHolder> ret = new LinkedList<CalendarViewHolder>();
		Calendar now = Calendar.getInstance();
		now.setTime(date);
		int monthDays = getDayCountOfMonth(now);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		String yearMonth = sdf.format(date);
		for(int i=0;i<monthDays;i++){
			boolean active = false;
			boolean download_flag = false;
			if(booksMaps!=null){
				// Builds a zero-padded key, e.g. i = 4 gives "05" and i = 9 gives "10".
				String key = yearMonth+"-"+(i<9?("0"+(i+1)):(i+1));
				MonthBooks monthBooks = booksMaps.get(key);
				if(monthBooks!=null){
					active = true;
					// A download status of 2 marks the day for the download badge in getHoldview.
					if(monthBooks.getDownLoadStatus()==2){
						download_flag = true;
					}
					
				}
			}
			CalendarViewHolder holder = new CalendarViewHolder(yearMonth,i+1,active,download_flag);
			ret.add(holder);
		}
		toDate = toDate + "-"+monthDays;
		return ret;
	}
	private List<CalendarViewHolder> getNextMonthDays(Date date) {
		LinkedList<CalendarViewHolder> ret = new LinkedList<CalendarViewHolder>();
		Calendar now = Calendar.getInstance();
		now.setTime(date);
		now.add(Calendar.MONTH, 1);
		// Example: February 2015 starts on Sunday, so it has 0 leading cells and 28 days, leaving
		// 14 cells for days 1–14 of March.
		int leftdays = NUM_DATE - mData.size();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		String yearMonth = sdf.format(now.getTime());
		for(int i=0;i<leftdays;i++){
			CalendarViewHolder holder = new CalendarViewHolder(yearMonth,i+1,false,false);
			ret.add(holder);
		}
		return ret;
	}

	@Override
	public int getCount() {
		return mData.size();
	}
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * One holder per grid cell; it creates its view on first request and keeps it, so getView
	 * never reuses convertView.
	 */
	private class CalendarViewHolder{
		private View holdview;
		String strYearMonth;
		private boolean isActive;
		public boolean isDownloadFlag;
		private String day_of_month;
		
		public CalendarViewHolder(String strYearMonth, Integer date,boolean isActive,boolean isDownloadFlag) {
			this.strYearMonth = strYearMonth;
			this.day_of_month = convertToStrDayOfMonth(date);
			this.isActive = isActive;
			this.isDownloadFlag = isDownloadFlag;
		}
		/**
		 * Pads to two digits, e.g. 7 gives "07" and 12 gives "12", matching the record keys.
		 */
		public String convertToStrDayOfMonth(Integer date) {
			return (date<10?"0":"")+date.toString();
		}
		public void setStrYearMonth(String date) {
			this.strYearMonth = date;
		}
		

		public String getStrYearMonth() {
			return strYearMonth;
		}
	
		private void setDataStatus(boolean isDataFlag) {
			this.isDownloadFlag = isDataFlag;
		}
		public void setActiveBtn(boolean isActive){
			this.isActive = isActive;
		}
		
		/**
		 * The view is created only once, and its form depends on whether strYearMonth is a prefix
		 * of toDate.
		 */
		public View getHoldview(int index) {
			if(holdview==null){
				if(toDate.startsWith(strYearMonth)){
					holdview = new FrameLayout(mContext);
					// onClick reads this tag back through the button's parent to find the cell's
					// date.
					holdview.setTag(this);
					 holdview.setBackgroundColor(Color.parseColor("#00FFFFFF"));
					 Button button = new Button(mContext);
					 int btn_res_id = isActive?R.drawable.btn_normal:R.drawable.btn_normal_df2;
					 // The active flag is stored as the button's tag for onClick to read.
					 button.setTag(isActive);
					 button.setBackgroundResource(btn_res_id);
					 button.setTextSize(22);
					 button.setPadding(0, 0, 0,3);
					 button.setTextColor(mContext.getResources().getColor(isActive?R.color.active_lable:R.color.inactive_lable));
					 button.setText(day_of_month);
					 button.setOnClickListener(onClickListener);
					 FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
					 ((ViewGroup)holdview).addView(button,layoutParam);
					 
					 // The preselected day is drawn as selected and recorded as previous_button,
					 // so the first tap elsewhere restores it.
					 if(!StringUtil.isNull(selectedDate)&&selectedDate.equals(strYearMonth+"-"+day_of_month)){
						 Log.e("--------CalenderGridAdapter----------->","--------00000000------->"+button.isFocusable());
						 ImageView imageView = new ImageView((mContext));
						 FrameLayout.LayoutParams  tagLayoutParams =new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, 0);
						 btn_res_id = R.drawable.btn_normal_select2;
						 button.setBackgroundResource(btn_res_id);
						 button.setTextColor(mContext.getResources().getColor(R.color.active_lable_select));
						 ((ViewGroup)holdview).addView(imageView,tagLayoutParams);
						 previous_button = button;
					 }
					 
					 // Days with a download status of 2 get a badge near the top-right corner.
					 if(isDownloadFlag){
						 ImageView imageView = new ImageView((mContext));
						 imageView.setBackgroundResource(R.drawable.btn_download2);
						 FrameLayout.LayoutParams tagLayoutParams  =new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER|Gravity.TOP|Gravity.RIGHT);
						 tagLayoutParams.setMargins(0, 3, 18, 0);
						 ((ViewGroup)holdview).addView(imageView,tagLayoutParams);
					 }
				}else{
					holdview = new TextView(mContext);
					holdview.setBackgroundColor(Color.parseColor("#00FFFFFF"));
				}
				 
			}
			return holdview;
		}
		
		public String getDay_of_month() {
			return day_of_month;
		}
		
	}

	private int getDayCountOfMonth(Calendar cal){
		int ret = 0;
		int month = cal.get(Calendar.MONTH);
		if(month==Calendar.FEBRUARY){
			int year = cal.get(Calendar.YEAR);
			// Gregorian leap rule: 2016 gives 29, 1900 gives 28, 2000 gives 29.
			ret = (year%4==0 && year%100!=0) || year%400==0?29:28;
		}else{
			ret = MONTHDAYS[month];
		}
		return ret;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View ret = null;
		// A position past the list yields null.
		if(position<mData.size()){
			CalendarViewHolder calendarViewHolder = mData.get(position);
			ret = calendarViewHolder.getHoldview(position);
		}
		return ret;
	}
	
	/**
	 * Maps Calendar.SUNDAY through Calendar.SATURDAY to 0–6, the number of cells before the 1st in
	 * a Sunday-first row; any other value gives -1.
	 */
	private int getWeekDay(int weekNumber) {
		switch(weekNumber) {
		case Calendar.SUNDAY:
			weekNumber = 0;
			break;
		case Calendar.MONDAY:
			weekNumber = 1;
			break;
		case Calendar.TUESDAY:
			weekNumber = 2;
			break;
		case Calendar.WEDNESDAY:
			weekNumber = 3;
			break;
		case Calendar.THURSDAY:
			weekNumber = 4;
			break;
		case Calendar.FRIDAY:
			weekNumber = 5;
			break;
		case Calendar.SATURDAY:
			weekNumber = 6;
			break;
		default:
			weekNumber = -1;
			break;
		}
		return weekNumber;
	}
	
	
	public List<CalendarViewHolder> getmData() {
		return mData;
	}
	
}
