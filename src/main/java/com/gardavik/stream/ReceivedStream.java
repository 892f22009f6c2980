package com.gardavik.stream;

import android.os.AsyncTask;

import com.gardavik.api.BaseApi;
import com.gardavik.api.ConfigureHelper;
import com.gardavik.live.LiveLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Incoming call stream. It tells the server whether the call was accepted, then asks the server to
 * play the video whose id ends its rtspURL ("…cvid=ID").
 */
public class ReceivedStream extends CommunicationStream {

	private static final String MYTAG = "ReceivedStream";
    private boolean isStop;
    /**
     * Posts ackAction (accept or denied) with rtspUrl as a UTF-8 form. A non-200 status logs the
     * body and a network exception is printed; both return false without calling sendPlay. A 200
     * status returns true, after sendPlay when accepting.
     */
    public boolean sendLiveAck(boolean accept) {
        LiveLog.logDebug(MYTAG, "send LiveAck " + Boolean.toString(accept));
        String url = (String) ConfigureHelper.getObjectValue(8);
        HttpPost post = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        NameValuePair ackAction = new BasicNameValuePair("ackAction",accept?"accept":"denied");
        pairs.add(ackAction);
        NameValuePair livePath = new BasicNameValuePair("rtspUrl",rtspURL);
        pairs.add(livePath);
        try {
            post.setEntity(new UrlEncodedFormEntity(pairs,HTTP.UTF_8));
            HttpResponse response = BaseApi.execute(post);
            if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                LiveLog.logDebug(MYTAG, "live Ack" +  EntityUtils.toString(response.getEntity(), "ISO-8859-1"));
                return false;
            } else {
                response.getEntity().consumeContent();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (accept)
            sendPlay();
        return true;
    }
	/**
	 * Posts video.videoId, the id at the end of rtspURL. It returns false on any exception and
	 * true otherwise, whatever the status.
	 */
	public boolean sendPlay(){
		String url = (String) ConfigureHelper.getObjectValue(11);
		HttpPost post = new HttpPost(url);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		HttpResponse response = null;
		try {
			NameValuePair livePath = new BasicNameValuePair("video.videoId",rtspURL.substring(rtspURL.lastIndexOf("=") + 1));
			pairs.add(livePath);
			post.setEntity(new UrlEncodedFormEntity(pairs,HTTP.UTF_8));
			response = BaseApi.execute(post);
			if(response != null) {
				if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					LiveLog.logDebug(MYTAG, "server does not return 200 ok");
				}
			}
			response.getEntity().consumeContent();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 
	}
	public void deny() {
		// The network call runs in an AsyncTask because it must stay off the UI thread; the result
		// is discarded.
		new AsyncTask<String, String, Boolean>() {
			protected Boolean doInBackground(String... value) {
				return sendLiveAck(false);
			}

		}.execute();
	}
	public void accept() {
		new AsyncTask<String, String, Boolean>() {
			protected Boolean doInBackground(String... value) {
				return sendLiveAck(true);
			}

		}.execute();
	}
	public boolean isStop() {
		return isStop;
	}
	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}
}
