/*
 * Job priority values passed to Params; the job queue runs jobs with a larger number first.
 */
package com.cynovel.videapp.tool.job;

public class Priority {

    public static final int MIN = 1;

    public static final int SYNC = 2;

    public static final int PREFETCH = 3;

    public static final int UX = 4;

}
