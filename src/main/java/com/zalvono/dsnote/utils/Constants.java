/*
 * Holds app-wide constants: a batch limit for content-provider operations, a job id, and fixed
 * string keys.
 */
package com.zalvono.dsnote.utils;

public class Constants {
    public static final int MAX_CONTENT_PROVIDER_OPERATION_SIZE = 200;

    public static final int CONNECTIVITY_JOB_ID = 28261;

    // string definition
    public static final String SZ_NOT_OWNER = "not_owner";
    public static final String SZ_FILTER    = "filter";
    public static final String SZ_SMART     = "smart";
    public static final String SZ_PERM_FROM = "perm_from";
}
