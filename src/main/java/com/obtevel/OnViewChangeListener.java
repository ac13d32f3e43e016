package com.obtevel;

/**
 * 视图切换处理事件接口
 */
public interface OnViewChangeListener {
	/**
	 * 屏幕切换时响应事件
	 */
	public void OnViewChange(int showIndex);
}
