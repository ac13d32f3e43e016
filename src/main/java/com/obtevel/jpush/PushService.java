/*
 * Subclasses JPush's JCommonService and adds no behaviour of its own.
 */
package com.obtevel.jpush;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService{
}
