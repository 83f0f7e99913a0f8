/*
 * Loads the unit measures from the measures XML resource into one shared static list and answers
 * lookups on it by label and by index. loadMeasures must run before the lookups; until then
 * indexOfMeasure returns -1 and getMeasures returns null.
 */
package com.midato.shopberry.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import com.midato.shopberry.R;
import com.midato.shopberry.ResourceIds;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the measures.xml file
 */
public final class MeasureParser {
	private static String LOG_TAG = "ShopBerry MeasureParserUtil";
	
	private static MeasureParser instance = new MeasureParser();
	private static List measures;
	
	/**
	 * No outside instances
	 */
	private MeasureParser() {
		
	}
	
	/**
	 * Returns the index of the first measure whose label matches ignoring case. It returns -1 for
	 * a null or blank label, an unloaded or empty list, or no match.
	 */
	public static int indexOfMeasure(String measureLabel) {
		if(measureLabel == null || 
				"".equals(measureLabel.trim()) ||
				measures == null ||
				measures.size() == 0) {
			return -1;
		}
		
		for(int i = 0; i < measures.size(); i++) {
			Measure m = (Measure)measures.get(i);
			if(measureLabel.equalsIgnoreCase(m.getLabel())) {
				return i;
			}
		}
		
		return -1;
	}
	
	public static MeasureParser getInstance() {
		return instance;
	}
	
    /**
     * Gets the label of the measure at the given index
     */
    public static String getMeasureLabel(int which) {
    	if(which < 0 || 
    			which >= measures.size() || 
    			measures.size() == 0 ||
    			measures == null) {
    		return null;
    	}
    	
        Measure currentMeasure = (Measure) measures.get(which);
        return currentMeasure.getLabel();
    }
	
	public static void loadMeasures(Context context) {
		
		XmlResourceParser	xml = context.getResources().getXml(
				R.xml.measures);
		
		// A new list replaces the old one before parsing, so a reload never adds duplicates, and a
		// failed parse keeps only the measures read before the error.
		measures = new ArrayList();
		
		try{
			AttributeSet attr = Xml.asAttributeSet(xml);

			int type;
			// Skips to the first start tag, which is the document's root.
			while ((type=xml.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
			}

			if (type != XmlPullParser.START_TAG) {
				throw new InflateException(xml.getPositionDescription()
						+ ": No start tag found!");
			}
			
			// A root with any other name leaves the list empty.
			if ("measures".equals(xml.getName())) {						
				// Reads events until the end tag at the root's own depth; text and end tags of
				// child elements are skipped.
				int outerDepth = xml.getDepth();
				do {

					type = xml.next();
					if (type == XmlPullParser.END_DOCUMENT){
						break;
					}
					if (type == XmlPullParser.END_TAG){
						if(xml.getDepth() > outerDepth) {
							continue;
						}else{	break; }
					}else if (type == XmlPullParser.TEXT) { continue; }
					String tagName;
					tagName = xml.getName();
					
					if ("measure".equals(tagName)) {
						// The current tag's attributes are resolved against
						// ResourceIds.measureAttributes, where index 0 is the name and index 1 the
						// label, in the order the Measure constructor takes them.
						TypedArray a = context.obtainStyledAttributes(
		    					attr, 
		    					ResourceIds.measureAttributes);
						Measure theMeasure = new Measure(
								a.getString(0),
								a.getString(1));
						measures.add(theMeasure);
						a.recycle();
					}
				} while (true);
			}
		} catch (Throwable t) {
			// parsing stops at the first error
		} finally{
			xml.close();
		}
	}

	public static List getMeasures() {
		return measures;
	}
}
