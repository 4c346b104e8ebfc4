/*
 * Turns reply bodies into objects. parseXml builds a DOM and returns its root, childElements keeps
 * the root's element children, and readEntities hands each one to an EntityReader and collects the
 * results. A reader marks a foreign element by throwing InvalidEntityException, which readEntities
 * swallows for that element alone. Any other exception, parse errors included, escapes the
 * subtype's constructor.
 */
package responses;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import errors.InvalidEntityException;

/**
 * A parsed reply of one of the api requests, handed to BaseRequest.Callback. The subtypes parse the
 * body in their constructors and throw when it cannot be read, which the requests report as Fail or
 * NoData.
 */
public abstract class Response
{
	/**
	 * Parses an XML body and returns its root element. Malformed or empty text throws.
	 */
	protected static Element parseXml(String body) throws Exception
	{
		// A null body fails here with a NullPointerException from getBytes, so it ends the same
		// way as malformed text.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));

		return document.getDocumentElement();
	}

	/**
	 * The element children of the root, in document order. Each entity's constructor decides from the
	 * element's name whether it is one of its own (Rails to_xml: &lt;objects type="array"&gt;&lt;object&gt;...).
	 */
	protected static List<Element> childElements(Element root)
	{
		List<Element> children = new ArrayList<>();
		NodeList nodes = root.getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++)
		{
			// Text, whitespace and comment nodes between elements are skipped, so only element
			// nodes are cast.
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				children.add((Element) nodes.item(i));
		}

		return children;
	}

	/** Builds one entity from an element, or refuses an element that is not one of its kind. */
	protected interface EntityReader<T>
	{
		T read(Element element) throws InvalidEntityException;
	}

	/**
	 * The entities among the root's element children, in document order; other elements are skipped.
	 * The list is mutable.
	 */
	protected static <T> List<T> readEntities(String body, EntityReader<T> reader) throws Exception
	{
		List<T> items = new ArrayList<>();

		// parseXml runs before the loop, so a body that is not XML throws even when no entity
		// would have been read.
		for (Element element : childElements(parseXml(body)))
		{
			try
			{
				items.add(reader.read(element));
			}
			catch (InvalidEntityException e)
			{
				// not an element of this kind
			}
		}

		return items;
	}
}
