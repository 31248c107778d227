package com.ixnezo.clib;

public class SoundData {
	public byte []data;             //PCM 数据
}
