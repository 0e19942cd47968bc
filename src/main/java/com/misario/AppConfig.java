/*
 * Holds the server settings and the daily start times for the radar, shoutout and not-logged-in
 * workers. AmorettoApplication turns the HOURS and MINUTES pairs into delays. API_URL is the only
 * non-final field and is read once when the class loads.
 */
package com.misario;

import java.util.concurrent.TimeUnit;

public class AppConfig {

    public static final int SHOUTOUT_UPDATE_DELAY = 60;
    public static final int MAX_UNDO_ITEMS = 100;

    /* Api settings */
    public static final String API_KEY = "<API_KEY>";
    /**
     * The server that AmrApi and Amr.getApi() both call; a run points it elsewhere with the system
     * property misario.api_url.
     */
    public static String API_URL = System.getProperty("misario.api_url", "https://api3.lovematch.example/2.3/");

    public static final String API_URL_HTTP = "http://api3.service.example/2.3";

    /* Schedule Radar */
    public static final int RADAR_SCHEDULE_HOURS = 12;
    public static final int RADAR_SCHEDULE_MINUTES = 0;
    public static final int RADAR_SCHEDULE_TILL_HOURS = 22;
    public static final int RADAR_SCHEDULE_TILL_MINUTES = 0;

    /**
     * 3,600,000 ms, and the error case below is 900,000 ms.
     */
    public static final long RADAR_SCHEDULE_RE_TIME = TimeUnit.MINUTES.toMillis(60);
    public static final long RADAR_SCHEDULE_RE_ERROR_TIME = TimeUnit.MINUTES.toMillis(15);

    /* Schedule Shoutout */
    public static final int SHOUTOUT_SCHEDULE_HOURS = 16;
    public static final int SHOUTOUT_SCHEDULE_MINUTES = 30;
    public static final int SHOUTOUT_SCHEDULE_TILL_HOURS = 22;
    public static final int SHOUTOUT_SCHEDULE_TILL_MINUTES = 0;

    /**
     * 1,800,000 ms.
     */
    public static final long SHOUTOUT_SCHEDULE_RE_TIME = TimeUnit.MINUTES.toMillis(30);
    public static final long SHOUTOUT_SCHEDULE_RE_ERROR_TIME = TimeUnit.MINUTES.toMillis(15);

    /* Schedule Not Logged In check */
    public static final int NOT_LOGGED_IN_SCHEDULE_HOURS = 19;
    public static final int NOT_LOGGED_IN_SCHEDULE_MINUTES = 0;
    public static final int NOT_LOGGED_IN_SCHEDULE_TILL_HOURS = 22;
    public static final int NOT_LOGGED_IN_SCHEDULE_TILL_MINUTES = 0;

}
