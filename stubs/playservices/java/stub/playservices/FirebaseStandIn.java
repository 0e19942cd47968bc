// Stand-in for Firebase's instance-id servers, which a device reaches through its Play services app,
// for tests only: a Robolectric shadow of FirebaseInstanceId that issues each app install its own
// registration token and keeps it, as the servers do. It delivers no messages: a test hands the
// app's messaging service a RemoteMessage, as the servers would.
package stub.playservices;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/** With @Config(shadows = FirebaseStandIn.class), FirebaseInstanceId answers from here. */
@Implements(FirebaseInstanceId.class)
public class FirebaseStandIn {

    private static final Map<Application, String> TOKENS = Collections.synchronizedMap(new WeakHashMap<>());

    /** The token the servers issued to this app install, issued on first ask. */
    public static String tokenOf(Application app) {
        return TOKENS.computeIfAbsent(app, a -> "fcm-" + UUID.randomUUID());
    }

    @Implementation
    protected static FirebaseInstanceId getInstance() {
        return Shadow.newInstanceOf(FirebaseInstanceId.class);
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        String token = tokenOf(RuntimeEnvironment.getApplication());
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return token.substring(4, 15);
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
