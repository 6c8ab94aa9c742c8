package com.me.osd.common.api.v1.service;

public class RepositoryServiceConstants {
	/**
	 * ShareRepository.STORAGE_TYPE of driver repositories: 1 manual, 2 automatic (0 is the image
	 * repository).
	 */
	public static final Integer[] DRIVER_REPOSITORY_TYPES = { 1, 2 };
	/**
	 * Driver library types: 0 automatic (primary), 1 manual (secondary).
	 */
	public static final int[] DRIVER_LIBRARY_TYPES = { 0, 1 };
}
