/*
 * StoreBlock is a sink that collects the signals arriving on its input ports and writes them
 * together to one file through Signal.store. Its input ports grow and shrink with use:
 * addConnection grows the list to reach a port ID, getAvailablePorts adds one port when the
 * inherited query finds none free, and removeSuperfluousPorts trims the trailing free ports. All
 * three go through updatePorts, which keeps the count within 1 to 99 and spaces the ports evenly
 * down the left edge. The file path is saved in the XML "file" attribute and in the externalized
 * stream.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.signal.Signal;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Block connected to store signal time-series in a signals file.
 */
class StoreBlock extends Block
{
    /**
     * Version number for serialization.
     */
    static final long serialVersionUID = 2212L;

    /**
     * Target of process; the null checks in makeElement, getToolTipText and paintIcon fall back to
     * an empty attribute or default text.
     */
    private File file;

    /**
     * Creates a new StoreBlock object.
     */
    public StoreBlock()
    {
        // A relative File resolves against the process working directory when it is written.
        this( new File( "output.asz" ) );
    }

    /**
     * Creates a new StoreBlock object.
     *
     * @param file file to store signal time-series in
     */
    StoreBlock( File file )
    {
        super( new Rectangle( new Dimension( 60, 60 ) ) );

        this.file = file;

        // Starts with a single input port, "1".
        updatePorts( 1 );
    }

    /**
     * Creates a new StoreBlock object.
     *
     * @param element Element
     */
    StoreBlock( Element element )
    {
        // The path comes from the "file" attribute that makeElement writes; ports beyond the first
        // appear later, as addConnection sees higher port IDs.
        this( new File( element.getAttributeNS( null, "file" ) ) );

        // Parsed as decimal; a missing or non-numeric id throws NumberFormatException.
        ID = Integer.parseInt( element.getAttributeNS( null, "id" ) );

        setLocation( element );
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#addConnection(com.zenvitix.signal.blocks.Block.Connection)
     */
    @Override
    boolean addConnection( Connection conn )
    {
        LOGGER.logp( Level.FINE, StoreBlock.class.getName(), "addConnection",
                "Adding " + this + " connection: " + conn );

        // Port IDs are the 1-based strings made in updatePorts. With one port, a connection to "3"
        // calls updatePorts(3), creating ports "2" and "3" before the inherited method attaches
        // it; IDs above 99 stay capped.
        final int PORT = Integer.parseInt( conn.getPortID() );

        if( PORT > PORTS.size() )
        {
            updatePorts( PORT );
        }

        return super.addConnection( conn );
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#copy(int)
     */
    @Override
    Block copy( int id )
    {
        // The copy shares the file reference but starts with one unconnected port, whatever this
        // block has.
        StoreBlock out = new StoreBlock( file );
        out.ID = id;

        return out;
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#firePortEvent(com.zenvitix.signal.blocks.Block.Port)
     */
    @Override
    void firePortEvent( Port port )
    {
        // do nothing as this listener mechanism is not used for StoreBlocks
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#getAvailablePorts()
     */
    @Override
    List<Port> getAvailablePorts()
    {
        LOGGER.logp( Level.FINEST, StoreBlock.class.getName(), "getAvailablePorts",
                "Getting " + this + " available ports." );

        final List<Port> OUT = super.getAvailablePorts();

        // When every port is connected, one more is added and the query repeated. With two
        // connected ports, updatePorts(3) makes port "3", which the second call returns. At 99
        // ports the clamp prevents growth and the second query is empty again.
        if( OUT.isEmpty() )
        {
            updatePorts( PORTS.size() + 1 );

            return super.getAvailablePorts();
        }
        else
        {
            return OUT;
        }
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#getElementName()
     */
    @Override
    String getElementName()
    {
        return "store-block";
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#getToolTipText()
     */
    @Override
    public String getToolTipText()
    {
        // Failure and warning states show the inherited status text; otherwise the full path is
        // shown once the block sits in a diagram.
        switch( status )
        {
            case FAILURE:
            case WARNING:
                return super.getToolTipText();

            default:
                return blockDiagram != null && file != null ? file.getAbsolutePath() : "Store Signals";
        }
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#hasExitPort()
     */
    @Override
    boolean hasExitPort()
    {
        // A sink: process returns null, so there is nothing to route out.
        return false;
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#makeElement(org.w3c.dom.Document)
     */
    @Override
    Element makeElement( Document document )
    {
        final Element out = document.createElementNS( "http://www.blocklib.example/ns/2009/BlockLib", getElementName() );

        out.setAttributeNS( null, "id", Integer.toString( ID ) );
        // Registering id as an ID attribute lets Document.getElementById find this element.
        out.setIdAttributeNS( null, "id", true );

        out.setAttributeNS( null, "file", ( file == null ? "" : file.getAbsolutePath() ) );
        // Records the current port count, trailing free port included.
        out.setAttributeNS( null, "number-of-entries", Integer.toString( PORTS.size() ) );

        out.appendChild( makeBoundsElement( document ) );

        return out;
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
     */
    @Override
    public void paintIcon( Component component, Graphics graphics, int x, int y )
    {
        // The base icon is painted first, then the overlay on a copy of the context, so transform
        // and colour changes do not leak to the caller.
        super.paintIcon( component, graphics, x, y );

        final Graphics2D g = (Graphics2D)graphics.create();
        g.setColor( component.getForeground() );
        g.setRenderingHints( Skin.RENDERING_HINTS );

        final AffineTransform TRANSFORM = g.getTransform();
        // Shifts the origin 15 px into the icon; the outline below spans x 5 to 25 and y 0 to 25
        // in that space.
        TRANSFORM.translate( x + 15, y + 15 );
        g.setTransform( TRANSFORM );

        g.setStroke( STROKES[1] );
        final Path2D.Double PATH = new Path2D.Double();

        // document outline with a cut-off corner
        PATH.moveTo( 5.0, 0.0 );
        PATH.lineTo( 5.0, 25.0 );
        PATH.lineTo( 25.0, 25.0 );
        PATH.lineTo( 25.0, 8.0 );
        PATH.lineTo( 17.0, 0.0 );
        PATH.closePath();

        g.draw( PATH );

        g.setFont( font );
        String label = ( file == null ? "Store" : file.getName() );
        final FontMetrics METRICS = g.getFontMetrics();

        int length = label.length();
        // Drops one more character per pass and appends "..." until the label fits the icon width.
        while( METRICS.stringWidth( label ) > getIconWidth() )
        {
            length--;
            label = label.substring( 0, length ) + "...";
        }

        // x = 15 in translated space is 30 px from the icon edge, the middle of the 60 px icon;
        // baseline 40 lands at y + 55.
        g.drawString( label, 15.0F - METRICS.stringWidth( label ) / 2.0F, 40.0F );

        g.dispose();
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#populateEditPanel(javax.swing.JPanel)
     */
    @Override
    void populateEditPanel( JPanel panel )
    {
        // Shows the path as entered, not the absolute form used in the XML.
        final JTextField FILE_TEXT_FIELD = new JTextField( file == null ? "" : file.getPath(), 30 );
        // Commits the text to file and announces the edit; it ignores its event, so it can also be
        // run with null.
        final ActionListener LISTENER = ( ActionEvent e ) ->
        {
            final String NAME = FILE_TEXT_FIELD.getText();
            file = new File( NAME );
            fireEdit();
        };
        FILE_TEXT_FIELD.addActionListener( LISTENER );
        FILE_TEXT_FIELD.addFocusListener( new FocusAdapter()
        {
            @Override
            public void focusLost( FocusEvent evt )
            {
                // Commits on focus loss too, so leaving the field without pressing Enter still
                // keeps the text.
                LISTENER.actionPerformed( null );
            }
        } );
        FILE_TEXT_FIELD.setToolTipText( "" ); // NOI18N
        FILE_TEXT_FIELD.setSize( FILE_TEXT_FIELD.getPreferredSize() );

        panel.setBorder( Skin.getBorder( "Store Signals" ) ); // NOI18N
        panel.add( new JLabel( "file" ) ); // NOI18N
        panel.add( FILE_TEXT_FIELD );
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#process(java.util.List)
     */
    @Override
    Data process( List<Data> input )
    {
        final List<Signal> SIGNALS = new ArrayList<>();

        for( int i = 0; i < input.size(); i++ )
        {
            final Data DATA = input.get( i );

            // Inputs that carry no signal are skipped, so nothing is written when no input has
            // one.
            if( DATA.containsSignal() )
            {
                SIGNALS.add( DATA.SIGNAL );
            }
        }

        if( !SIGNALS.isEmpty() )
        {
            try
            {
                Signal.store( file, SIGNALS );
            }
            catch( Exception exception )
            {
                // Store failures surface unchecked, as IllegalStateException keeping the original
                // cause.
                throw new IllegalStateException( exception );
            }
        }

        return null;
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        super.readExternal( in );
        // Must read in writeExternal's order: inherited state first, then the UTF path.
        file = new File( in.readUTF() );
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#removeSuperfluousPorts()
     */
    @Override
    boolean removeSuperfluousPorts()
    {
        LOGGER.fine( "Removing " + this + " superfluous ports." );

        int nPorts = 0;
        // Walks down from the last port and stops at the first connected one, leaving nPorts at
        // the lowest index of the trailing free run. For [connected, connected, free, free] it
        // ends at 2, and updatePorts(2) keeps the two connected ports. Index 0 is never checked,
        // so at least one port stays.
        for( int i = PORTS.size() - 1; i > 0; i-- )
        {
            if( !PORTS.get( i ).isAvailable() )
                break;
            else
                nPorts = i;
        }

        // True only when trailing free ports were found and a trim was asked for.
        final boolean OUT = nPorts > 0;

        if( OUT )
        {
            updatePorts( nPorts );
        }

        return OUT;
    }

    /**
     * Update <code>StoreBlock</code> number of ports.
     *
     * @param numberOfPorts number of <code>StoreBlock</code> ports.
     */
    final void updatePorts( int numberOfPorts )
    {
        LOGGER.fine( "Updating " + this + " number of ports: " + numberOfPorts );

        // guard number of ports
        numberOfPorts = Math.min( Math.max( 1, numberOfPorts ), 99 );

        if( numberOfPorts == PORTS.size() )
        {
            // An unchanged count also skips the re-layout below.
            return;
        }

        // dispose surplus ports
        final Set<Port> REMOVALS = new HashSet<>();
        for( int i = numberOfPorts; i < PORTS.size(); i++ )
        {
            final Port PORT = PORTS.get( i );
            final Connection CONN = PORT.getConnection();

            if( blockDiagram != null && CONN != null )
            {
                blockDiagram.removeConnection( CONN );
            }

            REMOVALS.add( PORT );
        }

        for( Port removal : REMOVALS )
        {
            PORTS.remove( removal );
        }

        // Integer spacing: a 60 px icon with 3 ports gives dy 20 and y0 10, so the ports sit at y
        // 10, 30 and 50.
        int dy = getIconHeight() / numberOfPorts;
        int y0 = dy / 2;

        // position existing ports and add new ones
        for( int i = 0; i < numberOfPorts; i++ )
        {
            final Point P = new Point( 0, y0 + dy * i );

            if( i < PORTS.size() )
            {
                // set port location
                PORTS.get( i ).setLocation( P );
            }
            else
            {
                // add new port
                PORTS.add( new Block.Port( Integer.toString( i + 1 ), P ) );
            }
        }
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal( ObjectOutput out ) throws IOException
    {
        super.writeExternal( out );
        // Writes the path as stored, which readExternal wraps back into a File.
        out.writeUTF( file.getPath() );
    }
}
