/*
 * Tracks which client IDs want one kind of sensor gesture and broadcasts gesture intents to them.
 * Subclasses call registerClient or unRegisterClient, then check hasClients to decide whether to
 * start or stop their sensors, and call notifyClients from sensor callbacks.
 */
package com.talletia.zgesture.sensorrec;

import android.content.Context;
import android.content.Intent;

import com.talletia.zgesture.tools.GLog;

import java.util.ArrayList;

public abstract class SensorBaseRecognizer {

	protected Context mContext;    //用一个Context的变量存放父类的上下文     
    /**
     * Each ID appears at most once, and the full list goes out with every broadcast under the
     * "ids" extra.
     */
    protected ArrayList<String> idList  =  new ArrayList<String>();  
	
    /**
     * 用来注册客户端，同一个clientID只记录一次
     * */
	public void registerClient(String clientID){
		
		// A linear scan using equals; an ID already present returns early, so it is neither logged
		// nor added twice.
		for (int i = 0; i < idList.size(); i++) {
			if (idList.get(i).equals(clientID)){
				return;
			}
		}

		// The log strips the package prefix and keeps only the simple class name of the concrete
		// recognizer.
		GLog.debug(getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + " registerClient clientID=" + clientID);
		idList.add(clientID);	
	}
	
	/**
	 * 解除相应的注册信息
	 * */
	public void unRegisterClient(String clientID){
		
		for (int i = 0; i < idList.size(); i++) {
			if (idList.get(i).equals(clientID)){
				GLog.debug(getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + " unRegisterClient clientID=" + clientID);
				idList.remove(i);
				// Only the first match is removed, which is enough because registerClient never
				// stores duplicates.
				break;
			}
		}
	}
	
	protected boolean hasClients(){
		return idList.size() > 0;
	}
	
	protected void notifyClients(String action, Context context, Intent intent){
		
		// A null context or intent means nothing is sent and nothing is thrown.
		if (context == null || intent == null){
			return;
		}
		
		intent.setAction(action);
		intent.putStringArrayListExtra("ids", idList);
		
		context.sendBroadcast(intent);
	}
	
}
