/*
 * Turns a string into a trimmed, lowercased key, so "  Milk " becomes "milk"; null, empty and
 * blank input come back unchanged.
 */
package com.midato.shopberry.util;

/**
 * Normalizes strings
 */
public final class StringNormalizer {
	
	private static final StringNormalizer instance = new StringNormalizer();
	
	private StringNormalizer() {
		
	}
	
	public static StringNormalizer getInstance() {
		return instance;
	}
	
	public static String normalize(String input) {
		if(input == null || "".equals(input.trim())) {
			return input;
		}
		
		return input.trim().toLowerCase();
	}
}
