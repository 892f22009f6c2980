package com.gardavik.stream;

import android.util.Log;

import com.gardavik.api.BaseApi;
import com.gardavik.api.ConfigureHelper;
import com.gardavik.live.LiveLog;
import com.gardavik.stream.StreamListener.StreamRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * base stream class for communication within network
 */
public class CommunicationStream extends LiveStream
{
	/*used for logging*/
	public static final String MYTAG = "CommunicationStream";
	/*call type of a direct stream*/
	public static final String VIDEO_DIRECTION = "DT";
	
	/*call type of an initiated call*/
	public static final String VIDEO_CALL = "VC";
	/*call type of an answer*/
	public static final String VIDEO_ANSWER = "VA";
	
	/**
	 * Keys are target user ids or nicknames, and values stay null as setFriends stores them.
	 * Removing the last key in denied() stops the stream.
	 */
	HashMap<String,ReceivedStream> friends = new HashMap<String, ReceivedStream>();
	String groupId = null;

	/**
	 * set content field of the stream
	 * @param content
	 */
	public void setContent(int content)
	{
		this.content = content;
	}
	
	
	/**
	 * do async task before sending stream data
	 */
	StreamRes doAsyncWork()
	{
		// The broadcast is sent only after op start succeeds, and a failed broadcast turns that
		// success into BROADCASTFAILED.
		StreamRes result = super.doAsyncWork();
		if(result == StreamRes.SUCCEED)
		{
			if(!sendBroadCast())
			{		
				return StreamRes.BROADCASTFAILED;
			}
		}
		
		return result;
	}
	
	/**
	 * send broadcast first with start op
	 * @return
	 */
	boolean sendBroadCast()
	{
		String serverurl = (String)ConfigureHelper.getObjectValue(9);
		HttpPost request = new HttpPost(serverurl);		
		int index = 0;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		String log = "send broadcast to";
		// index counts only non-null targets, so form indexes stay contiguous: keys null, "abc",
		// "138" give friends[0].nickname=abc and friends[1].userId=138.
		for(String target:friends.keySet())
		{
			if(target == null)
			{
				LiveLog.logError(MYTAG, "sendBroadCast got null target");
				continue;
			}
			
			log += target + " ";
			// TODO 需要检查 target是否为手机号
			Pattern p = Pattern.compile("[+0-9]*");
	        Matcher m = p.matcher(target);
	        // 如果全是数字则认为是手机号
	        if(!m.matches()){				
				nameValuePairs.add(new BasicNameValuePair("friends["
						+ index + "].nickname", target));
			}else{
				nameValuePairs.add(new BasicNameValuePair("friends["
						+ index + "].userId", target));
			}
			index ++;
		}
		if(groupId !=null){
			nameValuePairs.add(new BasicNameValuePair("groupname", groupId));
			nameValuePairs.add(new BasicNameValuePair("ofgroup.group_name", groupId));
		}
		Log.d(MYTAG, log);
		
		try {				
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs,  "UTF-8"));
			HttpResponse response = BaseApi.execute(request);
			// A non-200 status ends the broadcast with false.
			if(response.getStatusLine().getStatusCode() != 200)
			{
				Log.d(MYTAG, "direct broadcast response is not ok!");
				response.getEntity().consumeContent();
				return false;
			}
			response.getEntity().consumeContent();
		} catch (Exception e) {
			// Any exception while encoding or sending ends the broadcast with false.
			e.printStackTrace();
			return false;
		}
		return true;
	}
		
	@Override
	public void doStopAnyncTask() 
	{
		// Each call starts its own thread, so the server may receive op end and channel stop in
		// either order.
		sendOpEnd();
		sendChannelStop();	
	}
	
	public void dealLiveAck() {}
	
	/**
	 * async calling for stopping server side about the current video(excluding the map related info)
	 */
	boolean sendChannelStop()
	{			
		// The request runs on a new thread so the caller does not block, and the method returns
		// true whatever the outcome.
		new Thread(new Runnable() {			
			@Override
			public void run() 
			{
				try {
					LiveLog.logDebug(MYTAG, "send Channel Stop");
					String url = (String)ConfigureHelper.getObjectValue(10);					
					HttpGet request = new HttpGet(url);
					HttpResponse response = BaseApi.execute(request);

					if (response.getStatusLine().getStatusCode() != 200) {
						Log.e(MYTAG,"send end request error.");
					}
					response.getEntity().consumeContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		return true;
	}
	
	/**
	 * set the friends to target
	 * @param friendsList
	 */
	public void setFriends(Vector<String> friendsList)
	{
		int count;
		if(friendsList!= null)
		{
			count = friendsList.size();
			for(int i=0; i< count; i++)
			{	
				// Duplicate names collapse into one key. A null list leaves the current friends
				// untouched, and existing entries are never cleared here.
				friends.put(friendsList.get(i), null);
			}
		}		
	}		
	
	@Override
	public void setGroupId(String id)
	{
		groupId = id;
	}
	
	
	public int getOutMediaType()
	{
		return getMediaType();
	}
	
	/**
	 * content packs bits 0-1 as out media type, bits 2-3 as in media type and bit 4 as force. type
	 * must be 0 to 3, because larger values are ORed into the in-media bits.
	 */
	public int setOutMediaType(int type)
	{
		/* clear out media type bits*/
		content &= (~0x3);
		return content |=type;
	}
	
	public int getInMediaType()
	{
		return (content>>2) & 0x3;
	}
	
	public int setInMediaType(int type)
	{
		/*clear bits of in media type*/
		content &= (~0xC);
		return content |= (type<<2);
	}
	
	public int getForce()
	{
		// Returns 0x10 rather than 1 when set, so callers test against zero.
		return content & FORCE;
	}

	public static int getForce(int c )
	{
		return c & FORCE;
	}
	
	/**
	 * The force bit can only be set; nothing in this class clears it.
	 */
	public int setForce()
	{
		return content |= FORCE;
	}
	
	/**
	 * switch the direction of video stream,from other to you or from you to other
	 * @return
	 */
	public int SwitchContent()
	{
		// Both values are read before either write, because setInMediaType changes content. For
		// example, 0x1D becomes 0x17: force is kept, in 3/out 1 becomes in 1/out 3.
		int out = getOutMediaType();
		int in  = getInMediaType();
		setInMediaType(out);
		return setOutMediaType(in);
	}
	
	public static int getOutMediaType(int c)
	{
		return c & 0x3;
	}
	
	public static int setOutMediaType(int c, int type)
	{
		/* clear out media type bits*/
		c &= (~0x3);
		return c |=type;
	}
	
	public static int getInMediaType(int c)
	{
		return (c>>2) & 0x3;
	}
	
	public static int setInMediaType(int c, int type)
	{
		/*clear bits of in media type*/
		c &= (~0xC);
		return c |= (type<<2);
	}
	
	/**
	 * switch the direction of video stream,from other to you or from you to other
	 * @return
	 */
	public static int SwitchContent(int c)
	{
		int out = getOutMediaType(c);
		int in  = getInMediaType(c);
		c = setInMediaType(c, out);
		c = setOutMediaType(c, in);
		return c;
	}
		
	@Override
	public void denied(String userId) 
	{
		// An unknown userId is ignored, but the empty check still runs.
		if(friends.containsKey(userId))
		{
			friends.remove(userId);
		}
		if(friends.size()==0)
		{
			innerStop();
		}
	}
	
	/**
	 * This does nothing here; ActiveStream overrides it to stop the stream.
	 */
	void innerStop()
	{
		
	}
	
	@Override
	public void accepted(String userId) {}
	
	@Override
	List<NameValuePair> specialOpStartParam() 
	{	
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("videoMonitor", Boolean.toString(monitor)));
		String calltype = getCallType();
		nameValuePairs.add(new BasicNameValuePair("calltype", calltype));
		// The packed value is sent in decimal, for example 0x17 as "23".
		nameValuePairs.add(new BasicNameValuePair("content", Integer.toString(content)));
		return nameValuePairs;
	}

}
