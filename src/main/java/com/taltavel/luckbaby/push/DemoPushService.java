/*
 * Extends the push SDK's PushService without overriding anything, so all behaviour is inherited.
 */
package com.taltavel.luckbaby.push;

import com.igexin.sdk.PushService;

public class DemoPushService extends PushService {
}
