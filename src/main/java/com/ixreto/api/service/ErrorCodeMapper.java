package com.ixreto.api.service;

import android.content.Context;

import com.ixreto.msa.v3.application.presentation.views.activities.ApiActivity;
import com.ixreto.msa.v3.common.json.error.JSONFailError;

/**
 * Maps API error codes and HTTP statuses to internal result codes.
 */
public class ErrorCodeMapper {
    /**
     * One static field is shared by all calls. Each mapping writes to it and then returns it.
     */
    private static int resultCode;

    /**
     * Show an error message to the user and require app re-authentication.
     */
    private static void notifyInvalidCredential(final Context context) {
        // Notifications reach only an ApiActivity. Any other context, including null, gets the
        // result code with no user message.
        if (context instanceof ApiActivity) {
            ((ApiActivity) context).handleSpecialError(
                    "actionInValidCredential",
                    false);
        }
    }

    /**
     * Show an error message to the user and notify to change password.
     */
    private static void notifyPdExpired(final Context context) {
        if (context instanceof ApiActivity) {
            ((ApiActivity) context).handleSpecialError(
                    "actionPdExpired",
                    false);
        }
    }

    /**
     * Show an error message to the user and signout.
     */
    private static void notifyRemoteWipe(final Context context) {
        // Unlike the other notifications, this passes true as the second argument to
        // handleSpecialError.
        if (context instanceof ApiActivity) {
            ((ApiActivity) context).handleSpecialError("actionRemoteWipe",
                    true);
        }
    }

    /**
     * Show an error message to the user and notify to update app.
     */
    private static void notifyUpdateApp(final Context context) {
        if (context instanceof ApiActivity) {
            ((ApiActivity) context).handleSpecialError("actionShowUpdateApp",
                    false);
        }
    }

    /**
     * Transform string error case code to integer code.
     *
     * @param errorCode2 API failure error
     * @param httpStatus int API response status code
     * @param context    context used to notify the user
     * @return resultCode
     */

    public static int mapErrorCode(final JSONFailError errorCode2, final int httpStatus, Context context) {
        // A null error object or a null code throws NullPointerException here.
        String errCode = errorCode2.getCode();

        // The first checks ignore case, while the last four codes must match exactly. Several
        // codes share a result: invalid credentials and locked both give 12, and three codes give
        // 17.
        if (errCode.equalsIgnoreCase("err_xdk_verification_code_sent")) {
            resultCode = 17;
        } else if (errCode.equalsIgnoreCase("err_xdk_authenticate_with_identity_provider")) {
            resultCode = 36;
        } else if (errCode.equalsIgnoreCase("err_xdk_binding_revoked")) {
            resultCode = 4;
            notifyRemoteWipe(context);
        } else if (errCode.equalsIgnoreCase("err_xdk_client_update_required")) {
            resultCode = 23;
            notifyUpdateApp(context);
        } else if (errCode.equalsIgnoreCase("err_xdk_invalid_binding_type")) {
            resultCode = 26;
            if (context instanceof ApiActivity) {
                ((ApiActivity) context).handleSpecialError("actionDoNewAuth",
                        false);
            }
        } else if (errCode.equalsIgnoreCase("err_xdk_invalid_credentials")) {
            resultCode = 12;
            notifyInvalidCredential(context);
        } else if (errCode.equalsIgnoreCase("err_xdk_locked")) {
            resultCode = 12;
            notifyInvalidCredential(context);
        } else if (errCode.equalsIgnoreCase("err_xdk_binding_not_found")) {
            resultCode = 35;
        } else if (errCode.equalsIgnoreCase("err_xdk_invalid_verification_code")) {
            resultCode = 18;
        } else if (errCode.equalsIgnoreCase("err_xdk_too_many_attempts")) {
            resultCode = 19;
        } else if (errCode.equalsIgnoreCase("err_xdk_ip_restricted")) {
            resultCode = 20;
        } else if (errCode.equalsIgnoreCase("err_xdk_password_expired")) {
            resultCode = 27;
            notifyPdExpired(context);
        } else if (errCode.equalsIgnoreCase("err_xdk_binding_expired")) {
            resultCode = 25;
        } else if (errCode.equalsIgnoreCase("err_validation_invalid_email_address")) {
            resultCode = 24;
        } else if (errCode.equals(("err_xdk_submit_verification_code"))) {
            resultCode = 17;
        } else if (errCode.equals(("err_xdk_date_too_skewed"))){
            resultCode = 14;
        } else if (errCode.equals("err_xdk_invalid_sms_number")){
            resultCode = 17;
        } else if (errCode.equals("err_content_length")){
            resultCode = 42;
        } else {
            // Unrecognised error codes fall back to the HTTP status combined with the subcode
            // taken from the error.
            return mapHttpStatusWithSubcode(context, httpStatus, errorCode2.extractErrorSubcode());
        }

        return resultCode;
    }

    /**
     * Map the http status code from the network response.
     *
     * @param statusCode HTTP status code
     * @return result code
     */
    public static int mapHttpStatus(final int statusCode) {
        // With no subcode, 401 always maps to 15 and 403 always maps to 16.
        switch (statusCode) {
            case 200:
                resultCode = 0;
                break;
            case 403:
                resultCode = 16;
                break;
            case 418:
                resultCode = 25;
                break;
            case 404:
                resultCode = 24;

                break;
            case 401:
                resultCode = 15;
                break;
            case 500:
                resultCode = 33;
                break;

            // no network connection
            case 0:
                resultCode = 9;
                break;

            // Every other status maps to 24, including 2xx codes other than 200.
            default:
                resultCode = 24;
                break;

        }
        return resultCode;
    }

    /**
     * Convert the http status code with subcode to more specific error case code.
     *
     * @param statusCode HTTP status code
     * @param subcode    API error subcode
     * @return result code
     */
    private static int mapHttpStatusWithSubcode(final Context context, final int statusCode, final int subcode) {
        // For 401, for example, subcode 17 gives 26 and asks the activity for a new
        // authentication, while an unknown subcode gives 15, the same as mapHttpStatus.
        switch (statusCode) {
            case 401: {
                if (subcode == 17) {
                    resultCode = 26;
                    if (context instanceof ApiActivity) {
                        ((ApiActivity) context).handleSpecialError("actionDoNewAuth",
                                false);
                    }
                } else if (subcode == 16) {
                    resultCode = 17;
                } else if (subcode == 18) {
                    resultCode = 23;
                    notifyUpdateApp(context);
                } else if (subcode == 13) {
                    resultCode = 35;
                } else if (subcode == 3 || subcode == 10) {
                    resultCode = 12;
                    notifyInvalidCredential(context);
                } else if (subcode == 19) {
                    resultCode = 19;
                } else if (subcode == 20) {
                    resultCode = 18;
                } else if (subcode == 117) {
                    resultCode = 24;
                } else if (subcode == 12) {
                    resultCode = 4;
                    notifyRemoteWipe(context);
                } else {
                    resultCode = 15;

                }

            }
            break;

            case 418:
                resultCode = 25;
                break;
            // For 403, an unknown subcode gives 16, the same as mapHttpStatus.
            case 403: {
                if (subcode == 16) {
                    resultCode = 20;

                } else if (subcode == 9) {
                    resultCode = 27;
                    notifyPdExpired(context);
                } else if (10 == subcode) {
                    resultCode = 40;
                } else {
                    resultCode = 16;
                }
                break;
            }

            case 404:
                resultCode = 24;
                break;
            case 500:
                resultCode = 33;
                break;
            case 400: {
                // unknown subcodes fall back to the plain HTTP status mapping
                if (subcode == 4) {
                    resultCode = 32;
                } else if (subcode == 163) {
                    resultCode = 38;
                } else if (subcode == 12) {
                    resultCode = 14;
                } else if (subcode == 112){
                    // Subcodes 112 and 115 both give 24, the same as a 404.
                    resultCode = 24;
                } else if (subcode == 115){
                    resultCode = 24;
                } else if (subcode == 15){
                    resultCode = 13;
                } else {
                    resultCode = mapHttpStatus(statusCode);
                }
            }
            break;

            // no network connection
            case 0:
                resultCode = 9;
                break;

            // There is no 200 case here, so a 200 reaching this method maps to 24, not 0.
            default:
                resultCode = 24;
                break;
        }
        return resultCode;
    }
}
