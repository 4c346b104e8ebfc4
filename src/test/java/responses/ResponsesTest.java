/*
 * Two plain JUnit tests, run without Robolectric, feed literal XML strings to the response
 * constructors and check either what they yield or that they throw.
 */
package responses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.List;

import app.telephony.Area;

/**
 * The parsing rules of the replies the api requests hand to their callbacks.
 */
public class ResponsesTest
{
	@Test
	public void areasAreTheObjectChildrenOfTheRootWithTheRequestedIsoCode() throws Exception
	{
		List<Area> areas = new AreasResponse("<objects type=\"array\"><object><AREACODE> 20 </AREACODE><ISOCODE>XX</ISOCODE>"
				+ "<DESCRIPTION>London</DESCRIPTION></object><note>skipped</note><object><AREACODE>161</AREACODE></object></objects>", "GB").getItems();

		// Only the two object children count, so the note element is skipped.
		assertEquals(2, areas.size());
		// The area code is trimmed from " 20 " to "20", and isoCode is the "GB" passed in, not the
		// "XX" in the XML.
		assertEquals("20", areas.get(0).areaCode);
		assertEquals("GB", areas.get(0).isoCode);
	}

	@Test
	public void aVerifyReplyWithoutTokenOrAnyUnreadableBodyThrows() throws Exception
	{
		assertEquals("7", new VerifyTokenResponse("<account><account-id>7</account-id><auth-token>abc</auth-token></account>").getAccountResult().getAccountId());
		// An account id with no auth-token, and a body that is not XML, must each make the
		// constructor throw.
		for (String body : new String[]{"<account><account-id>7</account-id></account>", "not xml"})
		{
			try
			{
				new VerifyTokenResponse(body);
				// fail throws an AssertionError, which catch (Exception) does not catch, so a body
				// that parses makes the test fail.
				fail(body);
			}
			catch (Exception expected)
			{
			}
		}
	}
}
