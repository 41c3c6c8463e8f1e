package com.hg.ebook;

import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Texts and icons of the viewer. Every bundled resource is found relative to this class.
 */
public class Resource {
	private static Properties table;

	/**
	 * The key's text from the zh_CN table in a Chinese locale, else the key itself.
	 */
	public static String getString(String key) {
		if (!Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) {
			return key;
		}
		if (table == null) {
			table = new Properties();
			try {
				table.load(new InputStreamReader(Resource.class.getResourceAsStream("zh_CN"), "UTF-8"));
			} catch (Exception e) {
			}
		}
		return table.getProperty(key, key);
	}

	/**
	 * The key's text with {0}, {1}... filled from args.
	 */
	public static String getString(String key, String[] args) {
		return MessageFormat.format(getString(key), args);
	}

	public static Icon getIcon(String name) {
		return new ImageIcon(Resource.class.getResource(name + ".gif"));
	}
}
