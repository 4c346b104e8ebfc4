/*
 * Builds its list once, in the constructor, from the reply body. getItems always hands out that
 * same list object, so removals made by a caller show in every later call.
 */
package responses;

import java.util.List;

import app.telephony.Area;

/**
 * The reply of get_areas.xml: one Area per &lt;object&gt; child of the root, each given the ISO code
 * the request was sent with.
 */
public class AreasResponse extends Response
{
	private final List<Area> items;

	public AreasResponse(String body, String isoCode) throws Exception
	{
		items = readEntities(body, element -> new Area(element, isoCode));
	}

	/**
	 * A mutable list: the lease screen removes the areas it hides.
	 */
	public List<Area> getItems()
	{
		return items;
	}
}
