package com.hg.ebook;

import java.util.HashMap;

/**
 * A JPD held in memory: resource name to ByteArrayOutputStream.
 */
public class Jpd {
	public HashMap entries = new HashMap();
}
