/*
 * Holds one queued action and its arguments, with IsCompleted and Result slots for the outcome.
 */
package cn.ralsavik.meisu;

import java.util.ArrayList;

class HandlerObject {
    public InvokerAction Action;
    public ArrayList<Object> Args=new ArrayList<Object>();
    public boolean IsCompleted=false;
    public Object Result;

    public HandlerObject(InvokerAction action, Object...args){
        Action=action;
        for (Object arg:args){
            Args.add(arg);
        }
    }
}
