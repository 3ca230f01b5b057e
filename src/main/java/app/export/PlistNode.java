package app.export;

import java.io.File;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class is used for each node in the tree.
 * A node can be one of these types:
 *
 * root --- the root element
 * dict --- represents a dictionary (i.e.  a <dict> element)
 * array --- represents an array (i.e.  an <array> element)
 * value --- represents an array entry with a value
 */

public final class PlistNode extends DefaultMutableTreeNode {
    /** The type of the node - 0=root, 1=array, 2=array value, 3=dict*/
    public int type;

    /** The name of the key (initially set to _NONE_)*/
    public String keyName = "_NONE_";

    /**
     * This is where the key-value pairs are stored.
     */
    private Hashtable values = new Hashtable();

    public File file = null;

    public String source = null;

    /** Holds the date information, computed lazily */
	private Calendar date = null;
    
    public int index = -1;
    
    public String label = null;
    
    /** The isSelectable/selected flag */
    public boolean selected;
    
    public boolean enabled = false;
    
    /**
     * Copies the type, key name, enabled flag and the values Hashtable
     */
    @Override
    public final PlistNode clone() {
	PlistNode newNode = new PlistNode(type);
	newNode.keyName = keyName;
	// Shallow copy: the new node shares the stored value objects but not the table; children,
	// file, source and selection are not copied.
	newNode.values = ((Hashtable) this.values.clone());
	newNode.enabled = this.enabled;
	return newNode;	
    }
    
    
    public PlistNode(int type) {
    	// Nodes allow children and start unselected; the user object is null since toString
    	// returns keyName.
    	this(null, true, false);
    	this.type = type;
    }

    /** A method to check whether or not the node is of the root type */
    public final boolean isRootType() {
	if(type == 0) {
	    return true;
	}
	return false;
    }

    /** True for a node without a parent or hanging directly under the tree's root */
    public final boolean isTopLevel() {
	return getParent() == null || getParent().getParent() == null;
    }

    /** The keys of the stored key-value pairs */
    public final Enumeration getKeys() {
	return values.keys();
    }

    /** Constructs the PlistNode */
    private PlistNode(Object userObject, boolean allowsChildren, boolean isSelected) {
        super(userObject, allowsChildren);
        this.selected = isSelected;
    }

    /**
     * Sets this node's isSelected flag to the given value, and
     * also does the same for each child node ONLY IF the deep
     * parameter is TRUE
     */
    public final void setSelectedRecursive(boolean b, boolean deep) {
	selected = b;
	// Assumes every child is a PlistNode; another node type would fail the cast.
	if(!deep || children == null) return;
	Enumeration e = children.elements();
	while(e.hasMoreElements()) {
	    PlistNode node = (PlistNode) e.nextElement();
	    node.setSelectedRecursive(b, deep);
	}
    }

    @Override
    public final String toString() {
        return keyName;
    }

    @Override
    public final PlistNode getChildAt(int idx) {
	return (PlistNode) super.getChildAt(idx);
    }
    
    @Override
    public final PlistNode getParent() {
	return (PlistNode) super.getParent();
    }

    public final String getString(String key) {
	if(values.get(key) instanceof String) {
	    return (String) values.get(key);
	}
	return null;
    }

    public final int getInteger(String key) {
	if(values.get(key) instanceof Integer) {
	    return ((Integer) values.get(key)).intValue();
	}
	// Returns -1 when missing or not an Integer, so a stored -1 cannot be told apart from absence.
	return -1;
    }

    private double getDouble(String key) {
        if (values.get(key) instanceof Double) {
            return ((Double) values.get(key)).doubleValue();
        }
    	return -1.0d;
    }
    
    public final boolean getBoolean(String key) {
        if (values.get(key) instanceof Boolean) { 
            return ((Boolean) values.get(key)).booleanValue();
        }
    	return false;
    }
    
    public final void putValue(String key, String type, String value) {
	if(value == null) {
	    // A null value is stored as the string "EMPTY", which getString then returns.
	    values.put(key, "EMPTY");
	    return;
	}
	if(type.equals("string")) {
	    values.put(key, value);
	    return;
	}
	// Throws NumberFormatException on non-numeric text; unknown type names store nothing.
	if(type.equals("integer")) {
	    values.put(key, Integer.valueOf(Integer.parseInt(value)));
	    return;
	}
	if(type.equals("real")) {
	    values.put(key, Double.valueOf(Double.parseDouble(value)));
	    return;
	}
	if(type.equals("true")) {
	    values.put(key, Boolean.TRUE);
	    return;
	}
	if(type.equals("false")) {
	    values.put(key, Boolean.FALSE);
	    return;
	}
    }

    public final int getYear() {
	if(date == null) initDate();
	return date.get(Calendar.YEAR);
    }

    public final int getMonth() {
	if(date == null) initDate();
	// Calendar months are zero-based; adding 1 gives 1 for January.
	return date.get(Calendar.MONTH)+1;
    }

    public final int getDay() {
	if(date == null) initDate();
	return date.get(Calendar.DAY_OF_MONTH);
    }

    public final int getHour() {
	if(date == null) initDate();
	return date.get(Calendar.HOUR_OF_DAY);
    }

    public final int getMinute() {
	if(date == null) initDate();
	return date.get(Calendar.MINUTE);
    }

    public final int getSecond() {
	if(date == null) initDate();
	return date.get(Calendar.SECOND);
    }

    /** Computes the date from the seconds elapsed since January 1, 2001 */
    private void initDate() {
	date = Calendar.getInstance();
	date.clear();
	date.set(2001, 0, 1);
	// Fraction is truncated and counted in the default time zone; a missing key gives -1.0, one
	// second before the reference date.
	date.add(Calendar.SECOND, (int) getDouble("DateAsTimerInterval"));
    }

    public final boolean hasSource() {
	if(source != null) return true;
	return false;
    }

}
