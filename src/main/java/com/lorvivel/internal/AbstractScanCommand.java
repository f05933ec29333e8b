/*
 * Base for scan commands, holding an optional listener and a running flag; onStart and onError
 * both clear running before forwarding to the listener, and subclasses supply start and stop.
 */
package com.lorvivel.internal;

public abstract class AbstractScanCommand implements NetworkCallback {
	public NetworkCallback listener;
	public boolean running = false;
	public abstract boolean start();
	public abstract void stop();
	public void setListener(NetworkCallback listener){
		this.listener = listener;
	}
	@Override
	public void onStart(){
		running = false;
		if(listener!=null){
			listener.onStart();
		}
	}
	@Override
	public void onError(int code,String message){
		running = false;
		if(listener!=null){
			listener.onError(code,message);
		}		
	}
}
