/*
 * Holds a shared error prompt for the user as a single constant.
 */
package com.velvefen.customer.utils;

public class AppMessages {

    public static final String ERROR_TIP = "应用出现异常，请重启应用";
}
