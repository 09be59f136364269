package com.iab.omid.library.applovin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.webkit.WebView;

import java.util.Collections;

import event.TypedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webview.WebMessageListeners;

@RunWith(RobolectricTestRunner.class)
public class I2Test {

	@Test
	public void addsAndRemovesAWebMessageListener() {
		WebView view = new WebView(RuntimeEnvironment.getApplication());
		WebMessageListeners.Listener listener = (v, message, origin) -> { };
		i_2 helper = new i_2();
		helper.a(view, "omid", Collections.singleton("*"), listener);
		assertSame(listener, WebMessageListeners.getListener(view, "omid"));
		helper.a(view, "omid");
		assertNull(WebMessageListeners.getListener(view, "omid"));
	}

	@Test
	public void typedEventPrintsItsFields() {
		assertEquals("Event{type: null, payload: null}", new TypedEvent<String>().toString());
	}
}
