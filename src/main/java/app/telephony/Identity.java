/*
 * Parses an identity element into an id, its type, expiry, service flags and prices read from a
 * nested cost element. The displayed id starts equal to the raw id.
 */
package app.telephony;

import errors.InvalidEntityException;
import org.w3c.dom.Element;

/**
 * Class defining a telco Identity (e.g. a phone number)
 */
public class Identity extends XmlEntity {
    public String id;
    public IdType idType;
    public String displayId;
    public String expiry;
    public boolean sms = false;
    public Boolean voice = false;
    public boolean wifi = false;
    public boolean data = false;
    public float price;
    public float perMinuteCost;
    public float renewal;
    public float setupCost;
    public float dataPerMb;

    public Identity() {
        super(null);
    }

    public Identity(Element element) throws InvalidEntityException {
        super(element);
        // The node name must contain "identity", not "object" as in the other entities.
        if (!getElement().getNodeName().contains("identity"))
            throw new InvalidEntityException("Not a valid DID");
        this.id = getString("id");
        this.displayId = id;
        try {
            // valueOf throws on an empty or unrecognised value such as "World_ID", which maps to
            // unknown; only exact constant names like "world_id" match.
            idType = IdType.valueOf(getString("id-type"));
        } catch (Exception e) {
            idType = IdType.unknown;
        }
        this.expiry = getString("expiry");

        // Only "true" in any letter case gives true; data is never read and stays false.
        this.sms = getBoolean("sms");
        this.voice = getBoolean("voice");
        this.wifi = getBoolean("wifi");

        // When there is no cost element this is null, and getFloat then searches the whole
        // identity element instead, so prices may still be found or default to 0.
        Element cost = getChildElement("cost");
        this.price = getFloat(cost, "price");
        this.perMinuteCost = getFloat(cost, "per-minute-cost");
        this.renewal = getFloat(cost, "renewal");
        this.setupCost = getFloat(cost, "setup");
        this.dataPerMb = getFloat(cost, "data-per-mb");
    }

    public enum IdType {
        primary, world_id, virtual_id, unknown
    }
}
