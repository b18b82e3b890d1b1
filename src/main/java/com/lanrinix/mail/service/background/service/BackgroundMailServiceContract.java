/*
 * Integer codes and Bundle key strings shared by the background mail service and its clients.
 * Clients send MSG_IN_* codes as Message.what, put arguments under the ARG_* keys and pass a
 * replyTo Messenger. The service answers on that Messenger in one of two ways: a single RSP_*
 * code, or MSG_OUT_* notifications that carry their own ARG_* data.
 */
package com.lanrinix.mail.service.background.service;

/**
 * Service contract - defines messages (requests and responses) and their formats
 */
public final class BackgroundMailServiceContract {
    public final static int MSG_IN_CHECK_MAIL = 1;
    public final static int MSG_IN_SEARCH_ON_SERVER = 2;
    public final static int MSG_IN_CANCEL_TASK = 3;
    public final static int MSG_IN_SYNC_WITH_SERVER = 4;
    public final static int MSG_IN_SEND_MESSAGE = 5;
    public final static int MSG_IN_FETCH_LAST_UPDATE_TIME = 6;
    public final static int MSG_IN_LOAD_CONTENT = 7;

    /**
     * Reply codes: RSP_OK is positive and every error code is negative, so a reply's what can be
     * tested by sign. Notifications start at 100 and stay clear of both ranges.
     */
    public final static int RSP_OK = 2;
    public final static int RSP_ERR_UNEXPECTED = -1;
    public final static int RSP_ERR_FOLDER_NOT_FOUND = -2;
    public final static int RSP_ERR_MAIL_SERVER_TRANSPORT = -3;
    public final static int RSP_ERR_AUTH_FAILURE = -4;
    public final static int RSP_ERR_NETWORK_NOT_AVAILABLE = -5;
    public final static int RSP_ERR_NO_STORAGE_SPACE_AVAILABLE = -6;

    public final static int MSG_OUT_MESSAGE_CREATED = 100;
    public final static int MSG_OUT_MESSAGE_UPDATED = 101;
    public final static int MSG_OUT_MESSAGE_DROPPED = 102;
    public final static int MSG_OUT_MESSAGE_PROCESS_ERR = 103;
    public final static int MSG_OUT_MESSAGE_FOUND = 104;
    public final static int MSG_OUT_LAST_UPDATE_TIME_FETCHED = 105;
    public final static int MSG_OUT_MESSAGE_DATA_READY = 106;


    /**
     * Bundle keys, whose value types follow the callers: ARG_FOLDER_ID and ARG_MSG_ID hold longs,
     * and ARG_SEARCH_TEXT_TARGETS holds an int array of ContainsTarget ordinals.
     */
    public static String ARG_FOLDER_ID = "arg.folder.id";
    public static String ARG_FROM_ID = "arg.from.id";
    public static String ARG_SERVER_MSG_UID = "arg.message.uid";
    public static String ARG_MSG_ID = "arg.message.id";
    public static String ARG_STARRED = "arg.message.isStarred";
    public static String ARG_READ = "arg.message.isRead";
    public static String ARG_PROC_ERR_DESC = "arg.proc.error.descr";
    public static String ARG_PROC_ERR_CODE = "arg.proc.error.code";

    public static String ARG_SEARCH_TEXT = "arg.search.text";
    public static String ARG_SEARCH_TEXT_TARGETS = "arg.search.textTargets";

    public static String ARG_REQUEST_ID = "arg.request.id";

    public static String ARG_LAST_UPDATE_TIME_VALUE = "arg.timestamp.value";

}
