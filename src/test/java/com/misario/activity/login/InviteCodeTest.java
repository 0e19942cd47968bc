package com.misario.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.misario.AppTest;
import com.misario.R;
import com.misario.TestBackend;
import com.misario.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InviteCodeTest extends AppTest {

    @Test
    public void thePromptVerifiesAKnownCodeAndRefusesAnUnknownOne() throws Exception {
        TestBackend.get();
        InviteCodeActivity activity = Robolectric.buildActivity(InviteCodeActivity.class,
                InviteCodeActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), true)).setup().get();
        activity.findViewById(R.id.btn_action).performClick();
        // Running the main looper's queue lets whatever the btn_action click posted take effect
        // before the code is typed.
        shadowOf(Looper.getMainLooper()).idle();

        EditText code = activity.findViewById(R.id.edit);
        TextView message = activity.findViewById(R.id.verify_msg_txt);
        code.setText("NOT-A-CODE");
        activity.findViewById(R.id.verify_invite_layout).performClick();
        // The answer arrives asynchronously, so the test waits for the message to be filled
        // instead of asserting at once.
        Wait.until(() -> message.getText().length() > 0);
        assertEquals(activity.getString(R.string.wrong_error_code_text), message.getText().toString());
        assertFalse(activity.isFinishing());

        code.setText("LOVE2025");
        activity.findViewById(R.id.verify_invite_layout).performClick();
        // Success shows as the activity finishing; the result code is only meaningful after that,
        // so it is checked second.
        Wait.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
