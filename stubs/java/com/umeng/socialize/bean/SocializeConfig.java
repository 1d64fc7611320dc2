// Stand-in for the Umeng social SDK's com.umeng.socialize.bean.SocializeConfig: the stand-in has no
// single sign-on and shows no toast, so these switches change nothing.
package com.umeng.socialize.bean;

public class SocializeConfig {
	public void closeQQZoneSso() {
	}

	public void closeTencentWBSso() {
	}

	public void closeToast() {
	}
}
