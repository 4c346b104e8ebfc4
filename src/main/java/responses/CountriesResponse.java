package responses;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

import app.telephony.Country;
import errors.InvalidEntityException;

/**
 * The reply of get_countries.xml: one Country per &lt;object&gt; child of the root.
 */
public class CountriesResponse extends Response2
{
	private List<Country> items = new ArrayList<>();

	public CountriesResponse(String body) throws Exception
	{
		for (Element element : childElements(parseXml(body)))
		{
			try
			{
				items.add(new Country(element));
			}
			catch (InvalidEntityException e)
			{
				// not a country element
			}
		}
	}

	public List<Country> getItems()
	{
		return items;
	}
}
