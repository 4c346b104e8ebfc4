/*
 * Gathers app-wide settings and enums. The server address is read from a system property once,
 * when the class loads, so setting the property later changes neither apiBaseUrl nor primaryServer
 * unless these public fields are reassigned. The API key, by contrast, is read from its property
 * on every call.
 */
package com.talradex.helpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants and enums shared by the whole app.
 *
 * apiBaseUrl and primaryServer come from one setting, the system property "worldphone.server"
 * (default http://127.0.0.1:8080). primaryServer is the host[:port] part of it.
 * The API key is not kept here: the getApiKey methods return the system property
 * "worldphone.apikey", a local placeholder by default.
 */
public class Consts {

    public static final String SERVER_PROPERTY = "worldphone.server";
    public static final String API_KEY_PROPERTY = "worldphone.apikey";

    public static String apiBaseUrl = System.getProperty(SERVER_PROPERTY, "http://127.0.0.1:8080");
    public static String primaryServer = apiBaseUrl.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("/.*$", "");

    /**
     * Whether Alipay can be added as a payment method.
     */
    public static boolean alipayEnabled = true;

    /**
     * Upper-case ISO-3166 alpha-2 codes of the countries that count as local (USD pricing).
     */
    public static final Set<String> countryCodes = new HashSet<String>(Arrays.asList("US", "PR", "GU", "VI", "AS", "MP", "UM"));

    public static String getApiKey() {
        return System.getProperty(API_KEY_PROPERTY, "local-placeholder-key");
    }

    /**
     * The V1, V2 and Id variants all return the same property value as getApiKey.
     */
    public static String getApiKeyV1() {
        return getApiKey();
    }

    public static String getApiKeyV2() {
        return getApiKey();
    }

    public static String getApiKeyId() {
        return getApiKey();
    }

    public enum AccountType {
        Personal,
        Business
    }

    /**
     * The label is sent as the call's termination reason.
     */
    public enum CreditStatus {
        Unknown("unknown"),
        LowCredit("low_credit"),
        ServerError("server_error"),
        BadCallTransaction("bad_call_transaction");

        private final String label;

        CreditStatus(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    public enum RegistrationState {
        Unknown
    }

    public enum SigninEvent {
        PushReceived,
        SigninTriggered,
        SigninFinished,
        PushProcessed,
        CallRecieved
    }

    public enum TestLeg {
        APartyTest,
        BPartyTest
    }

    public enum LogLevel {
        Warn,
        Error,
        Success,
        Info
    }

    /**
     * The label is the presence text the server answers in get_status.
     */
    public enum ConnectionStatus {
        Online("online"),
        Offline("offline"),
        Unchecked("unchecked"),
        Unknown("unknown");

        private final String label;

        ConnectionStatus(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    public enum ServerEnvironment {
        Live,
        Test,
        Staging
    }

    public enum ProjectCodename {
        Live,
        Beatles,
        Leonardo,
        MichealAngelo
    }

    public enum ContactAction {
        Select,
        Manage
    }

    public enum NetworkType {
        GSM,
        Wifi
    }

    public enum PaymentMethod {
        CreditCard,
        Alipay
    }

    public enum ToastType {
        info
    }
}
