package app.export;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class PlistParser extends DefaultHandler {

    // A buffer for the content of each element
    private StringBuffer text = null;

    //The depth of the element im currently parsing
    private int depth = 0;

    // The name of the element most recently started
    private String elementName = null;

    // The current initialized key
    private String pendingKey = null;

    // The name of the element of the current key
	private String pendingName = null;
	//The actual value  (in String format)
	private String pendingValue = null;

    // The root of the tree
    public final PlistNode root = new PlistNode(0);
    
    // The node currently being filled by the parser
    private PlistNode current = root;
    
    // The value types seen while parsing
    public Vector valueTypes = new Vector();
    
    public PlistParser() {}

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes atts)
    throws SAXException 
    {
    	text = new StringBuffer();
    	if(qName.equals("dict")) {
    		PlistNode node = new PlistNode(3);
    		if(pendingKey != null) node.keyName = pendingKey;
    		else{node.keyName = qName;}
    		current.add(node);
    		current = node;
    		pendingKey = null;
    		depth++;
    	} else if(qName.equals("array")) {
    	    PlistNode node = new PlistNode(1);
    		if(pendingKey != null) node.keyName = pendingKey;
    		else{node.keyName = qName;}
    		current.add(node);
    		current = node;
    		pendingKey = null;
    		depth++;
    	}
    	elementName = qName;
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName)
    throws SAXException 
    {
    	flushValue();
    	if(qName.equals("dict") || qName.equals("array")) {
    		depth--;
    		// Steps back to the enclosing node, which keeps nesting right for balanced dict and
    		// array elements.
    		current = current.getParent();
    	}
		text = null;
    }

    @Override
    public final void characters(char[] ch, int start, int length)
	throws SAXException 
    {
	if(text == null) return;
	text.append(ch, start, length);
    }

    private final void flushValue() {
		String val = (text != null) ? text.toString() : null;		
		if(pendingKey != null) {
			// A pending value is recorded at most once per key.
			if(pendingName != null) return;
			// For a dict or array value the key was already used as the node name at start, so
			// only the key is reset here.
			if(!elementName.equals("dict") && !elementName.equals("array")) {
				pendingName = elementName;
				pendingValue = val;
				current.putValue(pendingKey, pendingName, pendingValue);
				if(valueTypes.indexOf(pendingName) == -1) {
				    valueTypes.add(pendingName);
				}
		    }
			pendingKey = null;
			pendingName = null;
			pendingValue = null;
			return;
		} else if(elementName.equals("key")) {
			// The key text is held until the next element closes and supplies its value.
			pendingKey = val;
		} else if(val == null) {
	    } else {
	    	// Bare values become children only inside arrays, not the array's own text at its end;
	    	// each child stores its text under "ARRAY" and uses it as its name.
	    	if(current.type == 1 && !elementName.equals("array")) {
	    		PlistNode entry = new PlistNode(2);
	    		entry.keyName = val;
	    		entry.putValue("ARRAY", elementName, val);
	    		current.add(entry);
	    	}
		}
    }
}
