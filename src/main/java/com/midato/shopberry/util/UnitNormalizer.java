package com.midato.shopberry.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Normalizes units
 */
public final class UnitNormalizer {
	
	public static UnitNormalizer instance = new UnitNormalizer();
	
	/**
	 * The unit arrays pair by index; ml maps to fl oz, kg to lb, pcs to ea, and so on.
	 */
	public static final String[] metricUnits = {"ml","l","kg","g","pcs"};
	public static final String[] imperialUnits = {"fl oz","gal","lb","oz","ea"};
	
	private Map cache;
	// 1: metric, 2: imperial
	private int regionSystem;
	
	private UnitNormalizer() {
		this.cache = new HashMap();
		Locale locale = Locale.getDefault();
		
		// Locales for Australia, Canada, the US, the UK and Ireland normalize to imperial; every
		// other locale normalizes to metric.
		if("AUS".equalsIgnoreCase(locale.getISO3Country()) || // Australia
				"CAN".equalsIgnoreCase(locale.getISO3Country()) || // Canada
				"USA".equalsIgnoreCase(locale.getISO3Country()) || // US
				"GBR".equalsIgnoreCase(locale.getISO3Country()) || // UK
				"IRL".equalsIgnoreCase(locale.getISO3Country()) // Ireland
				) {
			
			// in these countries we normalize to imperial
			regionSystem = 2;
		} else {
			// for most countries around the world, metric is used by default
			regionSystem = 1;
		}
	}

	public static UnitNormalizer getInstance() {
		return instance;
	}
	
	public final String normalizeUnit(String unit) {
		if(unit != null && !"".equals(unit.trim()))  {
			// The cache is keyed by the trimmed, lowercased unit and the map is not synchronized.
			// A cache hit returns the mapped unit, while a unit with no mapping comes back
			// trimmed and lowercased, on the first call as on later ones.
			if(this.cache.containsKey(unit.trim().toLowerCase())) {
				return (String)cache.get(unit.trim().toLowerCase());
			}
			
			if(regionSystem == 2) {
				for(int i = 0; i < metricUnits.length;i++) {
					if(metricUnits[i].equalsIgnoreCase(unit.trim())) {
						this.cache.put(unit.trim().toLowerCase(), imperialUnits[i]);
						return imperialUnits[i];
					}
				}
			} else if(regionSystem == 1) {
				for(int i = 0; i < imperialUnits.length;i++) {
					if(imperialUnits[i].equalsIgnoreCase(unit.trim())) {
						this.cache.put(unit.trim().toLowerCase(), metricUnits[i]);
						return metricUnits[i];
					}
				}
			} 
			
			this.cache.put(unit.trim().toLowerCase(), unit.trim().toLowerCase());
			return unit.trim().toLowerCase();
		}
		
		return unit;
	}
}
