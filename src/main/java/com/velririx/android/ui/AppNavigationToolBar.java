/*
 * A header toolbar view with a pull-down strip of buttons that launch other apps, and a content
 * area below it that holds caller views and the toolbar's own layout children. The constructor
 * inflates the layout and reads the app list from a content provider, falling back to a built-in
 * static list. It then builds one button per other app and sets the logo from the entry for the
 * current package. On first measure, and again when the size changes or refreshLayout runs,
 * initLayout parks the strip above the head bar and places the content right under the bar.
 * Sliding starts a thread that posts a step every 40 ms to a Handler, which applies it through
 * slideToggle until a margin limit is reached, while a ViewFlipper in the strip switches between
 * the app buttons and an optional custom layout.
 */
package com.velririx.android.ui;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.velririx.android.R;
import com.velririx.android.ui.button.SelectorButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout is computed lazily in onMeasure, and sliding state lives in navigation_show_flag and
 * custom_show_flag; initLayout resets both to false each time it runs.
 */
public class AppNavigationToolBar extends FrameLayout {
    /**
     * Marks children added through addChildToRoot, so onMeasure leaves them stacked on the root
     * instead of moving them into the content area.
     */
    private static final String ROOT_VIEW_TAG = "_ROOT_VIEW_TAG";
    /**
     * Built-in entries shared by every toolbar; the constructor uses them when the provider
     * returns no rows or the query fails.
     */
    private static List<APPItem> localItems = new ArrayList<APPItem>();
    final String AUTHORITY = "com.velririx.flag.cp_accounts";
    final String TABLE_NAME = "FLAG_APP_NAVIGATOR";
    /**
     * Provider table read by synchronData, where each row becomes one APPItem.
     */
    final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    /**
     * Cleared when the measured size changes or refreshLayout runs, so the next onMeasure calls
     * initLayout again.
     */
    private boolean init_flag = false;
    private Context mContext;
    private ViewGroup groupView;
    private ViewGroup nav_head_layout;
    private ImageButton nav_head_logo_btn;
    private ImageButton nav_head_select_btn;
    private ViewGroup nav_head_left_layout;
    private ViewGroup nav_head_right_layout;
    private ViewGroup nav_head_center_layout;
    private ViewFlipper nav_head_anim_layout;
    private ViewGroup nav_head_hidden_layout;
    private ViewGroup nav_head_navigation_layout;
    private ViewGroup nav_bottom_content_layout;
    private LinearLayout nav_head_navigation_content_layout;
    /**
     * Package of the hosting app; its entry supplies the logo and gets no launch button.
     */
    private String currPackageName;
    /**
     * Set true when slideToggle clamps the strip at its lower limit, and false when it clamps at
     * the upper limit or initLayout runs.
     */
    private boolean navigation_show_flag;
    private boolean custom_show_flag;
    private AnimationSet top_in;
    private AnimationSet top_out;
    private AnimationSet bottom_in;
    private AnimationSet bottom_out;
    private int mWidth;
    private int mHeight;
    /**
     * Stays -1 until initLayout adopts the head layout's height, unless setHeadHeight supplies
     * one; a positive value overrides the layout's height.
     */
    private int head_bar_height = -1;
    /**
     * Strip height, taken from its layout params when positive and otherwise left at 200; the
     * non-animated slides move by this amount in one step.
     */
    private int head_anim_height = 200;
    private boolean enableSlideFlag = true;
    private View.OnClickListener toolsOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks from the left and right containers are ignored so their tools can be tapped
            // without moving the strip; any other click flips the strip's state unless sliding has
            // been disabled.
            int id = v.getId();

            System.out.println("tools onclick: " + id);

            if (id != R.id.nav_head_left_layout && id != R.id.nav_head_right_layout) {
                if (enableSlideFlag) {
                    if (navigation_show_flag) {
                        slideUp();
                    } else {
                        slideDown();
                    }
                }
            }
        }
    };
    /**
     * Thread driving the current slide; slideToggle stops it and clears this field once a limit is
     * reached.
     */
    private UIAnimationThread navigationAnimation;
    private UIAnimationThread customeAnimation;
    private View.OnClickListener appClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Each app button carries its APPItem as tag; any exception while launching ends
                // in the not-found toast.
                APPItem appItem = (APPItem) v.getTag();

                if (appItem != null) {
                    startApplication(appItem);
                }
            } catch (Exception e) {
                Toast.makeText(AppNavigationToolBar.this.mContext, R.string.msg_app_not_found, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            // Runs after every click, whether or not the launch worked.
            slideUp();
        }
    };
    /**
     * Pixels per tick; with the thread's 40 ms sleep that is about 500 px per second, so a 200 px
     * strip takes 10 ticks, about 400 ms.
     */
    private final int anim_speed = 20;
    private final int MSG_TYPE_SLIDE_NAVIGATION = 1;
    private final int MSG_TYPE_SLIDE_CUSTOM_LAYOUT = 2;
    /**
     * A no-argument Handler runs on the looper of the thread that built the toolbar, so margin
     * changes posted by the animation thread are applied there.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_SLIDE_NAVIGATION:
                    // arg1 holds the signed step the thread read from its distance field when it
                    // sent the message.
                    slideToggle(msg.arg1);
                    break;
                case -1:
                    slideToggle(msg.what);
                    break;
            }
        }
    };
    private UMengAction mUMengAction;
    /**
     * Each toolbar's own, so its decoded bitmaps live as long as the buttons and logo that draw
     * them; a later toolbar does not recycle them.
     */
    private List<APPItem> dynamicAppItems;

    static {
        // Each entry gives a display name, the package and activity to launch, and three drawable
        // resources.
        localItems.add(new APPItem("", "南都新闻", "", "com.velririx.flag.ndnews",
                "com.velririx.flag.ndnews.NDNewsActivity", R.drawable.head_icon_news,
                R.drawable.nd_news_btn,
                R.drawable.nd_news_btn_press));
        localItems.add(new APPItem("", "南都阅读", "", "com.velririx.flag.ndreader",
                "com.velririx.flag.ndreader.LoadingActivity", R.drawable.head_icon_read,
                R.drawable.nd_read_btn,
                R.drawable.nd_read_btn_press));
        localItems.add(new APPItem("", "南都读书", "", "com.velririx.library.ui.android",
                "com.velririx.flag.ndbook.NDBookReaderLoadingActivity", R.drawable.head_icon_book,
                R.drawable.nd_book_btn,
                R.drawable.nd_book_btn_press));
        localItems.add(new APPItem("", "南都视觉", "", "com.velririx.flag.ndview",
                "com.velririx.flag.ndview.NDViewActivity",
                R.drawable.head_icon_view,
                R.drawable.nd_view_btn,
                R.drawable.nd_view_btn_press));
        localItems.add(new APPItem("", "全景360", "", "com.velririx.flag.nd360",
                "com.velririx.flag.nd360.ND360Activity",
                R.drawable.head_icon_n360,
                R.drawable.nd_360_btn,
                R.drawable.nd_360_btn_press));
        localItems.add(new APPItem("", "南都之声", "", "com.velririx.flag.ndtalk",
                "com.velririx.flag.ndtalk.NDTalkActivity",
                R.drawable.head_icon_talk,
                R.drawable.nd_talk_btn,
                R.drawable.nd_talk_btn_press));
        localItems.add(new APPItem("", "应用推荐", "", "com.velririx.flag.app.recommend",
                "com.velririx.flag.app.recommend.NDAppRecommendActivity",
                R.drawable.head_icon_app,
                R.drawable.nd_app_btn,
                R.drawable.nd_app_btn_press));
    }

    public AppNavigationToolBar(Context context) {
        this(context, null);
    }

    public AppNavigationToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Compared against each item's package in addApptoHorizontalScrollView to choose logo
        // versus button.
        currPackageName = context.getApplicationInfo().packageName;
        // Inflating with this as parent attaches the layout first, before any children declared in
        // XML, which is why onMeasure starts its move loop at index 1.
        groupView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.lib_android_navigation, this);
        nav_head_layout = (ViewGroup) groupView.findViewById(R.id.nav_head_layout);
        nav_head_logo_btn = (ImageButton) groupView.findViewById(R.id.nav_head_logo_btn);
        nav_head_select_btn = (ImageButton) groupView.findViewById(R.id.nav_head_select_btn);
        nav_head_left_layout = (ViewGroup) groupView.findViewById(R.id.nav_head_left_layout);
        nav_head_right_layout = (ViewGroup) groupView.findViewById(R.id.nav_head_right_layout);
        nav_head_center_layout = (ViewGroup) groupView.findViewById(R.id.nav_head_center_layout);
        nav_head_anim_layout = (ViewFlipper) groupView.findViewById(R.id.nav_head_anim_layout);
        nav_head_hidden_layout = (ViewGroup) groupView.findViewById(R.id.nav_head_hidden_layout);
        nav_head_navigation_layout = (ViewGroup) groupView.findViewById(R.id.nav_head_navigation_layout);
        nav_bottom_content_layout = (ViewGroup) groupView.findViewById(R.id.nav_bottom_content_layout);
        nav_head_navigation_content_layout = (LinearLayout) groupView.findViewById(R.id.nav_head_app_content_layout);
        nav_head_navigation_content_layout.setGravity(Gravity.CENTER);

        // All five views share one listener, which itself decides to ignore the left and right
        // containers.
        nav_head_select_btn.setOnClickListener(toolsOnclickListener);
        nav_head_layout.setOnClickListener(toolsOnclickListener);
        nav_head_logo_btn.setOnClickListener(toolsOnclickListener);
        nav_head_left_layout.setOnClickListener(toolsOnclickListener);
        nav_head_right_layout.setOnClickListener(toolsOnclickListener);

        // A new toolbar has no list of its own yet, so nothing is recycled here; an earlier toolbar
        // keeps the bitmaps its buttons and logo draw.
        if (dynamicAppItems != null && !dynamicAppItems.isEmpty()) {
            for (APPItem appItem : dynamicAppItems) {
                if (appItem.headIconBitmap != null && !appItem.headIconBitmap.isRecycled()) {
                    appItem.headIconBitmap.recycle();
                    appItem.headIconBitmap = null;
                }
                if (appItem.appIconNormalBitmap != null && !appItem.appIconNormalBitmap.isRecycled()) {
                    appItem.appIconNormalBitmap.recycle();
                    appItem.appIconNormalBitmap = null;
                }
                if (appItem.appIconClickBitmap != null && !appItem.appIconClickBitmap.isRecycled()) {
                    appItem.appIconClickBitmap.recycle();
                    appItem.appIconClickBitmap = null;
                }
            }
        }

        // synchronData returns null on any exception and an empty list when there are no rows or
        // no IDX column; both cases fall back to the static list.
        dynamicAppItems = synchronData(mContext);
        if (dynamicAppItems == null || dynamicAppItems.isEmpty()) {
            dynamicAppItems = localItems;
        }

        // Buttons are built only here, so provider changes after construction do not reach this
        // toolbar.
        addApptoHorizontalScrollView(dynamicAppItems);
        initAnimation();
    }

    public void setUMengAction(UMengAction mUMengAction) {
        this.mUMengAction = mUMengAction;
    }

    /**
     * Four 500 ms vertical moves, each by the view's own height: top_in enters from below and
     * top_out leaves upward, used when showing the app buttons; bottom_in enters from above and
     * bottom_out leaves downward, used when showing the custom layout.
     */
    private void initAnimation() {
        top_in = new AnimationSet(true);
        TranslateAnimation trans_in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        trans_in.setDuration(500);
        top_in.addAnimation(trans_in);

        bottom_out = new AnimationSet(true);
        TranslateAnimation trans_out2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        trans_out2.setDuration(500);
        bottom_out.addAnimation(trans_out2);

        top_out = new AnimationSet(true);
        TranslateAnimation trans_out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        trans_out.setDuration(500);
        top_out.addAnimation(trans_out);

        bottom_in = new AnimationSet(true);
        TranslateAnimation trans_in2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        trans_in2.setDuration(500);
        bottom_in.addAnimation(trans_in2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A new size forces initLayout to run again, which also collapses the strip.
        if (mWidth != getMeasuredWidth() || mHeight != getMeasuredHeight()) {
            init_flag = false;
        }
        /**
         * keep the layout values
         */
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

        System.out.println("onMeasure. width:  " + mWidth + " mHeight: " + mHeight);

        // Children past the first that lack the root tag are moved into the content area, so views
        // nested in the toolbar in XML appear under the head bar rather than over it.
        if (nav_bottom_content_layout != null && getChildCount() > 1) {
            for (int i = 1; i < getChildCount(); i++) {
                View childView = getChildAt(i);
                if (childView.getTag() == null || !(childView.getTag() instanceof String) || !ROOT_VIEW_TAG.equals(childView.getTag())) {
                    removeView(childView);
                    nav_bottom_content_layout.addView(childView);
                }
            }
        }

        // Runs after the move loop so the content area's margins are set with its new children
        // already inside.
        if (!init_flag) {
            initLayout(widthMeasureSpec, heightMeasureSpec);
            init_flag = true;
        }
    }

    /**
     * Method is used to init Layout attributes:
     * heads layout, hidden layout, content layout
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    private void initLayout(int widthMeasureSpec, int heightMeasureSpec) {
        // 设置底层主导航
        if (nav_head_layout != null) {
            // Every run starts from the collapsed state, whatever the strip showed before.
            navigation_show_flag = false;

            FrameLayout.LayoutParams head_params = (FrameLayout.LayoutParams) nav_head_layout.getLayoutParams();
            if (head_params == null) {
                head_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, head_bar_height);
            }
            // A height set through setHeadHeight replaces the layout's height; otherwise the
            // layout's height is stored so slideToggle and later runs use it.
            if (head_bar_height > 0) {
                head_params.height = head_bar_height;
            } else {
                head_bar_height = head_params.height;
            }
            nav_head_layout.setLayoutParams(head_params);

            // 设置navigation放置工具栏
            FrameLayout.LayoutParams anim_params = (FrameLayout.LayoutParams) nav_head_anim_layout.getLayoutParams();
            // must get the navigation height
            if (anim_params.height > 0) {
                head_anim_height = anim_params.height;
            }
            // Example: strip height 200 and bar height 60 give a top margin of -140, so the
            // strip's bottom edge lines up with the bottom of the head bar.
            anim_params.topMargin = -(anim_params.height - head_bar_height);

            nav_head_anim_layout.setLayoutParams(anim_params);
            nav_head_anim_layout.setInAnimation(top_in);
            nav_head_anim_layout.setOutAnimation(top_out);
            // Shows child 1 at start; toggleCustomLayout treats child 0 as the custom layout and
            // child 1 as the app buttons.
            nav_head_anim_layout.setDisplayedChild(1);

            custom_show_flag = false;

            // 设置内容区域
            FrameLayout.LayoutParams layout_params = (FrameLayout.LayoutParams) nav_bottom_content_layout.getLayoutParams();
            layout_params.height = LayoutParams.FILL_PARENT;
            // Continuing the example, 200 + (-140) = 60, so the content starts right under the
            // head bar.
            layout_params.topMargin = anim_params.height + anim_params.topMargin;

            nav_bottom_content_layout.setLayoutParams(layout_params);
        }
    }

    /*
	 * 根据数据中存储位置找到对应icon
	 */
    private void addApptoHorizontalScrollView(List<APPItem> appItems) {
        // Builds a SelectorButton per entry into the strip's row, with 10 px side margins; decoded
        // provider bitmaps are preferred and drawable IDs are used when none was decoded.
        if (nav_head_navigation_content_layout != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(10, 0, 10, 0);
            APPItem item = null;
            for (int i = 0, m = appItems.size(); i < m; i++) {
                item = appItems.get(i);
                if (item != null) {
                    // Items with a non-empty package other than this app's become buttons; an item
                    // with an empty package or this app's package sets the logo instead, and the
                    // last such item wins.
                    if (!TextUtils.isEmpty(item.packageName) && !item.packageName.equals(currPackageName)) {
                        SelectorButton button = new SelectorButton(mContext);
                        if (item.appIconNormalBitmap != null) {
                            button.setBackground(item.appIconNormalBitmap, item.appIconClickBitmap);
                        } else {
                            button.setBackground(item.normalID, item.clickID);
                        }
                        // Button items never show their head icon, so that bitmap is recycled
                        // here; only a logo item keeps its head bitmap.
                        if (item.headIconBitmap != null) {
                            item.headIconBitmap.recycle();
                            item.headIconBitmap = null;
                        }
                        button.setTag(item);
                        nav_head_navigation_content_layout.addView(button, layoutParams);
                        button.setOnClickListener(appClickListener);
                    } else {
                        if (nav_head_logo_btn != null) {
                            if (item.headIconBitmap != null) {
                                // 加载头像
                                nav_head_logo_btn.setBackgroundDrawable(new BitmapDrawable(item.headIconBitmap));
                            } else {
                                nav_head_logo_btn.setBackgroundResource(item.headID);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Launches by explicit component; the callback hears of the click only after checkAppExists
     * finds a match, and exceptions from startActivity go back to appClickListener.
     */
    protected void startApplication(APPItem appItem) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        ComponentName cn = new ComponentName(appItem.packageName, appItem.activityName);
        intent.setComponent(cn);
        if (checkAppExists(intent, appItem.appName)) {
            if (mUMengAction != null) {
                mUMengAction.clickEvent(appItem.packageName);
            }
            mContext.startActivity(intent);
        }
    }

    protected boolean checkAppExists(Intent intent, String appName) {
        // Resolves the explicit intent through the package manager; no match means the app is not
        // installed, so a toast naming it is shown and false is returned.
        List< ResolveInfo > acts = mContext.getPackageManager().queryIntentActivities(intent, 0);
        if (acts.size() <= 0) {
            Toast.makeText(mContext, String.format("\"%s\"未安装，无法启动!", appName), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Moves the strip and content together by dist pixels per call; at the lower limit the strip's
     * top equals the bar height, at the upper limit it equals the collapsed margin set by
     * initLayout.
     */
    private void slideToggle(int dist) {
        FrameLayout.LayoutParams anim_params = (FrameLayout.LayoutParams) nav_head_anim_layout.getLayoutParams();
        anim_params.topMargin += dist;
        FrameLayout.LayoutParams layout_params = (FrameLayout.LayoutParams) nav_bottom_content_layout.getLayoutParams();
        layout_params.topMargin += dist;
        // On every step the content is sized to the space under the head bar.
        layout_params.height = mHeight - head_bar_height;

        // 设置动画范围
        if ((dist > 0) && (anim_params.topMargin >= head_bar_height)) {
            anim_params.topMargin = head_bar_height;
            layout_params.topMargin = anim_params.topMargin + anim_params.height;
            navigation_show_flag = true;

            // Stopping the thread here; a tick already queued in the same direction hits this
            // clamp again, so the margins do not drift past the limit.
            if (navigationAnimation != null) {
                navigationAnimation.interrupt();
                navigationAnimation = null;
            }
        } else if ((dist < 0) && (anim_params.topMargin <= -(anim_params.height - head_bar_height))) {
            // Example: from 60, ten steps of -20 reach -140, clamping the strip there and the
            // content back at 60.
            anim_params.topMargin = -(anim_params.height - head_bar_height);
            layout_params.topMargin = anim_params.topMargin + anim_params.height;
            navigation_show_flag = false;

            if (navigationAnimation != null) {
                navigationAnimation.interrupt();
                navigationAnimation = null;
            }
        }

        nav_head_anim_layout.setLayoutParams(anim_params);
        nav_bottom_content_layout.setLayoutParams(layout_params);
    }

    /**
     * Reads every provider row into an APPItem, decoding its three icon blobs into bitmaps; rows
     * are read in cursor order.
     */
    private List<APPItem> synchronData(Context context) {
        Cursor cursor = null;
        try {
            List<APPItem> appItems = new ArrayList<APPItem>();
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                Integer count = cursor.getCount();
                for (int index = 0; index < count; index++) {
                    APPItem appItem = new APPItem();
                    // Without an IDX column the loop ends at once, so an empty list comes back and
                    // the constructor uses the static list.
                    if (cursor.getColumnIndex("IDX") < 0) {
                        break;
                    }
                    appItem.idX = cursor.getString(cursor.getColumnIndex("IDX"));
                    appItem.appName = cursor.getString(cursor.getColumnIndex("APP_NAME"));
                    appItem.appCode = cursor.getString(cursor.getColumnIndex("APP_CODE"));
                    appItem.packageName = cursor.getString(cursor.getColumnIndex("PACKAGE_NAME"));
                    appItem.activityName = cursor.getString(cursor.getColumnIndex("ACTIVITY_NAME"));
                    byte[] headIconByteArray = cursor.getBlob(cursor.getColumnIndex("HEAD_ICON"));
                    if (headIconByteArray != null) {
                        // decodeByteArray gives null for data it cannot decode, which leaves the
                        // drawable-ID path in use for that icon.
                        appItem.headIconBitmap = BitmapFactory.decodeByteArray(headIconByteArray, 0, headIconByteArray.length);
                    }
                    byte[] appIconNormalByteArray = cursor.getBlob(cursor.getColumnIndex("APP_ICON_NORMAL"));
                    if (appIconNormalByteArray != null) {
                        appItem.appIconNormalBitmap = BitmapFactory.decodeByteArray(appIconNormalByteArray, 0, appIconNormalByteArray.length);
                    }
                    byte[] appIconClickByteArray = cursor.getBlob(cursor.getColumnIndex("APP_ICON_CLICK"));
                    if (appIconClickByteArray != null) {
                        appItem.appIconClickBitmap = BitmapFactory.decodeByteArray(appIconClickByteArray, 0, appIconClickByteArray.length);
                    }
                    // Rows are fetched by a fixed count from moveToFirst, so each pass reads the
                    // current row before advancing.
                    cursor.moveToNext();
                    appItems.add(appItem);
                }
            }
            return appItems;
        } catch (Exception e) {
            // Any failure, including a missing column, yields null, which the constructor treats
            // like an empty result.
            e.printStackTrace();
            return null;
        } finally {
            // The cursor is closed on every path, and a failure while closing is swallowed.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * slide up
     */
    public void slideUp() {
        slideUp(true);
    }

    public void slideUp(boolean animation) {
        // Acts only when the strip is fully down.
        if (navigation_show_flag) {
            if (animation) {
                // Starts a thread stepping -20 unless one is still alive, in which case that
                // thread's step is set to -20.
                if (navigationAnimation == null || !navigationAnimation.isAlive()) {
                    navigationAnimation = new UIAnimationThread(MSG_TYPE_SLIDE_NAVIGATION, -anim_speed);
                    navigationAnimation.start();
                }
                navigationAnimation.distance = -anim_speed;
                // Also flips the strip back to the app buttons if the custom layout was showing.
                toggleCustomLayout(false);
            } else {
                // One step of the whole strip height; with 200 and bar 60, 60 - 200 = -140 lands
                // on the upper limit and clamps.
                slideToggle(-head_anim_height);
            }
        }
    }

    /**
     * slide down
     */
    public void slideDown() {
        if (!navigation_show_flag) {
            // Unlike slideUp, this leaves the flipper's shown child as it is.
            if (navigationAnimation == null || !navigationAnimation.isAlive()) {
                navigationAnimation = new UIAnimationThread(MSG_TYPE_SLIDE_NAVIGATION, anim_speed);
                navigationAnimation.start();
            }
            navigationAnimation.distance = anim_speed;
        }
    }
    public void slideDown(boolean animation) {
        if (!navigation_show_flag) {
            if (animation) {
                if (navigationAnimation == null || !navigationAnimation.isAlive()) {
                    navigationAnimation = new UIAnimationThread(MSG_TYPE_SLIDE_NAVIGATION, anim_speed);
                    navigationAnimation.start();
                }
                navigationAnimation.distance = anim_speed;
            } else {
                // With 200 and bar 60, -140 + 200 = 60 reaches the lower limit and clamps, marking
                // the strip shown.
                slideToggle(head_anim_height);
            }
        }
    }

    /**
     * slide to custom layout
     */
    public void slideToCustomLayout() {
        // Starts the slide down when the strip is up, then flips to the custom layout at once, so
        // the flip animation runs while the strip moves.
        if (!navigation_show_flag) {
            slideDown();
        }
        toggleCustomLayout(true);
    }

    /**
     * toggle custom layout
     *
     * @param custom_flag
     */
    public void toggleCustomLayout(boolean custom_flag) {
        // Has no effect until addCustomLayout has put a view in the hidden layout; a call that
        // matches the current state changes nothing.
        if (nav_head_hidden_layout != null && nav_head_hidden_layout.getChildCount() > 0) {
            if ((!custom_show_flag) && custom_flag) {
                // 动画显示
                nav_head_anim_layout.setInAnimation(bottom_in);
                // bottom_out pushes the buttons downward while bottom_in drops the custom layout
                // in from above.
                nav_head_anim_layout.setOutAnimation(bottom_out);
                nav_head_anim_layout.setDisplayedChild(0);
                custom_show_flag = true;
            } else if (custom_show_flag && !custom_flag) {
                // top_in and top_out bring the buttons back up from below, matching the state
                // initLayout sets.
                nav_head_anim_layout.setInAnimation(top_in);
                nav_head_anim_layout.setOutAnimation(top_out);
                nav_head_anim_layout.setDisplayedChild(1);
                custom_show_flag = false;
            }
        }
    }

    /**
     * return the state of navigation shown flag.
     *
     * @return true if navigation is show, other is false.
     */
    public boolean isNavigationShown() {
        return navigation_show_flag;
    }

    /**
     * return the state of custom layout shown flag.
     *
     * @return true if custom layout is show, other is false.
     */
    public boolean isCustomLayoutShown() {
        return custom_show_flag;
    }

    public void recycle() {

    }

    public void setEnableSlideFlag(boolean enableSlideFlag) {
        // Only gates clicks in the head bar; slide methods called directly still move the strip.
        this.enableSlideFlag = enableSlideFlag;
    }

    /**
     * Use to define the head logo button
     *
     * @param icon_res
     */
    public void setHeadIcon(int icon_res) {
        if (nav_head_logo_btn != null) {
            // Replaces the logo set from the app list in the constructor.
            nav_head_logo_btn.setBackgroundResource(icon_res);
        }
    }

    /**
     * Use to define the selector button
     *
     * @param icon_res
     */
    public void setHeadSelectorIcon(int icon_res) {
        if (nav_head_select_btn != null) {
            nav_head_select_btn.setBackgroundResource(icon_res);
        }
    }

    /**
     * Use to define height of head bar
     *
     * @param height
     */
    public void setHeadHeight(int height) {
        // A positive height replaces the layout's height from now on, including on later
        // initLayout runs.
        head_bar_height = height;
        // Applies at once, collapsing the strip and recomputing both margins from the new height.
        initLayout(0, 0);
        postInvalidate();
    }

    /**
     * Method is used to add a child to root, will lay the child view in the front of
     * MainRootLayout
     *
     * @param childView
     */
    public void addChildToRoot(View childView) {
        if (childView != null) {
            // The tag keeps onMeasure from moving this view into the content area; being added
            // last, it is drawn over the rest.
            childView.setTag(ROOT_VIEW_TAG);
            addView(childView);
        }
    }

    /**
     * Method is used to remove a child from root
     *
     * @param childView
     */
    public void removeChildFromRoot(View childView) {
        if (childView != null) {
            removeView(childView);
        }
    }

    /**
     * 添加子视图布局
     *
     * @param r_id
     */
    public void addContentView(int r_id) {
        if (nav_bottom_content_layout != null) {
            // Inflated without a parent, so the root's layout attributes are not applied and the
            // content area gives the view default params.
            View view = LayoutInflater.from(mContext).inflate(r_id, null);
            if (view != null) {
                addContentView(view);
            }
        }
    }

    /**
     * 删除子视图布局
     *
     * @param childView
     */
    public void removeContentView(View childView) {
        if (nav_bottom_content_layout != null && childView != null) {
            nav_bottom_content_layout.removeView(childView);
        }
    }

    /**
     * 添加子视图自布局，<br>
     * 具体大小需要在childView中定义
     *
     * @param childView
     */
    public void addContentView(View childView) {
        if (nav_bottom_content_layout != null && childView != null) {
            // The content area holds one view at a time; any earlier content, including XML
            // children moved there by onMeasure, is removed.
            nav_bottom_content_layout.removeAllViews();
            nav_bottom_content_layout.addView(childView);
        }
    }

    /**
     * Method is used to replace the Tools layout in the head layout
     * to be used instead of the default layout
     *
     * @param r_id
     */
    public void addRightTitleTools(int r_id) {
        // Inflated without a parent, so the view has no layout params and the one-argument
        // overload applies its default.
        View view = LayoutInflater.from(mContext).inflate(r_id, null);
        if (view != null) {
            addRightTitleTools(view);
        }
    }

    /**
     * Method is used to replace the Tools layout in the head layout
     * to be used instead of the default layout
     *
     * @param r_id
     */
    public void addRightTitleTools(int r_id, LinearLayout.LayoutParams layoutParams) {
        View view = LayoutInflater.from(mContext).inflate(r_id, null);
        if (view != null) {
            addRightTitleTools(view, layoutParams);
        }
    }

    /**
     * Method is used to replace the Tools layout in the head layout
     * to be used instead of the default layout
     *
     * @param toolView
     */
    public void addRightTitleTools(View toolView) {
        if (nav_head_right_layout != null && toolView != null) {
            nav_head_right_layout.removeAllViews();
            // Views without params get match-parent size and a weight of 21 within the right
            // container.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) toolView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT, 21);
            }
            nav_head_right_layout.addView(toolView, layoutParams);
        }
    }

    /**
     * Method is used to replace the Tools layout in the head layout
     * to be used instead of the default layout
     *
     * @param toolView
     */
    public void addRightTitleTools(View toolView, LinearLayout.LayoutParams layoutParams) {
        if (nav_head_right_layout != null && toolView != null) {
            nav_head_right_layout.removeAllViews();
            // The given params are used as they are, replacing whatever the view held.
            nav_head_right_layout.addView(toolView, layoutParams);
        }
    }

    /**
     * Method is used to replace the Logo layout in the head layout
     * to be used instead of the default layout
     *
     * @param r_id
     */
    public void addCenterLogoTools(int r_id) {
        View view = LayoutInflater.from(mContext).inflate(r_id, null);
        if (view != null) {
            addCenterLogoTools(view);
        }
    }

    /**
     * Method is used to replace the Logo layout in the head layout
     * to be used instead of the default layout
     *
     * @param toolView
     */
    public void addCenterLogoTools(View toolView) {
        if (nav_head_center_layout != null && toolView != null) {
            // The center container holds one view at a time.
            nav_head_center_layout.removeAllViews();
            nav_head_center_layout.addView(toolView);
        }
    }

    /**
     * Method is used to replace the Tools layout in the head layout
     * to be used instead of the default layout
     *
     * @param r_id
     */
    public void addLeftTitleTools(int r_id) {
        View view = LayoutInflater.from(mContext).inflate(r_id, null);
        if (view != null) {
            addLeftTitleTools(view);
        }
    }

    /**
     * Method is used to replace the Tools layout in the head layout
     * to be used instead of the default layout
     *
     * @param toolView
     */
    public void addLeftTitleTools(View toolView) {
        if (nav_head_left_layout != null) {
            // The left container holds one view, always sized to match the container.
            nav_head_left_layout.removeAllViews();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            nav_head_left_layout.addView(toolView, layoutParams);
        }
    }

    public void addCustomLayout(int r_id) {
        // Inflated without a parent, so the view's own layout attributes are not applied.
        View view = LayoutInflater.from(mContext).inflate(r_id, null);
        if (view != null) {
            addCustomLayout(view);
        }
    }

    /**
     * Method is used to add the custom layout, which is
     * placed behind the custom layout(navigation bar) and invisible
     *
     * @param customLayout
     */
    public void addCustomLayout(View customLayout) {
        if (nav_head_hidden_layout != null) {
            // Replaces any earlier custom layout; it stays hidden behind the app buttons until
            // toggleCustomLayout shows flipper child 0.
            nav_head_hidden_layout.removeAllViews();
            nav_head_hidden_layout.addView(customLayout);
        }
    }

    public void refreshLayout() {
        // The next measure pass runs initLayout, so a refresh also collapses the strip and
        // restores the app buttons.
        init_flag = false;
        // 手动刷新
        requestLayout();
    }

    // 声明动画线程
    private class UIAnimationThread extends Thread {
        /**
         * Loops until interrupt clears this flag, posting one step every 40 ms to the Handler.
         */
        private boolean isRunning = true;
        int msg_type = 0;
        /**
         * Read on each tick, so slideUp and slideDown set a running thread's direction by writing
         * here.
         */
        int distance = 0;

        public UIAnimationThread(int what, int distance) {
            msg_type = what;
            this.distance = distance;
        }

        public void run() {
            try {
                while (isRunning) {
                    // msg_type goes out as what and distance as arg1, which handleMessage passes
                    // to slideToggle.
                    uiHandler.sendMessage(uiHandler.obtainMessage(msg_type, distance, 0));
                    Thread.sleep(40);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void interrupt() {
            // Only clears the flag and does not wake a sleeping thread, so the loop ends when its
            // current sleep is over.
            isRunning = false;
        }
    }

    /**
     * Told the package name of an app just before it is launched from a strip button.
     */
    public interface UMengAction {
        public void clickEvent(String packageName);
    }
}
