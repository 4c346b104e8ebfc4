/*
 * Keeps the account id and auth token of the verify reply as an AccountResult. The constructor
 * throws when either value is missing or blank, so a constructed object always holds one.
 */
package responses;

import org.w3c.dom.Element;

import auth.AccountResult;

/**
 * The reply of verify_token.xml: the account the verified code belongs to,
 * &lt;account&gt;&lt;account-id&gt;..&lt;/account-id&gt;&lt;auth-token&gt;..&lt;/auth-token&gt;&lt;/account&gt;.
 * A reply without both values throws, which VerifyToken reports as Fail.
 */
public class VerifyTokenResponse extends Response
{
	private AccountResult accountResult;

	public VerifyTokenResponse(String body) throws Exception
	{
		Element root = parseXml(body);
		String accountId = text(root, "account-id");
		String authToken = text(root, "auth-token");

		if (accountId.isEmpty() || authToken.isEmpty())
			throw new IllegalArgumentException("No account in the verify reply");

		accountResult = new AccountResult(accountId, authToken);
	}

	private static String text(Element root, String tag)
	{
		// Takes the first element with that tag anywhere below the root and trims its text. An
		// absent tag gives "", so the caller's isEmpty check treats missing and blank values
		// alike.
		return root.getElementsByTagName(tag).getLength() > 0 ? root.getElementsByTagName(tag).item(0).getTextContent().trim() : "";
	}

	public AccountResult getAccountResult()
	{
		return accountResult;
	}
}
