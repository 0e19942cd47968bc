package com.misario.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.misario.AppTest;
import com.misario.R;
import com.misario.SignedIn;
import com.misario.TestBackend;
import com.misario.core.Amr;
import com.misario.utils.Utils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The version check at start, with app/status answering as the server says before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateStatusTest extends AppTest {

    @BeforeClass
    public static void serverSays() throws Exception {
        TestBackend.get().setAppStatus("UA");
    }

    @AfterClass
    public static void serverBackToNormal() throws Exception {
        TestBackend.get().setMaintenance(false);
        // Reset once after all tests so that later classes using TestBackend.get() don't start
        // into the update answer.
        TestBackend.get().setAppStatus("MN");
    }

    @Test
    public void anUpdateOpensItsScreenWhoseSkipStoresTheVersion() throws Exception {
        // The update screen is built from the intent the start produced, so it gets the same
        // extras the app would give it.
        Intent next = SignedIn.startMainUntil("u_clara", UpdateAppActivity.class);
        UpdateAppActivity update = Robolectric.buildActivity(UpdateAppActivity.class, next).setup().get();
        update.findViewById(R.id.skip_version).performClick();
        // Skipping stores exactly the version Utils reports for the running app, so that version's
        // update prompt can be told apart later.
        assertEquals(Utils.getCurrentVersion(update), Amr.get().getSkipVersion());
    }
}
