/*
 * Simple XML mappings for the server's API responses. Each top-level response class is
 * deserialized from its root element: "hash" for most, and "objects" or "referrals" for the rest.
 * Nested item classes fill its lists and child elements. An @Element or @ElementList without
 * required=false makes deserialization fail when that element is absent. An optional primitive
 * left out stays 0, and an optional object or list stays null.
 */
package com.talradex.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class APIModels {

    /**
     * The products list isn't inline, so it must appear inside a wrapping products element, and
     * that element is required.
     */
    @Root(name = "hash", strict = false)
    public static class GetProductsResponse {
        @ElementList
        public ArrayList<Product> products;
    }

    /**
     * Both members are optional, so a bare hash deserializes with products and credit null.
     */
    @Root(name = "hash", strict = false)
    public static class GetPurchasedProductsResponse {
        @ElementList(required = false)
        public ArrayList<PurchasedProduct> products;

        @Element(required = false)
        public WorldCredit credit;
    }

    /**
     * Every field is optional, so an incomplete product still parses; absent numbers read as 0 and
     * absent strings as null.
     */
    public static class Product {
        @Element(required = false)
        public String creditType;

        @Element(required = false)
        public float basePrice;

        @Element(required = false)
        public float credit;

        @Element(required = false)
        public String description;

        @Element(required = false)
        public int id;

        @Element(required = false)
        public String name;

        @Element(required = false)
        public String displayGroup;

        @Element(required = false)
        public String appleId;

        @Element(required = false)
        public String androidId;
    }

    public static class PurchasedProduct {
        @Element(required = false)
        public String description;

        @Element(required = false)
        public String name;

        @Element(required = false)
        public String type;

        @Element(required = false)
        public String expiry;

        @Element(required = false)
        public float credit;

        @Element(required = false)
        public float startingCredit;

        @Element(required = false)
        public float basePrice;

        @Element(required = false)
        public String id;
    }

    /**
     * Most fields here are required, so a reply missing, for example, conversionRate or landingURL
     * fails deserialization. The strict=false setting only tolerates extra elements, not missing
     * ones.
     */
    @Root(name = "hash", strict = false)
    public static class AccountInfoResponse {
        @Element
        public Credit credit;

        @Element
        public int viralThreshold;

        @Element
        public int perUserInviteBonus;

        @Element
        public int viralUserInviteBonus;

        @Element
        public int sharingIncentive;

        @Element(required = false)
        public String sharingText;

        @Element(required = false)
        public String inviteText;

        @Element
        public String landingURL;

        @Element(required = false)
        public String callingRates;

        @Element
        public String phoneCellTitle;

        @Element
        public String phoneCellSubtitle;

        @Element
        public String conversionRate;
    }

    /**
     * Unlike the other hash roots, this one leaves strict at its default, so an unexpected extra
     * element in the signup reply can also fail deserialization.
     */
    @Root(name = "hash")
    public static class SignupResponse {
        @Element
        public int signupIncentive;

        @Element
        public int viralThreshold;

        @Element
        public int perUserInviteBonus;

        @Element
        public int viralUserInviteBonus;

        @Element
        public int sharingIncentive;

        @Element(required = false)
        public String sharingText;

        @Element(required = false)
        public String inviteText;

        @Element
        public String landingURL;
    }

    public static class Credit {
        @Element(required = false)
        public String freeMinutes;

        @Element(required = false)
        public String paidMinutes;

        @Element(required = false)
        public String ultimatePlanMinutes;

        @Element(required = false)
        public String ultimatePlanExpiry;
    }

    public static class WorldCredit {
        @Element(required = false)
        public float minutes;

        @Element(required = false)
        public float worldCredit;
    }

    /**
     * The inline list means referral elements sit directly under the root; with none present,
     * credits stays null rather than empty.
     */
    @Root(name = "referrals", strict = false)
    public static class RetrieveCreditResponse {
        @ElementList(entry = "referral", inline=true, required = false)
        public List<ReferralCredit> credits;
    }

    @Root(name = "hash", strict = false)
    public static class AddReferralResponse {
        @Element(required = false)
        public String reason;
    }

    @Root(name = "hash", strict = false)
    public static class CallTransactionResponse {
        @Element(required = false)
        public WorldCredit credit;

        @Element(required = false)
        public String callCost;

        @Element(required = false)
        public String reason;
    }

    /**
     * Carries no fields, so with strict=false any hash body is accepted and its contents
     * discarded.
     */
    @Root(name = "hash", strict = false)
    public static class DefaultResponse {}

    /**
     * An inline list of object elements directly under the root; an empty reply leaves result
     * null.
     */
    @Root(name = "objects", strict = false)
    public static class ReleaseNumberResponse{
        @ElementList(entry = "object", inline=true, required=false)
        public List<ReleaseNumberStatus> result;
    }

    @Root(name = "objects", strict = false)
    public static class ReserveNumberResponse{
        /**
         * This list is required, so a reply with no object element fails deserialization.
         */
        @ElementList(entry = "object", inline=true)
        public List<ReserveNumberStatus> status;
    }

    @Root(name = "objects", strict = false)
    public static class GetStatusResponse{
        @ElementList(entry = "object", inline=true, required=false)
        public List<OnLineNumberStatus> status;
    }

    public static class ReserveNumberStatus {
        /**
         * The element name is matched case-sensitively as "Number", unlike OnLineNumberStatus,
         * which expects lowercase "number".
         */
        @Element(name = "Number")
        public String number;
    }

    public static class ReleaseNumberStatus {
        /**
         * Read from an element named "RETURN"; when absent, returnCode is null.
         */
        @Element(name = "RETURN", required = false)
        public String returnCode;
    }

    public static class OnLineNumberStatus {
        @Element(name = "number")
        public String number;

        @Element(name = "status")
        public String status;
    }


    /**
     * Both fields are required, so a referral entry lacking minutes or guid fails the whole
     * RetrieveCreditResponse.
     */
    public static class ReferralCredit {
        @Element
        public int minutes;

        @Element
        public String guid;
    }
}
