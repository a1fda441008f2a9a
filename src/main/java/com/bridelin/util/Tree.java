package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Vector;

/**
 * Helper class to represent a hierarchy of objects.
 */
public class Tree {

    /**
     * m_children is created on the first addChild, so null means no children.
     */
    private Vector m_children;
    private Object m_node;
    private Tree m_parent;
    
    /**
     * Creates an empty Tree.
     * No node and no parent; use the other constructor for a real node.
     */
    public Tree() {
    }
    
    /**
     * Creates an interal node representation.
     * @param p_node The actual node.
     * @param p_parent The parent Tree or null for the root node.
     */
    public Tree(Object p_node, Tree p_parent) {
        m_node = p_node;
        m_parent = p_parent;
    }
    
    /**
     * Returns the node object.
     */
    public Object getNode() {
        return m_node;
    }
    
    /**
     * The child gets this Tree as its parent and is returned so callers can add beneath it.
     */
    public Tree addChild(Object p_node) {
        if (m_children == null) {
            m_children = new Vector();
        }
        Tree l_child = new Tree(p_node, this);
        m_children.add(l_child);
        return l_child;
    }
    
    /**
     * A new array is returned on each call. It is empty, never null, when there are no children.
     */
    public Tree[] getChildren() {
        if (m_children == null) {
            return new Tree[0];
        }
        return (Tree[]) m_children.toArray(new Tree[0]);
    }
    
    public Tree getParent() {
        return m_parent;
    }
    
    private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/Tree.java,v 42.0 2003/12/05 01:58:36 devuser1 Exp $");
}
