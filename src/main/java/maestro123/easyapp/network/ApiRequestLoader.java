package maestro123.easyapp.network;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader that executes an ApiRequest and delivers either its result or its ApiError.
 */

public class ApiRequestLoader<D> extends AsyncTaskLoader<D> {

    private ApiRequest mRequest;

    public ApiRequestLoader(Context context, ApiRequest request) {
        super(context);
        mRequest = request;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Every start re-executes the request; nothing is cached between starts.
        forceLoad();
    }

    /**
     * D is either the request's result or its ApiError, so consumers must check the type. A
     * cancelled request yields null, and the loader is reset and abandoned.
     */
    @Override
    public D loadInBackground() {
        D data = (D) mRequest.execute();
        if (mRequest.isCanceled()) {
            reset();
            abandon();
            data = null;
        } else {
            if (mRequest.getError() != null) {
                data = (D) mRequest.getError();
            } else {
                data = onSuccessLoad(data);
            }
        }
        return data;
    }

    /*
    called when the request finished without error,
    you can override this function to modify result data
     */
    protected D onSuccessLoad(D result) {
        return result;
    }
}
