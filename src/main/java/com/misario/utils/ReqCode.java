/*
 * Integer request codes for alarms (100 to 300), login (5000) and screen, photo and permission
 * results (7000 to 7012), kept distinct so each result can be matched to its request.
 */
package com.misario.utils;

public class ReqCode {

	public static final int ALARM_RADAR = 100;
	public static final int ALARM_RADAR_RE = 101;

	public static final int ALARM_SHOUTOUT = 200;
	public static final int ALARM_SHOUTOUT_RE = 201;

	public static final int ALARM_NOT_LOGGED_IN = 300;

	public static final int LOGIN = 5000;

	public static final int LOCATION_RESOLVE = 7000;
	public static final int DATE_PICKER = 7001;
	public static final int INVITE_CODE = 7002;
	public static final int SELECT_PHOTO = 7003;
	public static final int PHOTO_CROP = 7004;
	public static final int UPDATE_APP = 7005;
	public static final int PROFILE_EDIT = 7006;
	public static final int TAKE_PHOTO = 7007;
	public static final int PICK_PHOTO = 7008;
	public static final int SETTINGS_PERMISSION = 7009;
	public static final int PICK_IMAGE = 7010;
	public static final int USER_PROFILE = 7011;
	public static final int CHAT = 7012;

	public static int getScreenRequestId(int requestId) {
		// Shifts a code by 3000: 12 gives 3012, and 2000 would give 5000, the same value as LOGIN.
		return 3000 + requestId;
	}
}
