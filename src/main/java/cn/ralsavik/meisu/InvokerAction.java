/*
 * Chooses whether Invoker.Handle calls a method or sets a field.
 */
package cn.ralsavik.meisu;

enum InvokerAction {
    Call, Set
}
