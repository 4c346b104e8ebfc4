/*
 * Parses once, in the constructor. Elements that Country's constructor refuses are dropped, so a
 * reply holding only other elements gives an empty list.
 */
package responses;

import java.util.List;

import app.telephony.Country;

/**
 * The reply of get_countries.xml: one Country per &lt;object&gt; child of the root.
 */
public class CountriesResponse extends Response
{
	private final List<Country> items;

	public CountriesResponse(String body) throws Exception
	{
		items = readEntities(body, Country::new);
	}

	public List<Country> getItems()
	{
		return items;
	}
}
