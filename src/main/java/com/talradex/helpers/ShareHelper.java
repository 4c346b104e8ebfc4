/*
 * Only a container for the nested enum of share targets, with no behaviour.
 */
package com.talradex.helpers;

/**
 * The networks the app shares to. Each has its own share cool-down in CreditManager.
 */
public class ShareHelper {
    public enum ShareNetwork {
        TWITTER,
        FACEBOOK,
        LINKEDIN
    }
}
