// Stand-in for the Umeng social SDK's com.umeng.socialize.bean.SocializeEntity: the share service's
// record of one descriptor, handed to the listeners.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
