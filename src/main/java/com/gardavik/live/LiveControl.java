package com.gardavik.live;

import android.content.Context;

import com.gardavik.operate.MICOperator;
import com.gardavik.operate.Operate;
import com.gardavik.stream.PasiveStream;
import com.gardavik.stream.ReceivedStream;
import com.gardavik.utils.StreamManager;

public class LiveControl extends StreamManager{
	
	public LiveControl(Context context){
		super(context);
		// Each constructor stores this object in the inherited instance field, so a later
		// construction replaces the earlier one.
		instance=this;
	}
	public LiveControl(Context context,int type){
		super(context, type);
		instance=this;
	}
		
	/**
	 * The caller sends video and asks for voice back, so the answer carries the microphone only.
	 */
	@Override
	protected void startPlay(ReceivedStream rstream,PasiveStream ps){
		start(new MICOperator(), ps);
	}
	
	@Override
	protected void startCall(ReceivedStream rstream,
			PasiveStream ps,
			Operate op) {
		start(op, ps);
	}

	/**
	 * The app's RemoteStreamListener asks its user, then plays the stream with VtcPlayer and
	 * answers a call with dealActiveCallIn.
	 */
	@Override
	protected void promptCheck(ReceivedStream rstream) {
		if (rListener != null) {
			rListener.onPlay(rstream);
		}
	}
	

}
