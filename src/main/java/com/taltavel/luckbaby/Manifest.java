/*
 * Holds the custom permission string that the push service uses.
 */
package com.taltavel.luckbaby;

public final class Manifest {

public static final class permission
{
public static final String luckbaby = "getui.permission.GetuiService.com.taltavel.luckbaby";
// 推送权限
}

}
