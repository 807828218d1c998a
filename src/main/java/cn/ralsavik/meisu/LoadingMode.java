/*
 * Loading modes, parsed by name from page strings in OpenWebViewLocal.
 */
package cn.ralsavik.meisu;

enum LoadingMode {
    AutoVisibled, Hidden, ManualVisibled
}
