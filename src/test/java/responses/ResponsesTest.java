package responses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.List;

import app.telephony.Area;
import app.telephony.Identity;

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

		assertEquals(2, areas.size());
		assertEquals("20", areas.get(0).areaCode);
		assertEquals("GB", areas.get(0).isoCode);
		areas.remove(1);
	}

	@Test
	public void ownedDidsReadEachIdentity() throws Exception
	{
		List<Identity> dids = new OwnedDidsResponse("<identities type=\"array\"><identity><id>447700900001</id><id-type>virtual_id</id-type>"
				+ "<sms>true</sms><cost><price>2.5</price></cost></identity></identities>").getDids();

		assertEquals(1, dids.size());
		assertEquals(Identity.IdType.virtual_id, dids.get(0).idType);
		assertEquals(2.5f, dids.get(0).price, 0f);
	}

	@Test
	public void aVerifyReplyWithoutTokenOrAnyUnreadableBodyThrows() throws Exception
	{
		assertEquals("7", new VerifyTokenResponse("<account><account-id>7</account-id><auth-token>abc</auth-token></account>").getAccountResult().getAccountId());
		for (String body : new String[]{"<account><account-id>7</account-id></account>", "not xml"})
		{
			try
			{
				new VerifyTokenResponse(body);
				fail(body);
			}
			catch (Exception expected)
			{
			}
		}
	}
}
