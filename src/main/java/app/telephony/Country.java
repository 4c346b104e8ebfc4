/*
 * Builds a telco country from an XML element whose node name contains "object", copying codes,
 * description, an A2B value and coordinates into public fields. Strings are kept untrimmed, unlike
 * in Area.
 */
package app.telephony;

import errors.InvalidEntityException;
import org.w3c.dom.Element;

/**
 * Class defining a telco country
 */
public class Country extends XmlEntity {
    public String countryCode;
    public String countryId;
    public String description;
    public String isoCode;
    public String a2b;
    public double latitude;
    public double longitude;

    public Country() {
        super(null);
    }

    public Country(Element element) throws InvalidEntityException {
        super(element);
        if (!getElement().getNodeName().contains("object"))
            throw new InvalidEntityException("Not a valid Country");
        // A missing tag yields "" for strings and 0.0 for the coordinates.
        this.countryCode = getString("COUNTRYCODE");
        this.countryId = getString("COUNTRYID");
        this.description = getString("DESCRIPTION");
        this.isoCode = getString("ISOCODE");
        this.a2b = getString("A2B");
        this.latitude = getDouble("LATITUDE");
        this.longitude = getDouble("LONGITUDE");
    }
}
