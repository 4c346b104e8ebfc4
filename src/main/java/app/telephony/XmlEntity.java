/*
 * Base for entities read from a DOM element, giving typed access to the text of the first
 * descendant with a given tag. Subclass constructors pass their element here and then read fields
 * through the typed getters, which fall back to "", false or zero rather than throwing.
 */
package app.telephony;

import org.w3c.dom.Element;

public abstract class XmlEntity {
    /**
     * Null for entities built with no-argument constructors, in which case every getter returns
     * its default.
     */
    private Element element = null;

    public XmlEntity(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
    public Element getChildElement(String childTag) {
        // Returns the first matching descendant at any depth in document order, or null.
        return (element != null && element.getElementsByTagName(childTag).getLength() > 0) ? (Element) element.getElementsByTagName(childTag).item(0) : null;
    }
    public boolean getBoolean(String tagName) {return getBoolean(null, tagName);}

    public boolean getBoolean(Element element, String tagName) {
        boolean value = false;
        // parseBoolean never throws; anything other than "true", ignoring case, gives false.
        try {value = Boolean.parseBoolean(getString(element, tagName)); } catch (Exception e) {}
        return value;
    }

    public Double getDouble(String tagName) {return getDouble(null, tagName);}

    public Double getDouble(Element element, String tagName) {
        Double value = 0d;
        // An empty or malformed string throws NumberFormatException, so a missing tag gives 0.0.
        try {value = Double.parseDouble(getString(element, tagName)); } catch (NumberFormatException e) {}
        return value;
    }

    public float getFloat(Element element, String tagName) {
        float value = 0f;
        try {value = Float.parseFloat(getString(element, tagName)); } catch (NumberFormatException e) {}
        return value;
    }

    public int getInt(String tagName) {return getInt(null, tagName);}

    public int getInt(Element element, String tagName) {
        int value = 0;
        try {value = Integer.parseInt(getString(element, tagName)); } catch (NumberFormatException e) {}
        return value;
    }

    public String getString(String tagName) {return getString(null, tagName);}

    public String getString(Element element, String tagName) {
        // A null element falls back to the entity's own element, so the one-argument overloads
        // read from it.
        if (element == null)
            element = this.element;
        // Yields "" when no element exists or the tag is absent.
        return (element != null && element.getElementsByTagName(tagName).getLength() > 0) ? element.getElementsByTagName(tagName).item(0).getTextContent() : "";
    }
}
