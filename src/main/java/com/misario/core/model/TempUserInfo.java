package com.misario.core.model;

import maestro.fastline.data.annotations.SqlTable;

/**
 * A user known only from opening their profile (not from the radar, a match or a chat). It has
 * UserInfo's columns in a table of its own, which Amr empties at every start.
 */
@SqlTable()
public class TempUserInfo extends UserInfo {

    public TempUserInfo() {

    }
}
