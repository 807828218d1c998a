/*
 * Generic callback that takes one value and may throw any exception.
 */
package cn.ralsavik.meisu;

public interface Action<T> {
    void Invoke(T src) throws Exception;
}
