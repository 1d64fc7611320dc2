/*
 * Bare activity that only runs BaseActivity's creation, with no layout of its own.
 */
package test.ndjh.nddaily;

import android.os.Bundle;

import com.solderel.nddaily.BaseActivity;

public class TestCoverFlowActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
