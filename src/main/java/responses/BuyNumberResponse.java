/*
 * Only checks that the reply parses as XML; nothing from it is kept.
 */
package responses;

/**
 * The reply of buy_number. Nothing in it is read; a body that is no XML document throws, which
 * BuyNumber reports as NoData.
 */
public class BuyNumberResponse extends Response
{
	public BuyNumberResponse(String body) throws Exception
	{
		parseXml(body);
	}
}
