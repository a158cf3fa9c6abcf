/*
 * Maps a code from ErrorCode to the string resource ID that describes it, for a caller to resolve
 * with getString or hand to a text view. It returns an ID rather than text, so it needs no
 * Context.
 */
package com.ixroria.xuexue.utils;

import com.ixroria.xuexue.R;

public class ErrorMessageUtil {

    public static int getErrorMessage(int error_code) {
        // The zero start value never survives, since every branch, default included, assigns an
        // ID.
        int error_msg_id = 0;
        switch (error_code) {
            case ErrorCode.ERROR:
                error_msg_id = R.string.ERROR;
                break;
            case ErrorCode.ERROR_PARAMETER:
                error_msg_id = R.string.ERROR_PARAMETER;
                break;
            case ErrorCode.ERROR_USER_CREATE_NICKNAME_HAS_BEEN_USED:
                error_msg_id = R.string.ERROR_USER_CREATE_NICKNAME_HAS_BEEN_USED;
                break;
            case ErrorCode.ERROR_USER_CREATE_OPENID_HAS_BEEN_USED:
                error_msg_id = R.string.ERROR_USER_CREATE_OPENID_HAS_BEEN_USED;
                break;
            case ErrorCode.ERROR_USER_CREATE_EMAIL_HAS_BEEN_USED:
                error_msg_id = R.string.ERROR_USER_CREATE_EMAIL_HAS_BEEN_USED;
                break;

            case ErrorCode.ERROR_USER_DETAIL_NOT_EXIST:
                error_msg_id = R.string.ERROR_USER_DETAIL_NOT_EXIST;
                break;

            case ErrorCode.ERROR_USER_VERIFY_EMAIL_AND_PASSWORD_NOT_MATCHED:
                error_msg_id = R.string.ERROR_USER_VERIFY_EMAIL_AND_PASSWORD_NOT_MATCHED;
                break;

            case ErrorCode.ERROR_USER_LIST_TYPE_OUT_RANGE:
                error_msg_id = R.string.ERROR_USER_LIST_TYPE_OUT_RANGE;
                break;

            case ErrorCode.ERROR_USER_EDIT_IMAGE_UPLOAD_FAILED:
                error_msg_id = R.string.ERROR_USER_EDIT_IMAGE_UPLOAD_FAILED;
                break;

            case ErrorCode.ERROR_USER_FRIENDSHIP_INVITE_CANCEL:
                error_msg_id = R.string.ERROR_USER_FRIENDSHIP_INVITE_CANCEL;
                break;

            // Any code without its own case lands here, including DONE, the two SQL codes and
            // ERROR_USER_EAMIL_NOT_EXIST, so they all show the network error text. Giving one of
            // them its own message needs a new case above.
            default:
                error_msg_id = R.string.network_error_msg;
                break;
        }
        return error_msg_id;
    }
}
