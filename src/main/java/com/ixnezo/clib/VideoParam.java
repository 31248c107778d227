package com.ixnezo.clib;

/**
 * The frame rates a camera offers at one resolution.
 */
public class VideoParam {
	public int width;
	public int height;
	public int []fps;
}
