/*
 * Shows a full-screen guide, one image page at a time, inside a dialog, at most once per app
 * version code unless forced. showAppGuideView decides from stored preferences whether to run. It
 * may first show a version-tips dialog read from a text file, then calls showGuide, which builds
 * the views and posts a message so appGuideHandler creates and shows the dialog. Clicks and D-pad
 * keys go through singleClick, which advances the shared page index and redraws through
 * setBtnResource until the last page, and then the dialog is cancelled. One or two image sets can
 * be held, each tied to an orientation value, and the current configuration picks the set.
 */
package com.velririx.android.ui.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velririx.android.R;
import com.velririx.android.ui.tip.VersionTipsDialog;
import com.velririx.android.util.BitmapUtil;
import com.velririx.android.util.SystemUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SingleGuideView {
    /**
     * Key of the seen flag. Any non-blank value makes showAppGuideView(true) return without
     * showing anything, and the flag is removed when the stored version code changes.
     */
    public static final String APP_FIRST_USE_SIGN_KEY = "app_first_use_sign_key";
    /**
     * Holds, as a string, the versionCode that the guide was last checked against.
     */
    private static final String APP_VERSION_CODE_KEY = "app_version_code_key";

    private Context mContext = null;
    private SharedPreferences sharedPreferences = null;
    private Integer screenWidth = null;
    private Integer screenHeight = null;
    /**
     * Pages of the primary set. imageRects holds one rect per page at the same index, and that
     * rect places the button.
     */
    private Integer[] imageResourceArray = null;
    private Rect[] imageRects = null;
    private Integer[] otherImageResourceArray = null;
    private Rect[] otherImageRects = null;
    /**
     * Compared with Configuration.orientation to select a set. In the single-set case it is also
     * passed to setRequestedOrientation unless it is SCREEN_ORIENTATION_UNSPECIFIED.
     */
    private int orientation;
    /**
     * -1 means no second set has been stored, and most branches test this to choose between
     * single-set and two-set behaviour.
     */
    private int otherOrientation = -1;

    private Bitmap bitmap;
    private List<Bitmap> imageCaches = new ArrayList<Bitmap>();

    private FrameLayout showAppGuideMainLayout = null;
    private AlertDialog showAppGuideAlertDialog = null;
    ImageView showImageView = null;
    LinearLayout guideBtn = null;
    /**
     * Current page, shared by both sets, so switching orientation keeps the same page number.
     */
    private int index = 0;

    private VersionTipsDialog versionTipsDialog;
    /**
     * Static, so every instance reuses the tips text, and the file is read again only while the
     * builder is still empty.
     */
    private static StringBuilder stringBuilder = new StringBuilder();
    private Handler handler;

    private DialogInterface.OnCancelListener onCancelListener;

    public void setOnCancelListiner(
            DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    /**
     * Screen size is captured once here and later used as the dialog window size, so it does not
     * follow later rotations.
     */
    public SingleGuideView(Context context, Integer[] imageResourceArray,
                           Rect[] imageRects, int orientation) {
        this.mContext = context;
        this.imageResourceArray = imageResourceArray;
        this.imageRects = imageRects;
        this.orientation = orientation;
        WindowManager windowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
    }

    /**
     * The primary set gets orientation 0.
     */
    public SingleGuideView(Context context, Integer[] imageResourceArray,
                           Rect[] imageRects) {
        this(context, imageResourceArray, imageRects, 0);
    }

    /**
     * 添加屏幕方向
     *
     * @param otherImageResourceArray
     * @param otherImageRects
     * @param otherOrientation
     */
    public synchronized void addOrientation(Integer[] otherImageResourceArray, Rect[] otherImageRects, int otherOrientation) {
        // The primary set is replaced only when its orientation equals the current
        // otherOrientation, for example both -1 before any second set. Otherwise the arguments
        // become the second set and overwrite any earlier one: built with orientation 0, a call
        // with 1 stores the second set.
        if (this.orientation == this.otherOrientation) {
            this.imageResourceArray = otherImageResourceArray;
            this.imageRects = otherImageRects;
            this.orientation = otherOrientation;
            return;
        }
        this.otherImageResourceArray = otherImageResourceArray;
        this.otherImageRects = otherImageRects;
        this.otherOrientation = otherOrientation;
    }

    /**
     * Requested orientation saved before the primary one is forced, and restored when the guide
     * dialog is cancelled.
     */
    private int previousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * With judge false, every preference check and the tips dialog are skipped and the guide shows
     * at once. With judge true, the stored version code is synced first. Stored "12" with current
     * 13 removes the seen flag and stores "13", so the guide shows again. An empty store just
     * records "13", and a matching store changes nothing.
     */
    public void showAppGuideView(boolean judge) {
        if (judge) {
            String appVersionCode = sharedPreferences.getString(
                    SingleGuideView.APP_VERSION_CODE_KEY, "");
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                        mContext.getPackageName(), 0);
                String versionCode = packageInfo.versionCode + "";
                if (null != appVersionCode && !"".equals(appVersionCode)
                        && !appVersionCode.equals(versionCode)) {
                    SharedPreferences.Editor editor = sharedPreferences
                            .edit();
                    // 移除引导页面标示
                    editor.remove(APP_FIRST_USE_SIGN_KEY);
                    // 记住当前版本
                    editor.putString(APP_VERSION_CODE_KEY, versionCode);
                    editor.commit();

                } else if (null == appVersionCode
                        || "".equals(appVersionCode)) {
                    SharedPreferences.Editor editor = sharedPreferences
                            .edit();
                    // 记住当前版本
                    editor.putString(APP_VERSION_CODE_KEY, versionCode);
                    editor.commit();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // A non-blank flag is written by a click on the last page or by showGuide building no
            // layout, and it means this version's guide has already been handled.
            String firstUseSign = sharedPreferences.getString(
                    SingleGuideView.APP_FIRST_USE_SIGN_KEY, "");
            if (null != firstUseSign && !"".equals(firstUseSign.trim())) {
                return;
            }
        }
        if (judge) {
            // The tips file is read line by line with "\n" appended to each line. A read failure
            // is only printed and leaves the builder empty, which leads straight to the guide.
            if (TextUtils.isEmpty(stringBuilder.toString())) {
                try {
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(SystemUtil.getInputStream(
                                    "version_tips.txt", true)));
                    String temp;
                    while (null != (temp = bufferedReader.readLine())) {
                        stringBuilder.append(temp + "\n");
                    }
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (TextUtils.isEmpty(stringBuilder.toString())) {
                this.showGuide();
            } else {
                // The guide waits until the tips dialog is cancelled, which is why isAppGuideShow
                // also counts that dialog.
                versionTipsDialog = new VersionTipsDialog(mContext, stringBuilder);
                versionTipsDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                SingleGuideView.this.showGuide();
                            }
                        });
                versionTipsDialog.show();
            }
        } else {
            this.showGuide();
        }
    }

    /**
     * Returns early without building views when the set for the current orientation is null or
     * empty. The finally block then writes the seen flag, so later judged calls skip the guide.
     */
    private void showGuide() {
        try {
            int curOrientation = ((Activity) mContext).getResources()
                    .getConfiguration().orientation;
            // With two sets, a current orientation matching neither one passes these checks, and
            // the views are still built.
            if (otherOrientation != -1) {
                if (curOrientation == orientation) {
                    if (null == imageResourceArray
                            || imageResourceArray.length == 0) {
                        return;
                    } else if (null == imageRects || imageRects.length == 0) {
                        return;
                    }
                } else if (curOrientation == otherOrientation) {
                    if (null == otherImageResourceArray
                            || otherImageResourceArray.length == 0) {
                        return;
                    } else if (null == otherImageRects
                            || otherImageRects.length == 0) {
                        return;
                    }
                }
            } else {
                if (null == imageResourceArray
                        || imageResourceArray.length == 0) {
                    return;
                } else if (null == imageRects || imageRects.length == 0) {
                    return;
                }
                // Only the single-set path forces an orientation, and the cancel listener undoes
                // it under the same two conditions.
                if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    // 获取当前屏幕方向
                    previousOrientation = ((Activity) mContext).getRequestedOrientation();
                    // 设置屏幕方向
                    ((Activity) mContext).setRequestedOrientation(orientation);
                }
            }

            // Views are built here but attached only in the handler, and showImageView being
            // non-null is what lets the handler go ahead.
            showAppGuideMainLayout = new FrameLayout(mContext);
            showImageView = new ImageView(mContext);
            showImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            showImageView.setLayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            showImageView.setOnClickListener(onClickListener);

            guideBtn = new LinearLayout(mContext);
            guideBtn.setOnClickListener(onClickListener);
            guideBtn.setBackgroundResource(R.drawable.guide_understand_selector);

            // Defers dialog creation by 10 ms to the message loop of the thread that constructed
            // this object, where appGuideHandler was created.
            Message message = new Message();
            message.what = 0;
            appGuideHandler.sendMessageDelayed(message, 10);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // showAppGuideMainLayout stays null if a check returned early or an exception came
            // before its creation. A layout left from an earlier call skips this write.
            if (null == showAppGuideMainLayout) {
                SharedPreferences.Editor editor = sharedPreferences
                        .edit();
                editor.putString(
                        SingleGuideView.APP_FIRST_USE_SIGN_KEY, "OK");
                editor.commit();
            }
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns while a later page exists. Only after the last page is the flag written and
            // the dialog cancelled, which also runs the dialog's cancel listener.
            if (singleClick())
                return;

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(SingleGuideView.APP_FIRST_USE_SIGN_KEY, "OK");
            editor.commit();
            showAppGuideAlertDialog.cancel();
            System.gc();
        }
    };

    /**
     * Returns true after advancing index and redrawing. Returns false on the last page of the
     * chosen set, or when two sets exist and the orientation matches neither. Example with three
     * pages: at index 1 it shows index 2 and returns true, and the next call fails 3 < 3 and
     * returns false.
     */
    private boolean singleClick() {
        int curOrientation = ((Activity) mContext).getResources()
                .getConfiguration().orientation;
        if (otherOrientation == -1) {
            if ((index + 1) < imageResourceArray.length) {
                setBtnResource(++index, imageResourceArray.length,
                        imageResourceArray, imageRects);
                return true;
            }
        } else if (curOrientation == orientation) {
            if ((index + 1) < imageResourceArray.length) {
                setBtnResource(++index, imageResourceArray.length,
                        imageResourceArray, imageRects);
                return true;
            }
        } else if (curOrientation == otherOrientation) {
            if ((index + 1) < otherImageResourceArray.length) {
                setBtnResource(++index, otherImageResourceArray.length,
                        otherImageResourceArray, otherImageRects);
                return true;
            }
        }
        return false;
    }

    private Point curPoin = new Point();

    /**
     * Decodes the page, scales it to the display size (1024 by 720 if none is reported) and sets
     * it before recycling the previous bitmap, so the view never draws a recycled one.
     */
    private void setBtnResource(int index, int imageCount, Integer[] resourceID, Rect[] rects) {
        if (null != showImageView) {
            Rect rect = rects[index];
            Bitmap temp = bitmap;
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceID[index]);
            int[] size = SystemUtil.getDisplaySize(mContext);
            if (null == size) {
                size = new int[]{1024, 720};
            }
            bitmap = BitmapUtil.bitmapRoomBoth(bitmap, size[0], size[1]);
            showImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            showImageView.setImageBitmap(bitmap);
            if (null != temp) {
                temp.recycle();
                temp = null;
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only rect.left and rect.top are used, as margins that place the button's top-left
            // corner; its size comes from wrap-content.
            layoutParams.setMargins(rect.left, rect.top, 0, 0);
            guideBtn.setLayoutParams(layoutParams);
            // The button background changes to the start image only on the last page. Earlier
            // pages keep the background set in showGuide.
            if (index == (imageCount - 1)) {
                guideBtn.setBackgroundResource(R.drawable.guide_btn_start_selector);
            }
        }
    }

    public boolean isAppGuideShow() {
        return (null != showAppGuideAlertDialog && showAppGuideAlertDialog
                .isShowing()) || (null != versionTipsDialog && versionTipsDialog.isShowing());
    }

    /**
     * Acts only when two sets exist. It redraws the current index from the set for the new
     * orientation, guarded by that set's length because the two sets may differ in size, and
     * ignores other orientations.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        int curOrientation = newConfig.orientation;
        if (otherOrientation != -1) {
            if (curOrientation == orientation) {
                if (index < imageResourceArray.length) {
                    setBtnResource(index, imageResourceArray.length, imageResourceArray, imageRects);
                }
            } else if (curOrientation == otherOrientation) {
                if (index < otherImageResourceArray.length) {
                    setBtnResource(index, otherImageResourceArray.length, otherImageResourceArray, otherImageRects);
                }
            }
        }
    }

    private Handler appGuideHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Skips building when a guide dialog is already showing, so a repeated message
                    // does not add the views twice.
                    if ((null == showAppGuideAlertDialog || (!showAppGuideAlertDialog
                            .isShowing())) && null != showImageView) {
                        showAppGuideMainLayout.addView(showImageView,
                                new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        showAppGuideMainLayout.addView(guideBtn);

                        showAppGuideMainLayout.setFocusable(true);
                        showAppGuideMainLayout.setFocusableInTouchMode(true);

                        int curOrientation = ((Activity) mContext).getResources()
                                .getConfiguration().orientation;
                        // Page 0 is drawn from the set matching the current orientation; with two
                        // sets and no match, nothing is drawn.
                        if (otherOrientation == -1) {
                            setBtnResource(0, imageResourceArray.length,
                                    imageResourceArray, imageRects);
                        } else if (curOrientation == orientation) {
                            setBtnResource(0, imageResourceArray.length,
                                    imageResourceArray, imageRects);
                        } else if (curOrientation == otherOrientation) {
                            setBtnResource(0, otherImageResourceArray.length,
                                    otherImageResourceArray, otherImageRects);
                        }

                        // The window size is set before show(), and the content is replaced by the
                        // guide layout after it.
                        showAppGuideAlertDialog = new AlertDialog.Builder(
                                mContext).create();

                        WindowManager.LayoutParams windowParams = showAppGuideAlertDialog
                                .getWindow().getAttributes();
                        windowParams.width = screenWidth;
                        windowParams.height = screenHeight;
                        windowParams.gravity = Gravity.CENTER;
                        showAppGuideAlertDialog.getWindow().setAttributes(windowParams);
                        showAppGuideAlertDialog.show();
                        windowParams.alpha = 0.0f;
                        windowParams
                                .dimAmount = 0.0f;
                        showAppGuideAlertDialog.getWindow().setContentView(
                                showAppGuideMainLayout,
                                new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        // Not cancelable, so back and outside touches do not close it on their
                        // own, and the key listener below calls cancel() itself.
                        showAppGuideAlertDialog.setCancelable(false);

                        showAppGuideAlertDialog
                                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(
                                            DialogInterface dialogInterface,
                                            int keyCode, KeyEvent event) {
                                        System.err.println("onKey: "
                                                + dialogInterface + " keyCode: "
                                                + keyCode + " event: " + event);
                                        // Back cancels on any page, while center, right and enter
                                        // advance like a click and cancel after the last page.
                                        // Unlike a click, neither key path writes the seen flag,
                                        // so the guide can show again on the next judged call.
                                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                if (null != showAppGuideAlertDialog) {
                                                    showAppGuideAlertDialog
                                                            .cancel();
                                                }
                                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                                                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                                                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                                                if (singleClick()) {
                                                    return true;
                                                }
                                                if (null != showAppGuideAlertDialog) {
                                                    showAppGuideAlertDialog
                                                            .cancel();
                                                }
                                            }
                                        }
                                        return false;
                                    }
                                });
                        // Runs after both clicks and keys. It forwards to the listener given to
                        // setOnCancelListiner, then restores the saved requested orientation in
                        // the single-set forced case.
                        showAppGuideAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (null != onCancelListener) {
                                    onCancelListener.onCancel(dialog);
                                }
                                System.out.println("showAppGuideAlertDialog.setOnCancelListener");
                                if (otherOrientation == -1 && orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                                    // 恢复屏幕方向
                                    ((Activity) mContext).setRequestedOrientation(previousOrientation);
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });
}
