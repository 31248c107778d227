/*
 * Holds one banner entry filled while GetBannerImg parses its reply.
 */
package com.ixnezo.upperclass;

public class BannerImgDown {
	public String str_img_name;		//图片名字
	public String down_url;			//图片下载链接
	public String str_txt_color;	//分类字体颜色
	public String str_url;
}
