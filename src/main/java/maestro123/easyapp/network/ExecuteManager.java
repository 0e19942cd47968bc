/*
 * One shared instance, from Get, owns a four-thread pool and a single-thread queue: submit runs a
 * request alongside others, while submitSingle runs requests one at a time in the order given.
 * Apart from that, the add and remove methods keep the list of running requests that cancelAll
 * cancels.
 */
package maestro123.easyapp.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests on a pool, or one after another, and keeps those in progress so that they can all
 * be cancelled at once.
 */
public class ExecuteManager {

    private static final ExecuteManager sInstance = new ExecuteManager();

    private final ExecutorService mPool = Executors.newFixedThreadPool(4);
    private final ExecutorService mSingle = Executors.newSingleThreadExecutor();
    private final List<ApiRequest> mProcessRequests = new ArrayList<>();

    public static ExecuteManager Get() {
        return sInstance;
    }

    public void submit(ApiRequest request) {
        mPool.execute(request);
    }

    public void submitSingle(ApiRequest request) {
        mSingle.execute(request);
    }

    public synchronized void addProcessRequest(ApiRequest request) {
        mProcessRequests.add(request);
    }

    public synchronized void removeProcessRequest(ApiRequest request) {
        mProcessRequests.remove(request);
    }

    /**
     * Copies the list under the lock and cancels outside it, so the lock is not held across cancel
     * and a request that removes itself meanwhile does not disturb the loop.
     */
    public void cancelAll() {
        ArrayList<ApiRequest> requests;
        synchronized (this) {
            requests = new ArrayList<>(mProcessRequests);
        }
        for (ApiRequest request : requests) {
            request.cancel();
        }
    }
}
