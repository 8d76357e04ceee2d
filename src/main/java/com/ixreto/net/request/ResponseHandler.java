/*
 * Base for network response handlers that turns an HTTP status code plus a server subcode into an
 * internal numeric status, kept in the status field and read through getStatus. processResponse
 * decides whether a decoded response is handed back or dropped as null, and shouldRetry applies a
 * similar mapping to raw error info and says whether to try again. For some cases it also asks the
 * hosting ApiActivity, when the given Context is one, to run a named special-error action.
 * Subclasses supply the CacheLoader operations.
 */
package com.ixreto.net.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixreto.api.request.RequestConfig;
import com.ixreto.net.response.decode.DefaultResponse;
import com.ixreto.net.response.decode.ResponseDecoder;
import com.ixreto.android.uem2.core.net.response.ResponseListener;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.application.presentation.views.activities.ApiActivity;

public abstract class ResponseHandler<T> implements CacheLoader<T> {

    private final String platformTag = "ANDROID_M_c_9";

    private Logger store = LogManager.getLogger();

    // status of the last handled response; 0 while none has been recorded
    protected int status = 0;

    public RequestConfig request = null;
    public ResponseDecoder<T> decoder = null;
    public ResponseListener<T> listener = null;

    public ResponseHandler(RequestConfig _request, ResponseDecoder<T> _decoder) {
        request = _request;
        decoder = _decoder;
    }

    /**
     * Each show helper does nothing unless the context is an ApiActivity, so calls with a plain
     * Context or null are ignored, and only the remote-wipe action passes true as the second
     * argument.
     */
    public void showInvalidCredential(Context _context) {
        if (_context instanceof ApiActivity) {
            ((ApiActivity) _context).handleSpecialError("actionInValidCredential", false);
        }
    }

    public void showPdExpired(Context _context) {
        if (_context instanceof ApiActivity) {
            ((ApiActivity) _context).handleSpecialError("actionPdExpired", false);
        }
    }

    public void showRemoteWipe(Context _context) {
        if (_context instanceof ApiActivity) {
            ((ApiActivity) _context).handleSpecialError("actionRemoteWipe", true);
        }
    }

    public void showUpdateApp(Context _context) {
        if (_context instanceof ApiActivity) {
            ((ApiActivity) _context).handleSpecialError("actionShowUpdateApp", false);
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * _response must be non-null, since its status code is read first. A returned response is one
     * the caller should still process, while null means the caller should stop and read the reason
     * from status.
     */
    public DefaultResponse<T> processResponse(Context _context, DefaultResponse<T> _response){

        int kk = _response.getStatusCode();
        switch (kk) {
            case 0:
                status = 9;
                return null;
            // Only the six listed 400 subcodes are dropped, with 112 and 115 both giving 24; any
            // other 400 subcode returns the response and leaves status unchanged.
            case 400:
                if (_response.getSubcode() == 15) {
                    status = 13;
                    return null;
                }
                if (_response.getSubcode() == 12) {
                    status = 14;
                    return null;
                }
                if (_response.getSubcode() == 112) {
                    status = 24;
                    return null;
                }
                if (_response.getSubcode() == 115) {
                    status = 24;
                    return null;
                }
                if (_response.getSubcode() == 4) {
                    status = 32;
                    return null;
                }
                if (_response.getSubcode() == 163) {
                    status = 38;
                    return null;
                }
                return _response;
            case 401:
                if (_response.getSubcode() == 12) {
                    status = 4;
                    showRemoteWipe(_context);
                    return null;
                }
                // Subcode 16 is the one listed 401 case that records a status and still returns
                // the response: 401 with subcode 16 sets 17 and the caller keeps the body.
                if (_response.getSubcode() == 16) {
                    status = 17;
                    return _response;
                }
                if (_response.getSubcode() == 18) {
                    status = 23;
                    showUpdateApp(_context);
                    return null;
                }
                // Calls handleSpecialError directly rather than through a show helper, behind the
                // same ApiActivity check.
                if (_response.getSubcode() == 17) {
                    status = 26;
                    if (_context instanceof ApiActivity) {
                        ((ApiActivity) _context).handleSpecialError("actionDoNewAuth", false);
                    }
                    return null;
                }
                if (_response.getSubcode() == 3) {
                    status = 12;
                    showInvalidCredential(_context);
                    return null;
                }
                if (_response.getSubcode() == 10) {
                    status = 12;
                    showInvalidCredential(_context);
                    return null;
                }
                if (_response.getSubcode() == 13) {
                    status = 35;
                    return null;
                }
                if (_response.getSubcode() == 20) {
                    status = 18;
                    return null;
                }
                if (_response.getSubcode() == 19) {
                    status = 19;
                    return null;
                }
                if (_response.getSubcode() == 117) {
                    status = 24;
                    return null;
                }

                // Any other 401 subcode records 15 and returns the response, and the 403 branch
                // does the same with 16.
                status = 15;
                return _response;
            case 403:
                if (_response.getSubcode() == 16) {
                    status = 20;
                    return null;
                }

                if (_response.getSubcode() == 9) {
                    status = 27;
                    showPdExpired(_context);
                    return null;
                }

                if (_response.getSubcode() == 10) {
                    status = 40;
                    return null;
                }
                status = 16;
                return _response;
            case 404:
                status = 24;
                return  null;
            case 405:
                status = 24;
                return null;
            case 418:
                status = 25;
                return null;
            case 500:
                status = 33;
                return null;
            // For codes not listed, including 200, the outcome depends on earlier calls: once any
            // earlier call has set a non-zero status, the response is dropped, and this class
            // never resets status to 0.
            default:
                if (status != 0)//has already updated errror previously
                {
                    return null;
                }

                return _response;
        }
    }

    /**
     * Mirrors processResponse for raw error info but maps fewer subcodes: a 400 other than subcode
     * 12 becomes 9, and 403 with subcode 9 sets 27 without showing the expired action. It returns
     * true only for 401 or 403 with unlisted subcodes, which also set 15 or 16, or for unlisted
     * codes while status is still 0.
     */
    public boolean shouldRetry(Context _context, ErrorInfo _errorInfo) {
        switch (_errorInfo.code) {
            case 0:
                status = 9;
                return false;
            case 400:
                if (_errorInfo.subcode == 12) {
                    status = 14;
                    return false;
                }
                status = 9;
                return false;
            case 401:
                if (_errorInfo.subcode == 12) {
                    status = 4;
                    this.showRemoteWipe(_context);
                    return false;
                }
                if (_errorInfo.subcode == 13) {
                    status = 35;
                    return false;
                }
                status = 15;
                return true;
            case 403:
                if(_errorInfo.subcode == 16) {
                    status = 20;
                    return false;
                }
                if(_errorInfo.subcode == 9) {
                    status = 27;
                    return false;
                }
                if (_errorInfo.subcode == 10) {
                    status = 40;
                    return false;
                }
                status = 16;
                return true;
            case 405:
                status = 24;
                return false;
            case 404:
                status = 24;
                return false;
            case 418:
                status = 25;
                return false;
            case 500:
                status = 33;
                return false;
            default:
                 // Leaves status untouched, so getStatus still reports whatever an earlier call
                 // stored.
                 return status == 0;
        }
    }

    /**
     * Returns false for a null context, and otherwise true only when the active network reports
     * itself connected.
     */
    public boolean isNetworkAvailable(Context _context) {
        boolean ret = false;
        if(_context != null) {
            ConnectivityManager cm = (ConnectivityManager) _context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Plain holder for the code and subcode that shouldRetry switches on; as a non-static inner
     * class it needs a ResponseHandler instance to be created.
     */
    public class ErrorInfo {
        public int code;
        public int subcode;
    }

}
