package responses;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

import app.telephony.Did;
import errors.InvalidEntityException;

/**
 * The reply of get_dids.xml: one Did (a number to lease) per &lt;object&gt; child of the root.
 */
public class DidsResponse extends Response2
{
	private List<Did> items = new ArrayList<>();

	public DidsResponse(String body) throws Exception
	{
		for (Element element : childElements(parseXml(body)))
		{
			try
			{
				items.add(new Did(element));
			}
			catch (InvalidEntityException e)
			{
				// not a number element
			}
		}
	}

	public List<Did> getItems()
	{
		return items;
	}
}
