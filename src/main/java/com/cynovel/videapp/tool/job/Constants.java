/*
 * Shared job-queue settings: group ids, paging values and a retry count used by the jobs. The job
 * queue runs jobs that share a group id one after another, so these strings decide which jobs are
 * serialized with each other.
 */
package com.cynovel.videapp.tool.job;

public class Constants {

    public static final String JOBQUEUE_ACTION_REGISTER = "com.cynovel.android.vide.jobqueue.ACTION_REGISTER";

    public static final String JOBQUEUE_ACTION_NETWORK = "com.cynovel.android.vide.jobqueue.ACTION_NETWORK";

    public static final String JOBQUEUE_ACTION_FEED = "com.cynovel.android.vide.jobqueue.ACTION_FEED";

    public static final String JOBQUEUE_ACTION_WITH_DB = "com.cynovel.android.vide.jobqueue.ACTION_WITH_DB";

    public static final String JOBQUEUE_ACTION_READ_LOCAL_CONTACTS = "com.cynovel.android.vide.jobqueue.ACTION_READ_LOCAL_CONTACTS";

    public static final String EMPTY_QUERY = "";

    /**
     * Returned from getRetryLimit in ReceiveOptionListJob2.
     */
    public static final int RETRY_LIMIT = 3;

    /**
     * Jobs compare their offset with this to detect a first page, on which they clear cached
     * tables before inserting.
     */
    public static final int ZERO_OFFSET = 0;

    public static final int QUERY_LIMIT = 40;

    public static final int USER_ALREADY_ACTIVATED = 200;

    public static final int ANOTHER_DEVICE_ALREADY_ACTIVATED = 204;
}
