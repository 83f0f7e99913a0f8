package com.midato.shopberry;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

/**
 * The host's SMS service, which Robolectric lacks: it names subscription 1 as the one to use, so
 * that SmsManager can divide and send a message.
 */
public final class SmsServiceStandIn {
	private SmsServiceStandIn() {
	}

	public static void register() {
		// Every int-returning call answers 1 (the subscription), binder-returning calls answer a
		// new Binder, booleans answer false, and everything else answers null.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? 1
						: method.getReturnType() == android.os.IBinder.class ? new android.os.Binder()
						: method.getReturnType() == boolean.class ? false : null));
	}
}
