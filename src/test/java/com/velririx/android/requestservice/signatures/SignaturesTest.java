/*
 * Checks DeviceTokenUtil.stripNulls against a signature recomputed with java.security. The sent
 * list must start with key, keep the non-null pairs in order, drop the null-valued ones and end
 * with sign. expectedSign builds the signed string from the key, the kept pairs as &name=value and
 * the hex of FeedBackUtil.getKEK, then applies SHA-1 and Base64 to it.
 */
package com.velririx.android.requestservice.signatures;

import static org.junit.Assert.assertEquals;

import com.velririx.android.feedback.FeedBackUtil;
import com.velririx.android.util.DeviceTokenUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signed request the services expect, computed here with java.security. */
@RunWith(RobolectricTestRunner.class)
public class SignaturesTest {

	private static final String KEY = MD5.hash("001122334455IMEI-S9V1");

	/** Base64(SHA-1("key=K[&content]&kek=HEX")), HEX from the KEK rule FeedBackUtil signs with. */
	private static String expectedSign(String content) throws Exception {
		// HexFormat.of() gives lowercase hex with no separators, so the signing code must encode
		// the kek bytes the same way for the signatures to match.
		String signed = "key=" + KEY + content + "&kek=" + HexFormat.of().formatHex(FeedBackUtil.getKEK(KEY));
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(signed.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Flattens pairs to name=value so the whole sent list, order included, compares in one
	 * assertEquals.
	 */
	private static List<String> texts(List<NameValuePair> pairs) {
		List<String> texts = new ArrayList<String>();
		for (NameValuePair pair : pairs) {
			texts.add(pair.getName() + "=" + pair.getValue());
		}
		return texts;
	}

	@Test
	public void requestIsSignedOverItsSentPairsInOrder() throws Exception {
		List<NameValuePair> pairs = Arrays.<NameValuePair>asList(new BasicNameValuePair("mac", "001122334455"),
				new BasicNameValuePair("imei", null), new BasicNameValuePair("model", "平板 A&B"));

		// The null imei pair is dropped from both the sent list and the signed string; the model
		// value, with a space, an ampersand and non-ASCII text, is signed raw and not URL-encoded.
		List<NameValuePair> sent = DeviceTokenUtil.stripNulls(pairs, KEY);

		assertEquals(Arrays.asList("key=" + KEY, "mac=001122334455", "model=平板 A&B", "sign=" + expectedSign("&mac=001122334455&model=平板 A&B")), texts(sent));
	}

	@Test
	public void requestWithoutPairsIsSignedOverKeyAndKekAlone() throws Exception {
		List<NameValuePair> sent = DeviceTokenUtil.stripNulls(new ArrayList<NameValuePair>(), KEY);

		// With no pairs the content is empty, so the signed string is just key=K&kek=HEX.
		assertEquals(Arrays.asList("key=" + KEY, "sign=" + expectedSign("")), texts(sent));
	}
}
