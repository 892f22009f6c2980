package com.gardavik.stream;

/**
 * stream class for active invoking
 *
 */
public class ActiveStream extends CommunicationStream 
{

	/**
	 * for active calling, nothing to do once the start message is sent
	 */
	@Override
	public void startMessageSended() 
	{
	}

	/**
	 * for initiative talking
	 */
	@Override
	String getCallType() 
	{
		return VIDEO_CALL;
	}
	
	/**
	 * once accepted, start to video
	 */
	@Override
	public void accepted(String userId) {
		// Encoding begins only on the first acceptance, because startMessageSended does nothing
		// for this call type.
		if (ffenc == null)
			startEncoder();
	}
	
	/**
	 * denied() calls this once the last friend is removed, so an outgoing call stops when every
	 * target has refused.
	 */
	@Override
	void innerStop()
	{
		stop();
	}
	
	@Override
	public int getMode() 
	{
		return VIDEO_COMMUNICATION;
	}
}
