package com.obrira.koala.application.controls.dialog;

/**
 * 对话框操作处理器.
 *
 * @param <T> 返回对象类型
 */
public interface DialogActionHandler<T> {
    /**
     * Receives the dialog result. DialogController passes null on cancel.
     */
    void okCallback(T result);
}
