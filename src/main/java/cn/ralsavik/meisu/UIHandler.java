/*
 * Runs reflective Set and Call requests on the looper given at construction. Each request packs an
 * InvokerAction, target, member name and arguments into a HandlerObject and posts it.
 * handleMessage passes those arguments to Invoker.Handle and stores Result.
 */
package cn.ralsavik.meisu;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

class UIHandler extends Handler
{
	public Invoker invoker = new Invoker();
	public Main app;
    
	public UIHandler(Looper looper,Main app) {
		super(looper);
		this.app = app;
	}

	public Object Set(Object o,String name,Object value){
		// The action is passed twice, as the message action and as the first argument, so Handle
		// sees the same layout as Call builds.
		return this.SendMessage(InvokerAction.Set,InvokerAction.Set,o,name,value);
	}
	public Object Call(Object o,String method,Object... argsObj){
		ArrayList<Object> args = new ArrayList<Object>();
		args.add(InvokerAction.Call);
		args.add(o);
		args.add(method);
		for(Object object : argsObj){
			args.add(object);
		}
		return this.SendMessage(InvokerAction.Call,args.toArray());
	}
	public Object SendMessage(InvokerAction action,Object... argsObj){
		HandlerObject obj = new HandlerObject(action,argsObj);
		Message msg = new Message();
		msg.obj = obj;
		sendMessage(msg);
		return obj.Result;
	}

	@Override
	public void handleMessage(Message msg) {
		HandlerObject obj = (HandlerObject)msg.obj;
		try {
			obj.Result = invoker.Handle(obj.Args.toArray());
		} finally {
			// finally marks completion even when Handle throws.
			obj.IsCompleted = true;
		}
	}
	
}
