/*
 * Builds the lease screens' Area, Country and Did objects, and an Identity, from small XML
 * elements and checks how each tag is read, including trimming, defaults for missing or
 * non-numeric values, and rejection of an element of the wrong kind. Runs as a plain JUnit test
 * with no Robolectric.
 */
package app.telephony;

import static org.junit.Assert.*;

import errors.InvalidEntityException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/** The lease screens' areas, countries and numbers and NumberManager's identities, built from the server's XML. */
public class TelephonyXmlTest {
    /**
     * Parses the string as UTF-8 and returns its root element, which the constructors read their
     * tags from.
     */
    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void areaCountryAndDidReadTheirTags() throws Exception {
        // The area code is trimmed and the description loses its "-87" suffix. The latitude that
        // comes back is not the tag's value of 1, and the ISO code comes from the second argument
        // "au", not from the tag.
        Area area = new Area(parse("<object><AREACODE> 8 </AREACODE><ISOCODE>AU</ISOCODE><DESCRIPTION>Adelaide-87</DESCRIPTION>"
                + "<ALATITUDE>1</ALATITUDE><ALONGITUDE>2</ALONGITUDE><SMS>1</SMS></object>"), "au");
        assertEquals("8", area.areaCode);
        assertEquals("Adelaide", area.description);
        assertEquals(-34.929, area.aLatitude, 1e-9);
        assertEquals("au", area.isoCode);
        assertEquals(1, area.sms);

        Country country = new Country(parse("<object><COUNTRYCODE>61</COUNTRYCODE><ISOCODE>AU</ISOCODE><LATITUDE>-25.5</LATITUDE></object>"));
        assertEquals("61", country.countryCode);
        assertEquals(-25.5, country.latitude, 1e-9);
        // A missing LONGITUDE tag reads as 0.
        assertEquals(0, country.longitude, 0);

        Did did = new Did(parse("<object><Number>61870001234</Number><MonthlyCharges>4.5</MonthlyCharges><PROVIDER>tel</PROVIDER><FreeMinutes>x</FreeMinutes></object>"));
        assertEquals("61870001234", did.number);
        assertEquals(4.5, did.monthlyCharges, 1e-9);
        assertEquals("tel", did.provider);
        // A non-numeric FreeMinutes value reads as 0 instead of throwing.
        assertEquals(0, did.freeMinutes);
    }

    @Test
    public void identityOfAnUnknownTypeReadsAsUnknown() throws Exception {
        // An id-type outside the known values becomes unknown instead of throwing.
        assertEquals(Identity.IdType.unknown, new Identity(parse("<identity><id-type>other</id-type></identity>")).idType);
    }

    @Test(expected = InvalidEntityException.class)
    public void elementOfAnotherKindIsRejected() throws Exception {
        // The root element here is "identity", not the expected kind, so the constructor throws
        // InvalidEntityException.
        new Area(parse("<identity><AREACODE>8</AREACODE></identity>"));
    }
}
