package com.inet.guilib.i18n;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Msg {
	
	/**
	 * One bundle is kept per locale. A missing bundle is not cached, so the lookup is retried on
	 * every call.
	 */
	private static HashMap<Locale, ResourceBundle> bundleCache = new HashMap<Locale, ResourceBundle>();
	
	
	/**
	 * get ResourceBundle LanguageResources from Locale
	 * @param locale
	 * @return ResourceBundle LanguageResources, or null if it is missing
	 */
	private static ResourceBundle getResourceBundle(Locale locale) {
		ResourceBundle tmpResourceBundle;
		synchronized (bundleCache) {
			tmpResourceBundle = bundleCache.get(locale);
			if (tmpResourceBundle != null)
				return tmpResourceBundle;

			try {
				tmpResourceBundle = ResourceBundle.getBundle("com.inet.guilib.i18n.LanguageResources", locale);
				bundleCache.put(locale, tmpResourceBundle);
				return tmpResourceBundle;
			} catch (MissingResourceException e) {
				return null;
			}
		}
	}
	
	/**
	 * The getMsg method returns the translated text for the default locale.
	 * @param msgID String
	 * @return the translated Text or a text with $ if there is no ResourceBundle
	 */
	public static String getMsg(String msgID) {
		String msg;
		
		try {
			// A missing bundle yields null, and the resulting NullPointerException is caught like
			// a missing key. Either way the caller gets "$msgID$".
			msg = getResourceBundle(Locale.getDefault()).getString(msgID);
		} catch (Throwable e) {
			msg = "$" + msgID + "$";
		}
		return msg;
	}	
	
	/**
	 * The hasMsg method tests to see if a resource message is available.
	 * @param msgID String
	 * @return true, if the message with msgID exists.
	 */
	public static boolean hasMsg(String msgID) {
		boolean bRet;
		
		try {
			getResourceBundle(Locale.getDefault()).getString(msgID);
			bRet = true;
		} catch (Throwable e) {
			bRet = false;
		}
		return bRet;
	}	
	
	/**
	 * The getMsg method returns the translated text for the given locale.
	 * @param locale locale where the text should be translated
	 * @param msgID String
	 * @return the translated Text or a text with $ if there is no ResourceBundle
	 */
	public static String getMsg(Locale locale, String msgID) {
		String msg;
		try {
			msg = getResourceBundle(locale).getString(msgID);
		} catch (Throwable e) {
			msg = "$" + msgID + "$";
		}
		return msg;
	}	
	
	/**
	 * The getMsg method returns the translated variable text for the default locale.
	 * @param msgID String
	 * @param msgParameter Array with values for variables in the text
	 * @return the translated with variable parts filled text or a text with $ if there is no ResourceBundle
	 */
	public static String getMsg(String msgID, Object... msgParameter) {
	    return getMsg(Locale.getDefault(), msgID, msgParameter);
	}	
	
	/**
	 * The getMsg method returns the translated variable text for the given locale.
	 * @param locale locale where the text should be translated
	 * @param msgID String
	 * @param msgParameter Array with values for variables in the text
	 * @return the translated with variable parts filled text or a text with $ if there is no ResourceBundle
	 */
	public static String getMsg(Locale locale, String msgID, Object... msgParameter) {
	    ResourceBundle rb=null;
	    try {
            rb = getResourceBundle(locale);
        } catch (Throwable e) {
            
        }
        // With a null bundle the result is a placeholder instead of an exception. A key missing
        // from an existing bundle, though, throws out of this method, unlike getMsg(String).
        return getMsg(rb, msgID, msgParameter);
	}	
	
	private static String getMsg(ResourceBundle rb, String msgID, Object... msgParameter) {
		String msg;
	    
		if (rb != null) {
		    msg = rb.getString(msgID);
		} else { // build a placeholder from msgID if there is no ResourceBundle
		    StringBuilder msgBuf = new StringBuilder();
		    msgBuf.append(msgID);
		    msgBuf.append('(');
		    for (int i = 0; i<msgParameter.length; i++) {
		        if (i>0) { 
		            msgBuf.append(',');
		        }
		        msgBuf.append('{').append(i).append('}');
		    }
		    msgBuf.append(')');
		    msg = "$" + msgBuf + "$";
		}
		// If formatting fails, the text "$<exception>_msgID(p0,p1)$" is returned, so the caller
		// still gets a string.
		try {
		    msg = MessageFormat.format(msg, msgParameter);
		} catch(Throwable t) {
		    StringBuilder msgBuf = new StringBuilder();
		    msgBuf.append('$').append(t.toString()).append('_').append(msgID).append('(');
		    for (int i = 0; i<msgParameter.length; i++) {
		        if (i>0) { 
		            msgBuf.append(',');
		        }
		        msgBuf.append(msgParameter[i]);
		    }
		    msgBuf.append(')').append('$');
		    msg = msgBuf.toString();
		}
		return msg;
	}	
	
}
