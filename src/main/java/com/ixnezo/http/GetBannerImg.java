/*
 * Requests the banner list and parses the JSON reply into BannerImgDown entries. makeSendBuffer
 * copies devsn, vendorid and version from the caller's Bundle into the inherited params and sets
 * url. After HttpPacket sends the request, processResult puts version, vendorid and the entry list
 * into the inherited data Bundle, which HttpPacket posts to the handler.
 */
package com.ixnezo.http;

import android.os.Bundle;

import com.ixnezo.upperclass.BannerImgDown;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBannerImg extends HttpPacket{
	String str_img_name;
	String down_url;


	@Override
	public int makeSendBuffer(Bundle send) {
		try{
			String devsn = send.getString("devsn");
			String vendorid = send.getString("vendorid");
			String apptype = "public";
			String version = send.getString("version");

			params.add("devsn",devsn);
			params.add("vendorid",vendorid);
			params.add("apptype",apptype);
			params.add("version",version);

			url = "http://www.banner-server.example/cgi-bin/banner";
			
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	protected void processResult(String response) throws IOException, DsProtocolException, JSONException {
		int i;

		JSONObject jsonObj = new JSONObject(response);
		int result = 0;
		String version="";
		String vendorid="";
		int count = 0;

		if(jsonObj.has("result")) {
			result = jsonObj.getInt("result");
			// A nonzero result stops parsing, and HttpPacket then reports errordesc as errMsg.
			if(result != 0) {
				throw new DsProtocolException(jsonObj.getString("errordesc"));
			}
		}
		
		if(jsonObj.has("version"))
			version = jsonObj.getString("version");
		
		if(jsonObj.has("vendorid"))
			vendorid = jsonObj.getString("vendorid");

		if(jsonObj.has("count")) {
			count = jsonObj.getInt("count");
		}
		
		data.putString("version", version);
		data.putString("vendorid", vendorid);

		// The loop trusts count, not the array length: a count above the number of entries makes
		// getJSONObject throw JSONException, which is reported as errNo 8.
		if(count>0) {
			ArrayList<BannerImgDown> BannerImgDownList=new ArrayList<BannerImgDown>();
			String bannerlist = jsonObj.getString("bannerlist");
			JSONArray jsonArray=new JSONArray(bannerlist);
			for(i=0; i<count; i++) {
				BannerImgDown banner_img=new BannerImgDown();
				JSONObject jsonObj_kv = jsonArray.getJSONObject(i);
				if(jsonObj_kv.has("img")) {
					banner_img.str_img_name = jsonObj_kv.getString("img");
				}
				if(jsonObj_kv.has("color")) {
					banner_img.str_txt_color = jsonObj_kv.getString("color");
				}
				if(jsonObj_kv.has("url")) {
					banner_img.str_url = jsonObj_kv.getString("url");
				}
				
				// With vendorid v1 and img a.png the link ends in /banner/v1/a.png; a missing img
				// is concatenated as the text null.
				String down_url = "http://www.banner-server.example/banner/"+vendorid+"/"+banner_img.str_img_name;
				banner_img.down_url = down_url;
				
				BannerImgDownList.add(banner_img);
			}
			data.putSerializable("BannerImgDownList", BannerImgDownList);
		}
	}


}
