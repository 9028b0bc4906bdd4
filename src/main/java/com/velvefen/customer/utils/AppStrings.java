/*
 * Shared prompt texts; the network tip is the toast the main screen shows when connectivity is
 * lost.
 */
package com.velvefen.customer.utils;

public class AppStrings {

    public static final String DIALOG_TITLE = "提示";

    public static final String NETWORK_ERROR_TIP = "网络连接不可用，请检查网络设置";
}
