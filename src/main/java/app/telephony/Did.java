/*
 * Maps one XML element describing a phone number offer into public fields: the number, its
 * location codes, its provider, capability flags and setup, monthly, per-minute, per-SMS and
 * per-MMS prices. Each value comes from the first descendant tag of that name, and absent or
 * unparsable values default to "", 0 or 0.0.
 */
package app.telephony;

import errors.InvalidEntityException;
import org.w3c.dom.Element;

/**
 * Class defining a telco DID (phone number)
 */
public class Did extends XmlEntity {
    public String number;
    public double setupCost;
    public double monthlyCharges;
    public double perMinuteCharges;
    public String country;
    public String area;
    public String countryCode;
    public String stateCode;
    public String provider;
    public int freeMinutes;
    public int voip;
    public int sms;
    public int mms;
    public double perSms;
    public double perMms;
    public String ss7;
    public String isoCode;
    public double cost;

    public Did() {
        super(null);
    }

    public Did(Element element) throws InvalidEntityException {
        super(element);
        // Only the node name is checked, so any element containing "object" passes.
        if (!getElement().getNodeName().contains("object"))
            throw new InvalidEntityException("Not a valid DID");
        // Tag lookup is case-sensitive, which is why these names mix "Number", "PROVIDER" and
        // "ISOCODE" exactly as the XML spells them.
        this.number = getString("Number");
        this.setupCost = getDouble("SetupCost");
        this.monthlyCharges = getDouble("MonthlyCharges");
        this.perMinuteCharges = getDouble("PerMinuteCharges");
        this.country = getString("Country");
        this.area = getString("Area");
        this.countryCode = getString("CountryCode");
        this.stateCode = getString("StateCode");
        this.provider = getString("PROVIDER");
        this.freeMinutes = getInt("FreeMinutes");
        // VOIP, SMS and MMS are read as integers, so "yes" or "true" would become 0.
        this.voip = getInt("VOIP");
        this.sms = getInt("SMS");
        this.mms = getInt("MMS");
        this.perSms = getDouble("PER-SMS");
        this.perMms = getDouble("PER-MMS");
        this.ss7 = getString("SS7");
        this.isoCode = getString("ISOCODE");
        this.cost = getDouble("Cost");
    }
}
