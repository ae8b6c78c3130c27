package com.google.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the ad service's request (the real SDK can't be had here): it only keeps the
 * keywords that it is given.
 */
public class AdRequest {
	private final Set<String> keywords = new HashSet<String>();

	public AdRequest addKeywords(Set<String> keywords) {
		this.keywords.addAll(keywords);
		return this;
	}
}
