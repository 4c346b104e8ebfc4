/*
 * Parsed once at construction through readEntities. Elements that Did refuses are dropped, and
 * getItems returns that same mutable list.
 */
package responses;

import java.util.List;

import app.telephony.Did;

/**
 * The reply of get_dids.xml: one Did (a number to lease) per &lt;object&gt; child of the root.
 */
public class DidsResponse extends Response
{
	private final List<Did> items;

	public DidsResponse(String body) throws Exception
	{
		items = readEntities(body, Did::new);
	}

	public List<Did> getItems()
	{
		return items;
	}
}
