/*
 * Holds an icon name, a message, a show flag and a status code in static fields, with a getter and
 * a setter for each. One value of each exists per process, so any caller sees the last write, and
 * nothing synchronizes access.
 */
package com.fenrotia.code;

public class GlobalFlags {

    /**
     * These fields are package-private, so classes in this package can also write them directly
     * without the setters.
     */
    static String icon;
    static String messageToShow;
    static boolean isShow;
    static int status;
    public static String getIcon() {
        return icon;
    }

    public static void setIcon(String icon) {
        GlobalFlags.icon = icon;
    }

    public static String getMessageToShow() {
        return messageToShow;
    }

    public static void setMessageToShow(String messageToShow) {
        GlobalFlags.messageToShow = messageToShow;
    }

    public static boolean isShow() {
        return isShow;
    }

    public static void setIsShow(boolean isShow) {
        GlobalFlags.isShow = isShow;
    }

    public static int getStatus() {
        return status;
    }

    public static void setStatus(int status) {
        GlobalFlags.status = status;
    }
}
