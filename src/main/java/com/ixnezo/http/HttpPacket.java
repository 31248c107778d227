/*
 * Base for request packets that report their outcome to an Android Handler. Callers get a subclass
 * by its simple class name from clone, call makeSendBuffer to fill params and url, then call
 * SendRequest, which passes them and the Listener to AsyncRunner. The Listener parses replies into
 * data through the subclass's processResult, maps failures to errNo and errMsg, and sends data to
 * the handler. data is never cleared, so a reused instance keeps earlier keys.
 */
package com.ixnezo.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpPacket
{
	protected Context context = null;
	protected Bundle data = null;
	protected String url;
	protected int errNo = 0;
	protected String errMsg = null;
	protected AsyncRunner AsyncRunner;
	protected HttpParameters params;
	protected Handler handler;
	protected  boolean recv_IOException;

	protected AsyncRunner.RequestListener Listener;


	public HttpPacket()
	{
		super();

		data = new Bundle();
		AsyncRunner = new AsyncRunner(this);
		params = new HttpParameters();

		Listener = new AsyncRunner.RequestListener()
		{
			@Override
			public void onIOException(IOException e)
			{
				// IO failures report 8, and the handler hears of them only when recv_IOException
				// was set through the four-argument clone.
				errNo = 8;
				fail(e);
				if (handler != null)
				{
					if (recv_IOException)
					{
						Message msg = new Message();
						msg.what = 0;
						data.putInt("errno", errNo);
						data.putString("errmsg", errMsg);
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
			}


			@Override
			public void onError(DsProtocolException e)
			{
				// Status 3 and other nonzero statuses are kept, and 0 becomes 8. No handler
				// message is sent on this path.
				errNo = e.getStatus();
				if (e.getStatus() == 3)
				{
					errNo = 3;
				}
				else
				{
					if (errNo == 0)
					{
						errNo = 8;
					}
				}
				fail(e);
			}


			@Override
			public void onComplete(String response)
			{
				errNo = 0;
				errMsg = "";
				try
				{
					JSONObject jsonObj = new JSONObject(response);
                    // errNo comes from the reply's result field before parsing. If the reply isn't
                    // JSON or lacks that field, errNo stays 0.
                    errNo = jsonObj.getInt("result");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				try
				{
					processResult(response);
				}
				catch (IOException e)
				{
					errNo = 8;
					fail(e);
				}
				catch (DsProtocolException e)
				{
					// A protocol error keeps errNo from the result field and only records the
					// message.
					errMsg = e.getMessage();
					e.printStackTrace();
				}
				catch (JSONException e)
				{
					errNo = 8;
					fail(e);
				}

				// Sent after every completion, including failures caught above, with errno and
				// errmsg added to the parsed data.
				if (handler != null)
				{
					Message msg = new Message();
					msg.what = 0;
					data.putInt("errno", errNo);
					data.putString("errmsg", errMsg);
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		};
	}

	public void setContext(Context context){
		this.context = context;

		AsyncRunner.setContext(context);
		
	}

	 protected String getTime(long time){
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         return sdf.format(new Date(time));
	 }

     public static HttpPacket clone(Context context,String clsName,Handler handler) {

         HttpPacket pkt;
         String pkg = HttpPacket.class.getPackage().getName();

		 pkt = null;
		 try {
			 // Loads the class by name from this package, so clsName must be a simple name such as
			 // GetBannerImg with a public no-argument constructor. Any lookup failure returns
			 // null.
			 pkt = (HttpPacket) Class.forName(pkg + "." + clsName).newInstance();
			 pkt.setHandler(handler);
             pkt.setContext(context);
             pkt.recv_IOException = false;
		 } catch (IllegalAccessException e) {
			 e.printStackTrace();
		 } catch (InstantiationException e) {
			 e.printStackTrace();
		 } catch (ClassNotFoundException e) {
			 e.printStackTrace();
		 }
		 return pkt;
	 }

	 public static HttpPacket clone(Context context,String clsName,Handler handler,boolean retry) {

		 HttpPacket pkt;

         pkt = clone(context,clsName, handler);
		 // retry decides whether IO failures are reported to the handler.
		 pkt.recv_IOException = retry ;
		 return pkt;
	 }

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	public String request(Context context, String url, HttpParameters params, String httpMethod) throws DsProtocolException, IOException {

		return Utility.openUrl(context, url, httpMethod, params);
	}


	protected void fail(Exception e){
		errMsg = e.getClass().getName() + ": " + e.getMessage();
		e.printStackTrace();
	}

	
	public abstract int makeSendBuffer(Bundle send);
	protected abstract void processResult(String response) throws IOException, DsProtocolException,JSONException;

	public void SendRequest(String httpMethod){
		AsyncRunner.request(url,params,httpMethod,Listener);
	}
	
}
