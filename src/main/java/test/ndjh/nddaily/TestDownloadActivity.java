/*
 * Test screen that shows a layout and starts one background thread that downloads a fixed remote
 * XML file to external storage.
 */
package test.ndjh.nddaily;

import android.app.Activity;
import android.os.Bundle;

import com.solderel.nddaily.R;
import com.solderel.nddaily.net.DownloadManager;

public class TestDownloadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_layout);
        
        
        // The download runs off the main thread because network access there would block the UI;
        // any exception is only printed.
        new Thread(){
        	public void run() {
        		try {
					DownloadManager.simpleDownload("http://news.example/ipad/20110904/XML.xml", "/sdcard/XML.xml.tmp", "/sdcard/XMLCCCC.xml");
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
        }.start();
        
    }
}
