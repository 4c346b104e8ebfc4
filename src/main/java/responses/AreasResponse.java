package responses;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

import app.telephony.Area;
import errors.InvalidEntityException;

/**
 * The reply of get_areas.xml: one Area per &lt;object&gt; child of the root, each given the ISO code
 * the request was sent with.
 */
public class AreasResponse extends Response2
{
	private List<Area> items = new ArrayList<>();

	public AreasResponse(String body, String isoCode) throws Exception
	{
		for (Element element : childElements(parseXml(body)))
		{
			try
			{
				items.add(new Area(element, isoCode));
			}
			catch (InvalidEntityException e)
			{
				// not an area element
			}
		}
	}

	/**
	 * A mutable list: the lease screen removes the areas it hides.
	 */
	public List<Area> getItems()
	{
		return items;
	}
}
