/*
 * Holds one node of a DASL condition tree: a list of leaf Operators and a list of child
 * LogicalOperations. Same-type children are flattened into their parent as they are added, and
 * clone copies the whole subtree. normalize rewrites an AND that contains an OR into an OR of ANDs
 * by distribution. Subclasses supply getSql, which reads the operators split by
 * getStandardProperties and getInlineViewProperties.
 */
package com.bridelin.webdav.dasl.operation;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;
import com.bridelin.webdav.dasl.operator.Operator;
import com.bridelin.webdav.dasl.operator.PropertyOperator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** DASL LogicalOperation: a node of the query parse tree holding operators and child operations
 */
abstract public class LogicalOperation implements Cloneable
{
    /**
     * An AND added to an AND, or an OR added to an OR, is merged: its operators are moved here and
     * its children go back through this method, so deeper same-type levels are flattened too.
     */
    public void addOperation(LogicalOperation p_operation)
    {
        if((this instanceof OrOperation && p_operation instanceof OrOperation)
            || (this instanceof AndOperation && p_operation instanceof AndOperation))
        {
            addOperators(p_operation.getOperators());
            addOperations(p_operation.getOperations());
        }
        else
            m_operations.add(p_operation);

    }

    public void addOperations(LogicalOperation[] p_operations)
    {
        for(int i=0;i<p_operations.length;i++)
            addOperation(p_operations[i]);
    }

    public void addOperator(Operator p_operator)
    {
        m_operators.add(p_operator);
    }

    public void addOperators(Operator[] p_operators)
    {
        m_operators.addAll(Arrays.asList(p_operators));
    }

    public LogicalOperation[] getOperations()
    {
        return (LogicalOperation[])m_operations.toArray(new LogicalOperation[0]);
    }

    public Operator[] getOperators()
    {
        return (Operator[])m_operators.toArray(new Operator[0]);
    }

    public Object[] getNodes()
    {
        ArrayList l_ret=new ArrayList();
        l_ret.addAll(m_operations);
        l_ret.addAll(m_operators);
        return l_ret.toArray(new Object[0]);
    }

    public void addNode(Object p_node)
    {
        if(p_node instanceof Operator)
            addOperator((Operator)p_node);
        else if(p_node instanceof LogicalOperation)
            addOperation((LogicalOperation)p_node);
        else
            throw new IllegalStateException("invalid object");
    }

    public void resetOperators()
    {
        m_operators=new ArrayList();
    }

    public void reset()
    {
        m_operators = new ArrayList();
        m_operations = new ArrayList();
    }

    /**
     * super.clone leaves the copy pointing at the same two lists, so reset gives the copy new
     * lists before the cloned children are added, and the original tree is left unchanged.
     */
    public Object clone() throws CloneNotSupportedException
    {
        LogicalOperation l_op=(LogicalOperation)super.clone();
        l_op.reset();

        Operator[] l_opr=getOperators();
        for(int i=0;i<l_opr.length;i++)
            l_op.addOperator((Operator)l_opr[i].clone());

        LogicalOperation[] l_opn=getOperations();
        for(int i=0;i<l_opn.length;i++)
            l_op.addOperation((LogicalOperation)l_opn[i].clone());

        return l_op;
    }


    /**
     * Forms the cross product of this node's children with p_nodes, cloning each child until there
     * is one copy per node. Example: children [And(x)] and nodes [And(y), And(z)] give [And(x,y),
     * And(x,z)], because addNode merges an And into an And. An empty p_nodes with any existing
     * child fails the count check and throws.
     */
    public void cloneChildOperationsAddList(Object[] p_nodes) throws CloneNotSupportedException
    {
        LogicalOperation[] l_originalOps=getOperations();

        for(int i=0;i<p_nodes.length-1;i++)
            for(int j=0;j<l_originalOps.length;j++)
                addOperation((LogicalOperation)l_originalOps[j].clone());

        LogicalOperation[] l_newOps=getOperations();

        if(l_newOps.length != p_nodes.length*l_originalOps.length)
            throw new IllegalStateException("length mismatch");

        // copy i of original operation j sits at i*l_originalOps.length+j
        for(int i=0;i<p_nodes.length;i++)
            for(int j=0;j<l_originalOps.length;j++)
                l_newOps[i*l_originalOps.length+j].addNode(p_nodes[i]);
    }

    public boolean removeOperation(LogicalOperation p_child)
    {
        return m_operations.remove(p_child);
    }

    /**
     * Standard operators are those that are not PropertyOperators, or PropertyOperators that do
     * not allow inline views; the order of m_operators is kept.
     */
    public Operator[] getStandardProperties()
    {
        ArrayList l_ret=new ArrayList(m_operators.size());
        for(int i=0;i<m_operators.size();i++)
        {
            Operator l_op=(Operator)m_operators.get(i);
            if( !(l_op instanceof PropertyOperator) || ((PropertyOperator)l_op).allowedInInlineView()==false )
                l_ret.add(m_operators.get(i));
        }
        return (Operator[])l_ret.toArray(new Operator[0]);
    }

    /**
     * The complement of getStandardProperties, found through a HashSet of the standard ones; every
     * remaining entry is a PropertyOperator, so the array cast holds.
     */
    public PropertyOperator[] getInlineViewProperties()
    {
        Set l_standardProperties=new HashSet(Arrays.asList(getStandardProperties()));

        ArrayList l_ret=new ArrayList(m_operators.size());
        for(int i=0;i<m_operators.size();i++)
        {
            Operator l_op=(Operator)m_operators.get(i);
            if(!l_standardProperties.contains(l_op))
                l_ret.add(m_operators.get(i));
        }
        return (PropertyOperator[])l_ret.toArray(new PropertyOperator[0]);
    }

    abstract protected void getSql( DaslSqlConstructor p_cons ) throws InternalException, BadRequestException, ParseException;

    /**
     * Walks the children depth first and, at the first OR found under an AND, replaces this AND in
     * p_parent with an equivalent OR. Returns true only when this node itself was replaced, so the
     * caller rereads its children.
     */
    protected boolean normalize(LogicalOperation p_parent)
    {
        boolean l_changed=false;

        LogicalOperation[] l_ops=getOperations();
        for(int i=0;i<l_ops.length;i++)
        {
            // Example: AND(x, OR(AND(y), AND(z))) becomes OR(AND(x,y), AND(x,z)). The new OR
            // starts with one AND holding this node's operators, and the nodes of each child
            // multiply it through cloneChildOperationsAddList.
            if(this instanceof AndOperation && l_ops[i] instanceof OrOperation)
            {
                LogicalOperation l_newOr=new OrOperation();
                LogicalOperation l_newAnd=new AndOperation();

                l_newOr.addOperation(l_newAnd);
                l_newAnd.addOperators(getOperators());

                LogicalOperation[] l_formerOrs=getOperations();

                try
                {
                    for(int j=0;j<l_formerOrs.length;j++)
                        l_newOr.cloneChildOperationsAddList(l_formerOrs[j].getNodes());
                }
                catch(CloneNotSupportedException l_cnse)
                {
                    throw new IllegalStateException("LogicalOperation:133 CloneNotSupported");
                }

                // When p_parent is an OR, addOperation merges the new OR's AND groups straight
                // into it.
                p_parent.removeOperation(this);
                p_parent.addOperation(l_newOr);

                l_changed=true;
                break;
            }
            else
            {
                // A child that replaced itself has changed this node's child list, so the list is
                // reread and the scan restarts at index 0 after the increment.
                if(l_ops[i].normalize(this))
                {
                    l_ops=getOperations();
                    i=-1;
                }
            }
        }
        return l_changed;
    }

    private ArrayList m_operations=new ArrayList();
    private ArrayList m_operators=new ArrayList();

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/operation/LogicalOperation.java,v 1.3 2004/12/07 21:37:38 user2 Exp $");
}
