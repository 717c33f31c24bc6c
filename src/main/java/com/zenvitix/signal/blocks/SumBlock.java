package com.zenvitix.signal.blocks;

import com.zenvitix.signal.Signal;

import org.w3c.dom.Element;

/**
 * Block summing its input signals.
 */
class SumBlock extends MathBlock
{
    /**
     * Version number for serialization.
     */
    static final long serialVersionUID = 2212L;

    /**
     * Creates a new SumBlock object.
     */
    public SumBlock()
    {
        // MathBlock combines all inputs with ADD.
        super( Signal.Operator.ADD );
    }

    /**
     * Creates a new SumBlock object.
     *
     * @param element Element
     */
    SumBlock( Element element )
    {
        this();

        // A missing or non-numeric id throws NumberFormatException.
        ID = Integer.parseInt( element.getAttributeNS( null, "id" ), 10 );

        setLocation( element );
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#getElementName()
     */
    @Override
    String getElementName()
    {
        return "summation-block";
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#getToolTipText()
     */
    @Override
    public String getToolTipText()
    {
        // Generic label until placed in a diagram.
        if( blockDiagram == null )
        {
            return "Summation";
        }
        else
        {
            return super.getToolTipText();
        }
    }
}
