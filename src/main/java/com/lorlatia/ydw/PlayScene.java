/*
 * Process-wide static slots for the names and status of a play scene.
 */
package com.lorlatia.ydw;

public class PlayScene {
    public static String marqueeName;
    public static String teacherName;
    public static String courseName;
    public static String lessonName;
    public static String status;
}
