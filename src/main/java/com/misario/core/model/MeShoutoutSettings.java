package com.misario.core.model;

import maestro.fastline.data.annotations.SqlTable;

/**
 * Settings the signed-in user keeps for the shoutout feed, with MeSettings' columns in a table of
 * its own. Amr.obtainShoutoutSettings creates it empty when none is stored.
 */
@SqlTable()
public class MeShoutoutSettings extends MeSettings {

    public MeShoutoutSettings() {

    }
}
