/*
 * Builds a telco area from an XML element, reading trimmed codes and description, two coordinate
 * pairs and an SMS flag. After parsing, it renames two suffixed descriptions and then overrides
 * the second coordinate pair for two named cities. Areas sort by trimmed description.
 */
package app.telephony;

import errors.InvalidEntityException;
import org.w3c.dom.Element;

/**
 * Class defining a telco area
 */
public class Area extends XmlEntity implements Comparable {
    public String areaCode;
    public String isoCode;
    public String description;
    public double cLatitude;
    public double cLongitude;
    public double aLatitude;
    public double aLongitude;
    public int sms;

    public Area() {
        super(null);
    }

    public Area(Element element) throws InvalidEntityException {
        super(element);
        // Any node whose name contains "object" is accepted.
        if (!getElement().getNodeName().contains("object"))
            throw new InvalidEntityException("Not a valid Area");
        // Missing tags give "" rather than null, so trim cannot fail here.
        this.areaCode = getString("AREACODE").trim();
        this.isoCode = getString("ISOCODE").trim();
        this.description = getString("DESCRIPTION").trim();
        this.cLatitude = getDouble("CLATITUDE");
        this.cLongitude = getDouble("CLONGITUDE");
        this.aLatitude = getDouble("ALATITUDE");
        this.aLongitude = getDouble("ALONGITUDE");
        this.sms = getInt("SMS");

        // normalise suffixed descriptions to the plain city name
        if (description.equals("Adelaide-87"))
            description =  "Adelaide";
        else if (description.equals("Perth-86"))
            description =  "Perth";

        // Runs after renaming, so an element described as "Adelaide-87" also gets these
        // coordinates; the first coordinate pair is never changed.
        if (description.equals("Adelaide")) {
            aLatitude = -34.929;
            aLongitude = 138.601;
        } else if (description.equals("Darwin")) {
            aLatitude = -12.45;
            aLongitude = 130.8333;
        }
    }

    /**
     * The isoCode argument replaces the parsed ISOCODE value.
     */
    public Area(Element element, String isoCode) throws InvalidEntityException {
        this(element);
        this.isoCode = isoCode;
    }

    @Override
    public int compareTo(Object another) {
        // Returns 0 for null, for a non-Area, or when either description is null, so such areas
        // rank equal to everything; otherwise "Darwin" against "Perth" gives a negative result.
        if (another != null && another instanceof Area && description != null && ((Area) another).description != null)
            return description.trim().compareTo(((Area) another).description.trim());
        else
            return 0;
    }
}
