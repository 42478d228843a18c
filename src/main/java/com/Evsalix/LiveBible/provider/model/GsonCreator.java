package com.Evsalix.LiveBible.provider.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The one Gson set-up for the app's stored models: only fields marked @Expose are written and read.
 */
public class GsonCreator {

	public static Gson create() {
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	}
}
