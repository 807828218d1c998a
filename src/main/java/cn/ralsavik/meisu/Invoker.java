/*
 * Reflection helper that sets public fields or calls public methods by name. Handle unpacks an
 * array of action, target, member name and parameters, then dispatches to Set or Invoke and
 * returns a method's result or null.
 */
package cn.ralsavik.meisu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

class Invoker{
    public void Set(Object target, String property, Object value){
        try {
            Class c=target.getClass();
            // getField finds only public fields, inherited ones included; errors are printed and
            // the field is left unchanged.
            Field targetField = c.getField(property);
            targetField.set(target, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Object Invoke(Object target, String method, Object...parameters) {
        Class c=target.getClass();
        Method[] methods=c.getMethods();
        for(Method m:methods){
            // Methods match on name and parameter count only, not types. The first match is tried
            // once, and an exception ends the search with null instead of trying another overload.
            if(m.getName().equals(method) && m.getParameterTypes().length == parameters.length){
                try {
                    return m.invoke(target, parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        return null;
    }

    public Object Handle(Object...objs){
        InvokerAction action = (InvokerAction)objs[0];
        Object target = objs[1];
        String member = (String)objs[2];
        // Handle(Call, bridge, "InvokeJsLocal", k, js) calls bridge.InvokeJsLocal(k, js); for Set
        // only params[0] is used.
        Object[] params= Arrays.copyOfRange(objs, 3, objs.length);

        switch (action){
            case Set:
                Set(target,member,params[0]);
                break;

            case Call:
                return Invoke(target,member,params);
        }

        return null;
    }
}
