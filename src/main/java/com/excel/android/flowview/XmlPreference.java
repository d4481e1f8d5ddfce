/*
 * Keeps preferences as a map from tag name to either a string or a list of strings, loaded from an
 * XML file by parse and written back by savePreference. parse must run first: until then the map
 * is null, so getValue returns null, setValue does nothing and getStringArray hands back a
 * detached empty list. getStringArray returns the stored list itself, so adding to it changes what
 * the next save writes. The file holds flat elements with no root, such as <a>x</a> or a tag
 * wrapping <item> children, and writeMap writes only the string and list entries.
 */
package com.excel.android.flowview;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlPreference {
	private static final String TAG = "FlowView";
	
	/**
	 * Null until parse succeeds; values are String, ArrayList<String>, or a nested HashMap built
	 * by a recursive readMap.
	 */
	private HashMap<String, Object> mValueMap;
	
	private static final String ITEM_TAG = "item";

    private static final String CRLF = "\r\n";
    
    FlowViewApp flowViewApp;
	
	public XmlPreference (FlowViewApp flowViewApp) {
    	this.flowViewApp = flowViewApp;
    }
	
	public String getValue (String key) {
		if ((mValueMap != null) && (mValueMap.get(key) != null) && (mValueMap.get(key) instanceof String)) {
			return (String) mValueMap.get(key);
		}
		return null;
	}
	
	public ArrayList<String> getStringArray (String key) {
		if (mValueMap == null) {
			return new ArrayList<String>();
		}
		// A missing key, or one holding a string, gets a new empty list stored in its place, so a
		// later getValue on that key returns null.
		if ((mValueMap != null) && (mValueMap.get(key) != null) && (mValueMap.get(key) instanceof ArrayList<?>)) {
			return (ArrayList<String>) mValueMap.get(key);
		} else {
			ArrayList<String> stringArray = new ArrayList<String>();
			mValueMap.put(key, stringArray);
			return stringArray;
		}
	}
	
	public void setValue (String key, String value) {
		if (mValueMap != null) {
			mValueMap.put(key, value);
		}
	}
	
	public void parse (String path) throws IOException, XmlPullParserException {
		File file = new File(path);
		InputStream is = new FileInputStream(file);
		try {
	        XmlPullParser parser = Xml.newPullParser();
	        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        parser.setInput(is, "UTF-8");
	        // The map is assigned only after readMap returns, so a parse error leaves the earlier
	        // values in place.
	        mValueMap = readMap(parser);
		} finally {
			if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
		}
	}
	
	/**
	 * Parses flat key/value elements. isParentOpen is true while a start tag is open and its content
	 * is still undecided; parentName holds that tag's name.
	 */
	private HashMap<String, Object> readMap (XmlPullParser parser) throws XmlPullParserException, IOException {
        HashMap<String, Object> entries = new HashMap<String, Object>();
        boolean isParentOpen = false;
        String parentName = null;
        String name = null;
        // For <a>x</a> the start tag sets parentName to a, the text stores a="x" and the matching
        // end tag closes it; whitespace-only text between elements strips to empty and is skipped.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
        	int event = parser.getEventType();
        	if(event == XmlPullParser.START_TAG) {
        		name = parser.getName();
                if (isParentOpen) {
                	// An "item" child turns the open tag into a string list under parentName.
                	// readArray consumes up to and including the parent's end tag.
                	if (name.equalsIgnoreCase(ITEM_TAG)) {
                		entries.put(parentName, readArray(parser));
                		isParentOpen = false;
        				continue;
                	}
            		// Any other child under an open tag is read by a recursive readMap and stored
            		// under the child's name rather than the parent's.
            		entries.put(name, readMap(parser));
            		isParentOpen = false;
                	continue;
                } else {
                	parentName = name;
                	isParentOpen = true;
                }

            } else if (event == XmlPullParser.TEXT) {
            	if (isParentOpen) {
                    String value = parser.getText();
                    // Carriage returns, tabs and newlines are removed anywhere in the text, not
                    // only at the ends, so "a\tb" is stored as "ab"; spaces are kept.
                    value = value.replace("\r", "");
                    value = value.replace("\t", "");
                    value = value.replace("\n", "");
                    if (!TextUtils.isEmpty(value)) {
                        entries.put(parentName, value);
                        isParentOpen = false;
                    }
	            }
            } else if (event == XmlPullParser.END_TAG) {
        		name = parser.getName();
        		// An end tag that does not match the last opened name ends this level, which is
        		// how a recursive call returns to its caller.
        		if ((parentName != null) && (!parentName.equalsIgnoreCase(name))) {
        			break;
        		}
        		isParentOpen = false;
        	}
        }
        return entries;
    }
	
	private ArrayList<String> readArray (XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<String> entries = new ArrayList<String>();
        // the opening item tag has already been consumed by readMap
        String value = "";
        // flag starts true so the text of the first item, whose start tag readMap already
        // consumed, is captured; it is cleared after each end tag so whitespace between items is
        // ignored.
        boolean flag = true;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
        	int event = parser.getEventType();
        	if (event == XmlPullParser.START_TAG) {
        		// Resetting value here means an empty <item></item>, which produces no text event,
        		// adds "".
        		value = "";
        		flag = true;
        	} else if (event == XmlPullParser.TEXT) {
	            if (flag) {
	                value = parser.getText();
	                flag = false;
	            }
            } else if (event == XmlPullParser.END_TAG) {
        		String name = parser.getName();
        		// The first end tag that is not an item is the parent's, so it ends the list;
        		// <b><item>1</item><item>2</item></b> yields [1, 2].
        		if (!name.equals(ITEM_TAG)) {
        			break;
        		}
        		entries.add(value);
	    		flag = false;
        	}
        }
        return  entries;
    }
	
	public boolean savePreference() {
		String prefPath = flowViewApp.PREF_FILE_PATH;
    	String backupFile = flowViewApp.PREF_BACKUP_FILE_PATH;
    	File prefFile = new File(prefPath);
    	if (prefFile.exists()) {
    		// The old file is moved aside first; if the rename fails nothing is written and false
    		// is returned.
    		boolean result = prefFile.renameTo(new File(backupFile));
        	if (result) {
        		prefFile = new File(prefPath);
        		File fBackup = new File(backupFile);
        		if (writeMap(prefFile)) {
        			fBackup.delete();
        			return true;
        		} else {
        			// On a failed write the partial file is removed and the backup renamed back,
        			// restoring the previous contents.
        			prefFile.delete();
        			fBackup.renameTo(new File(prefPath));
        			return false;
        		}
        	}
    	} else {
			return writeMap(prefFile);
    	}
		return false;
	}
	
	private boolean writeMap(File file) {
		OutputStreamWriter writer = null;
        try {
        	writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            // Entries are written in HashMap iteration order; if parse never ran, the null map
            // throws here and the catch block returns false.
            Iterator<String> iterKey = mValueMap.keySet().iterator();
            while (iterKey.hasNext()) {
            	String key = iterKey.next();
            	Object value = mValueMap.get(key);
            	if (value != null) {
            		if (value instanceof String) {
            			writer.write(makeValueTagString(key, (String) value));
            		} else if (value instanceof ArrayList<?>) {
            			writer.write(makeArrayTagString(key, (ArrayList<String>) value));
            		}
            	}
            }
            writer.flush();

            return true;
        } catch (Exception e) {
        	DLog.e(TAG, "Failed to writeMap", e);
            e.printStackTrace();
            return false;
        } finally {
        	if (writer != null) {
        		try {
        			writer.close();
        		} catch (IOException e) {
        		}
        	}
        }
	}
	
	private String makeValueTagString(String key, String value) {
        StringBuilder line = new StringBuilder();
        // Only the value is escaped; the key is written as the tag name as it stands.
        String startTag = "<" + key + ">";
        line.append(startTag);
        line.append(escape(value));
        String endTag = "</" + key + ">";
        line.append(endTag);
        line.append(CRLF);
        return line.toString();
	}
	
	private String makeArrayTagString(String key, ArrayList<String> array) {
		StringBuilder lines = new StringBuilder();
		String startTag = "<" + key + ">";
		lines.append(startTag);
        lines.append(CRLF);
        for (String item : array) {
            lines.append(makeValueTagString(ITEM_TAG, item));
        }
        String endTag = "</" + key + ">";
        lines.append(endTag);
        lines.append(CRLF);
        return lines.toString();
	}
	
	/**
	 * Replaces the five XML special characters, so "a<b" becomes "a&lt;b".
	 */
	public String escape(String str) {
		StringBuffer result = new StringBuffer();
		for (int i=0; i<str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == '<') result.append("&lt;");
			else if (ch == '>') result.append("&gt;");
			else if (ch == '&') result.append("&amp;");
			else if (ch == '"') result.append("&quot;");
			else if (ch == '\'') result.append("&apos;");
			else result.append(ch);
		}
		return result.toString();
	}

}
