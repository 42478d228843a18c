package com.Evsalix.LiveBible.util;

/**
 * An activity that shares one ImageFetcher with its fragments.
 */
public interface IImageFetcherActivity {

	ImageFetcher getImageFetcher();
}
