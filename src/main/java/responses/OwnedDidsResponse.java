/*
 * Each element child of the root goes to Identity and refused ones are dropped. getDids returns
 * the list built at construction.
 */
package responses;

import java.util.List;

import app.telephony.Identity;

/**
 * The reply of get_owned_dids: one Identity per &lt;identity&gt; child of the root
 * (&lt;identities type="array"&gt;).
 */
public class OwnedDidsResponse extends Response
{
	private final List<Identity> dids;

	public OwnedDidsResponse(String body) throws Exception
	{
		dids = readEntities(body, Identity::new);
	}

	public List<Identity> getDids()
	{
		return dids;
	}
}
