package responses;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

import app.telephony.Identity;
import errors.InvalidEntityException;

/**
 * The reply of get_owned_dids: one Identity per &lt;identity&gt; child of the root
 * (&lt;identities type="array"&gt;).
 */
public class OwnedDidsResponse extends Response2
{
	private List<Identity> dids = new ArrayList<>();

	public OwnedDidsResponse(String body) throws Exception
	{
		for (Element element : childElements(parseXml(body)))
		{
			try
			{
				dids.add(new Identity(element));
			}
			catch (InvalidEntityException e)
			{
				// not an identity element
			}
		}
	}

	public List<Identity> getDids()
	{
		return dids;
	}
}
