/*
 * Builds a LiveJournal post link once, at class load, with its event and subject URL-encoded in
 * ISO-8859-1. If encoding throws, a fixed unencoded link is used instead.
 */
package com.midato.shopberry.util;

import java.net.URLEncoder;

/**
 * Link for sharing the app through a LiveJournal post.
 */
public abstract class ShareLinks {
	
	public static final int[] ids = new int[]{
		0, 1, 2, 3
	};
	
	public static String shareUrl =  "http://www.livejournal.com/update.bml?event=";
	
	static {
		try {
			shareUrl +=
				URLEncoder.encode("Try ShopBerry android app for shopping. It can be downloaded here: http://www.grocerylist.example", "iso-8859-1");
			shareUrl += "&subject=" +
				URLEncoder.encode("ShopBerry android app", "iso-8859-1");
		} catch (Throwable t) {
			shareUrl = "http://www.livejournal.com/update.bml?event=http://www.grocerylist.example&subject=ShopBerry";
		}
	}

}
