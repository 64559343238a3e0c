package com.brilavan.core.common.utils;

/**
 * Storage keys shared across the SDK's modules.
 */
public class StringConfig {
    public static final String dn_group_id = "dn_group_id";
    public static final String dn_plan_id = "dn_plan_id";
}
