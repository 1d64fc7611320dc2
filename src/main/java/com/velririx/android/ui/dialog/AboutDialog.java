/*
 * A full-screen about dialog built from the about_layout resource, showing an app icon, name,
 * version and an HTML-formatted text. Any value not given to a constructor is filled in onCreate
 * from this package's PackageInfo: the version name, the application label and the launcher icon.
 * The layout is inflated once and reused. show then sizes it to the display and switches between
 * the horizontal and vertical head sections by comparing width with height. The context is cast to
 * Activity while sizing, so it must be one.
 */
package com.velririx.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velririx.android.R;

public class AboutDialog extends AlertDialog {

    private Context mContext;
    private View about_layout;
    private TextView about_text_view, about_text_app_name, about_text_version;
    private ImageView about_icon_logo;
    private LinearLayout about_bottom_relation;
    private Bitmap app_icon;
    /**
     * No constructor sets this, so onCreate always fills it from the application label.
     */
    private String app_name;
    private String version_text;
    private String right_text;

    public AboutDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public AboutDialog(Context context, String right_text) {
        this(context);
        this.right_text = right_text;
    }

    public AboutDialog(Context context, Bitmap app_icon, String version_text, String right_text) {
        this(context);
        this.app_icon = app_icon;
        this.version_text = version_text;
        this.right_text = right_text;
    }

    public AboutDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }

    protected AboutDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Inflating and filling happen only while the view is missing, so a later pass reuses the
        // filled layout instead of reloading package data.
        if (about_layout == null) {
            about_layout = LayoutInflater.from(getContext()).inflate(R.layout.about_layout, null);

            about_bottom_relation = (LinearLayout) about_layout.findViewById(R.id.about_bottom_relation);

            about_text_app_name = (TextView) about_layout.findViewById(R.id.about_text_app_name);
            about_text_view = (TextView) about_layout.findViewById(R.id.about_text_view);
            about_text_version = (TextView) about_layout.findViewById(R.id.about_text_version);

            about_icon_logo = (ImageView) about_layout.findViewById(R.id.about_icon_logo);

            /*Start 获取默认配置*/
            try {
                // Looks up this app's own package with flags 0. Any failure is only printed, and
                // every field left null stays null, so its view keeps the layout default.
                PackageManager pm = mContext.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(
                        mContext.getPackageName(),
                        0);

                // A value the caller supplied wins; only null fields take the package default.
                if (version_text == null) {
                    version_text = pi.versionName;
                }
                if (pi.applicationInfo != null) {
                    if (app_name == null) {
                        app_name = pi.applicationInfo.loadLabel(pm).toString();
                    }

                    if (app_icon == null) {
                        // An icon id of 0 means the application has no icon resource, so decoding
                        // is skipped.
                        if (pi.applicationInfo.icon != 0) {
                            app_icon = BitmapFactory.decodeResource(mContext.getResources(), pi.applicationInfo.icon);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            /*End 获取默认配置*/

            if (app_icon != null) {
                about_icon_logo.setImageBitmap(app_icon);
            }
            if (app_name != null) {
                about_text_app_name.setText(app_name);
            }
            if (version_text != null) {
                about_text_version.setText(version_text);
            }
            if (right_text != null) {
                System.out.println("right_text; " + right_text);
                // The text is parsed as HTML, so tags in it render as formatting rather than as
                // literal text.
                about_text_view.setText(Html.fromHtml(right_text));
            }

            /*Start 弹出框默认配置*/
            about_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
            /*End 弹出框默认配置*/
        }

        // Replaces the window content with the custom layout, so none of AlertDialog's own title,
        // message or button views are shown.
        window.setContentView(about_layout);
    }

    @Override
    public void show() {
        // super.show runs onCreate on the first call, so about_layout already exists when the
        // sizing below runs.
        super.show();
        setAboutLayoutParams();
    }

    void setAboutLayoutParams() {
        if (about_layout != null) {
            // The display size is written into the resources' metrics object, and its width and
            // height then size the layout to the whole display.
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);

            about_layout.setLayoutParams(new FrameLayout.LayoutParams(dm.widthPixels, dm.heightPixels));

            //横竖屏的判断
            if (dm.widthPixels > dm.heightPixels) {
                about_bottom_relation.setOrientation(LinearLayout.HORIZONTAL);
                about_layout.findViewById(R.id.about_hori_head_layout).setVisibility(View.VISIBLE);
                about_layout.findViewById(R.id.about_vertical_head_layout).setVisibility(View.GONE);
            } else {
                about_bottom_relation.setOrientation(LinearLayout.VERTICAL);
                about_layout.findViewById(R.id.about_hori_head_layout).setVisibility(View.GONE);
                about_layout.findViewById(R.id.about_vertical_head_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the view on AlertDialog and also straight on the window, replacing whatever content is
     * shown.
     */
    public void setView(View view) {
        super.setView(view);
        Window window = getWindow();
        // 设置自定义视图，并设置布局的空间大小
        window.setContentView(view);
    }

    public void setMessage(CharSequence message) {
        super.setMessage(message);
    }

    public void show(CharSequence message) {
        setMessage(message);
        show();
    }

    /**
     * This takes no arguments, so it overrides no framework callback; the host must call it after
     * a rotation to re-size and re-orient the layout.
     */
    public void onConfigurationChanged() {
        setAboutLayoutParams();
    }

    /**
     * 通过bitmap设置logo图片
     *
     * @param appbitmap
     */
    public void setAppIcon(Bitmap appbitmap) {
        // These setters change only the views, not the fields, and do nothing before onCreate has
        // found the views; values needed at first display must come through the constructors.
        if (about_icon_logo != null) {
            about_icon_logo.setImageBitmap(appbitmap);
        }
    }

    public void setApplicationName(String app_name) {
        if (about_text_app_name != null) {
            about_text_app_name.setText(app_name);
        }
    }

    public void setVersionText(String version_text) {
        if (about_text_version != null) {
            about_text_version.setText(version_text);
        }
    }

    public void setRightText(String right_text) {
        if (about_text_view != null) {
            about_text_view.setText(Html.fromHtml(right_text));
        }
    }
}
