package com.gardavik.live;

import android.content.Context;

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
	public LiveControl(Context context,int outPk){
		super(context, outPk);
		instance=this;
	}
		
	@Override
	protected void startPlay(ReceivedStream rstream,PasiveStream ps){
	}
	
	@Override
	protected void startCall(ReceivedStream rstream,
			PasiveStream ps,
			Operate op) {
	}

	@Override
	protected void promptCheck(ReceivedStream rstream) {
		
	}
	

}
