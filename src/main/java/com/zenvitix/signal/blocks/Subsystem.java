/*
 * Subsystem wraps its own BlockDiagram and appears as one block in an outer diagram. It has one
 * entry port per InputBlock inside and an exit port when an OutputBlock is present. process hands
 * each input to the InputBlock with the matching 1-based port, runs the inner diagram in the
 * calling thread, and returns the OutputBlock's result. paintIcon widens the icon to fit the name
 * and draws a scaled preview of the inner blocks. The edit panel changes the name and a parameter
 * table, and "Open" (also Page Down) shows the inner diagram in its own window. Both the XML
 * element and the externalized stream carry the inner name, parameters, blocks and connections.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Subsystem containing a full block diagram leading to a single output signal.
 */
public class Subsystem extends Block
{
    /**
     * Subsystem minimum icon width.
     */
    static final int MIN_WIDTH = 80;

    /**
     * Version number for serialization.
     */
    static final long serialVersionUID = 2212L;

    /**
     * The inner diagram, owned by this block; the inherited blockDiagram is the outer diagram that
     * holds this block.
     */
    private final BlockDiagram DIAGRAM = new BlockDiagram();

    /**
     * One action serves the Open button, the panel key binding and, through open(), the Page Down
     * handling in keyPressed.
     */
    private final Action OPEN_ACTION = new AbstractAction( "Open" )
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            open();
        }
    };

    /**
     * Creates a new Subsystem object.
     */
    public Subsystem()
    {
        // The width is only a starting point; paintIcon resizes it to fit the name.
        super( new Rectangle( new Dimension( MIN_WIDTH, 60 ) ) );

        OPEN_ACTION.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, 0 ) );
        OPEN_ACTION.putValue( Action.SHORT_DESCRIPTION, "Opens this subsystem (Page Down)" ); // NOI18N

        // Called for its side effect: with an empty inner diagram, updatePorts(0) leaves no ports.
        getAvailablePorts();
    }

    /**
     * Creates a new Subsystem object.
     *
     * @param element Element
     */
    Subsystem( Element element )
    {
        // Field setup runs first, then the inner content loads from the element; entry ports
        // follow the loaded InputBlocks the next time getAvailablePorts runs.
        this();

        ID = Integer.parseInt( element.getAttributeNS( null, "id" ), 10 );

        setLocation( element );

        DIAGRAM.setElement( element );
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#copy(int)
     */
    @Override
    Block copy( int id )
    {
        // Parameters are copied one by one. Blocks are handed to addBlock, which copies them;
        // connections are copied here, waypoints included.
        Subsystem out = new Subsystem();
        out.ID = id;
        out.DIAGRAM.name = DIAGRAM.name;

        // Each parameter is built anew, so the two diagrams hold distinct Parameter objects.
        DIAGRAM.PARS.forEach( par -> out.DIAGRAM.PARS.add( new BlockDiagram.Parameter( par ) ) );

        DIAGRAM.BLOCKS.values().forEach( ( block ) ->
        {
            out.DIAGRAM.addBlock( block );
        } );
        DIAGRAM.CONNS.forEach( ( conn ) ->
        {
            final Connection copy = new Connection( conn.getSource(), conn.getTarget(), conn.getPortID() );
            conn.WAYPOINTS.forEach( ( waypoint ) -> copy.WAYPOINTS.add( new Connection.Waypoint( waypoint.x, waypoint.y ) ) );
            out.DIAGRAM.addConnection( copy );
        } );

        return out;
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#firePortEvent(com.zenvitix.signal.blocks.Block.Port)
     */
    @Override
    void firePortEvent( Port port )
    {
        // no port event listeners for Subsystem
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#getAvailablePorts()
     */
    @Override
    List<Port> getAvailablePorts()
    {
        LOGGER.logp( Level.FINEST, Subsystem.class.getName(), "getAvailablePorts",
                "Getting " + this + " available ports." );

        // Entry ports are recounted on every call. Two InputBlocks inside give ports "1" and "2",
        // and adding a third inside shows up on the next call.
        int n = 0;
        for( Block block : DIAGRAM.BLOCKS.values() )
        {
            if( block instanceof InputBlock )
            {
                n++;
            }
        }

        updatePorts( n );

        return super.getAvailablePorts();
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#getElementName()
     */
    @Override
    String getElementName()
    {
        return "subsystem";
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#getToolTipText()
     */
    @Override
    public String getToolTipText()
    {
        // Shows the inner diagram's name once placed in a diagram; otherwise the generic label.
        return blockDiagram != null && !DIAGRAM.name.isEmpty() ? DIAGRAM.name : "Subsystem";
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#hasEntryPorts()
     */
    @Override
    boolean hasEntryPorts()
    {
        // Agrees with the count in getAvailablePorts: entry ports exist exactly when an InputBlock
        // is inside.
        for( Block block : DIAGRAM.BLOCKS.values() )
        {
            if( block instanceof InputBlock )
            {
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#hasExitPort()
     */
    @Override
    boolean hasExitPort()
    {
        // The exit port exists only while an OutputBlock is inside, matching the one process looks
        // for.
        for( Block block : DIAGRAM.BLOCKS.values() )
        {
            if( block instanceof OutputBlock )
            {
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#keyPressed(java.awt.event.KeyEvent)
     */
    @Override
    public void keyPressed( KeyEvent event )
    {
        super.keyPressed( event );

        // Acts only if the inherited handling left the key unconsumed and this block is selected.
        if( event.isConsumed() || !isSelected() )
        {
            return;
        }

        switch( event.getKeyCode() )
        {
            case KeyEvent.VK_PAGE_DOWN:
                open();
                event.consume();
                break;

            default:
                break;
        }
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#makeElement(org.w3c.dom.Document)
     */
    @Override
    Element makeElement( Document document )
    {
        // The inner diagram builds the element, which is renamed into the block namespace under
        // "subsystem" before id and bounds are added. renameNode may return a different node, so
        // its result is used.
        Element out = DIAGRAM.makeElement( document );
        out = (Element)document.renameNode( out, "http://www.blocklib.example/ns/2009/BlockLib", getElementName() );
        out.setAttributeNS( null, "id", Integer.toString( ID ) );
        out.setIdAttributeNS( null, "id", true );
        out.appendChild( makeBoundsElement( document ) );

        return out;
    }

    /**
     * Open this Subsystem for editing.
     */
    void open()
    {
        // The window is built once and reused, parented on the outer diagram's window;
        // blockDiagram must be non-null on first open.
        if( DIAGRAM.diagramGUI == null )
        {
            DIAGRAM.diagramGUI = new BlockDiagramGUI( DIAGRAM, blockDiagram.diagramGUI );
        }

        // The title is refreshed on every open, since the name may have changed.
        DIAGRAM.diagramGUI.updateTitle();
        DIAGRAM.diagramGUI.setVisible( true );

        DIAGRAM.requestFocusInWindow();
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
     */
    @Override
    public void paintIcon( Component component, Graphics graphics, int x, int y )
    {
        final Graphics2D g = (Graphics2D)graphics.create();

        // change size based on text length
        final String TEXT = getToolTipText();
        final TextLayout LAYOUT = new TextLayout( ( TEXT.isEmpty() ? "<...>" : TEXT ), font, g.getFontRenderContext() );

        final float MARGIN = font.getSize2D() / 2;
        final Dimension SIZE = getSize();
        // The margin is half the font size on each side, with a minimum of 80. A 12 pt font with a
        // 100 px advance gives 112; a 50 px advance gives 62, raised to 80.
        SIZE.width = Math.max( MIN_WIDTH, (int)( LAYOUT.getVisibleAdvance() + 2 * MARGIN ) );
        // Resizing before the inherited paint makes the base outline use the new width.
        setSize( SIZE );

        super.paintIcon( component, graphics, x, y );
        g.setColor( component.getForeground() );
        g.setRenderingHints( Skin.RENDERING_HINTS );

        if( !DIAGRAM.BLOCKS.isEmpty() )
        {
            // draw entire contained BlockDiagram as preview
            final AffineTransform TRANSFORM = g.getTransform();
            final Dimension PREFERRED_SIZE = DIAGRAM.getPreferredSize();
            // Leaves room for the label, whose baseline sits at y + 55; a 12 pt font leaves a 43
            // px preview.
            final float HEIGHT = 55.0F - font.getSize2D();
            // The smaller ratio fits both dimensions. A zero preferred width or height makes the
            // ratio infinite, which falls back to 1.0.
            DIAGRAM.scale = Math.min( SIZE.width * 1.0 / PREFERRED_SIZE.width, HEIGHT / PREFERRED_SIZE.height );
            DIAGRAM.scale = Double.isFinite( DIAGRAM.scale ) ? DIAGRAM.scale : 1.0;

            // Clips to the same rounded outline so the preview cannot spill past the icon corners.
            g.setClip( new RoundRectangle2D.Double( x, y, SIZE.width, HEIGHT, cornerRadius, cornerRadius ) );

            g.transform( new AffineTransform( 1.0F, 0.0F, 0.0F, 1.0F, x, y ) );

            // Clears the inner selection, so no selection highlight shows in the preview; this
            // also changes the inner diagram's state.
            DIAGRAM.selectAll( false );
            DIAGRAM.paintComponent( g );

            g.setTransform( TRANSFORM );
            g.setClip( null );

            // The scale goes back to 1.0 so the inner diagram's own window draws at full size.
            DIAGRAM.scale = 1.0;
        }

        LAYOUT.draw( g, x + MARGIN, y + 55 );

        g.dispose();
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#populateEditPanel(javax.swing.JPanel)
     */
    @Override
    void populateEditPanel( JPanel panel )
    {
        final JTextField NAME_TEXT_FIELD = new JTextField( DIAGRAM.name, 10 );

        final FocusListener NAME_LISTENER = new FocusAdapter()
        {
            @Override
            public void focusLost( FocusEvent focusEvent )
            {
                // Each commit trims the name and reprocesses the inner diagram.
                DIAGRAM.setName( NAME_TEXT_FIELD.getText().trim() );
                DIAGRAM.process();
            }
        };

        NAME_TEXT_FIELD.addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyReleased( KeyEvent keyEvent )
            {
                // The focus listener is called with a null event, so it must not use its argument.
                // The name is committed on every released key, once the typed character is in the
                // field, and again on focus loss.
                NAME_LISTENER.focusLost( null );
            }
        } );
        NAME_TEXT_FIELD.addFocusListener( NAME_LISTENER );

        final AbstractTableModel MODEL = new AbstractTableModel()
        {
            @Override
            public int getColumnCount()
            {
                return 2;
            }

            @Override
            public String getColumnName( int column )
            {
                switch( column )
                {
                    case 0:
                        return "name";

                    case 1:
                        return "value";

                    default:
                        throw new AssertionError( "Unsupported column: " + column );
                }
            }

            @Override
            public int getRowCount()
            {
                // The row count is read live from the parameter list, so the table follows adds
                // and deletes.
                return DIAGRAM.PARS.size();
            }

            @Override
            public Object getValueAt( int row, int column )
            {
                switch( column )
                {
                    case 0:
                        return DIAGRAM.PARS.get( row ).getName();

                    case 1:
                        return DIAGRAM.PARS.get( row ).getValue();

                    default:
                        throw new AssertionError( "Unsupported column: " + column );
                }
            }

            @Override
            public boolean isCellEditable( int row, int column )
            {
                return true;
            }

            @Override
            public void setValueAt( Object value, int row, int column )
            {
                final BlockDiagram.Parameter PAR = DIAGRAM.PARS.get( row );
                switch( column )
                {
                    case 0:
                        // Example: "3 gain-x" loses the leading digits to become " gain-x", then
                        // every non-word character, giving "gainx".
                        String name = (String)value;
                        name = name.replaceFirst( "^\\d+", "" ); // NOI18N
                        name = name.replaceAll( "[^\\w]", "" ); // NOI18N

                        // After cleaning, the name holds only word characters, so matches compares
                        // it literally. Re-entering a row's current name also counts as a
                        // duplicate, and the edit is dropped without a table update.
                        for( BlockDiagram.Parameter parameter : DIAGRAM.PARS )
                        {
                            if( parameter.getName().matches( name ) )
                            {
                                return; // no duplicate names allowed
                            }
                        }

                        // The parameter is replaced rather than changed in place, keeping its
                        // value.
                        DIAGRAM.PARS.set( row, new BlockDiagram.Parameter( name, PAR.getValue() ) );
                        break;

                    case 1:
                        // The name is kept; only the parsed value changes.
                        DIAGRAM.PARS.set( row, new BlockDiagram.Parameter( PAR.getName(), Num.parseDouble( (String)value ) ) );
                        break;

                    default:
                        throw new AssertionError( "Unsupported column: " + column );
                }

                fireTableCellUpdated( row, column );
            }
        };

        final JTable TABLE = new JTable( MODEL );
        MODEL.addTableModelListener( ( TableModelEvent e ) ->
        {
            switch( e.getType() )
            {
                default:
                    return;
            }
        } );
        // A single interval keeps the selected rows contiguous, so one fireTableRowsDeleted range
        // covers them.
        TABLE.setSelectionMode( ListSelectionModel.SINGLE_INTERVAL_SELECTION );
        TABLE.setSurrendersFocusOnKeystroke( true );

        // delete action
        final Action REMOVE_ACTION = new AbstractAction( "Delete" )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                final int[] ROWS = TABLE.getSelectedRows();

                switch( ROWS.length )
                {
                    case 0:
                        break;

                    default:
                        // Removing from the highest index down keeps the lower indices valid: for
                        // rows {2, 4}, index 4 goes before index 2.
                        Arrays.sort( ROWS );
                        for( int i = ROWS.length - 1; i >= 0; i-- )
                        {
                            DIAGRAM.PARS.remove( ROWS[i] );
                        }
                        setEnabled( !DIAGRAM.PARS.isEmpty() );
                        // The casts need the panel to sit in a Window; packing shrinks it to fit
                        // the remaining rows.
                        MODEL.fireTableRowsDeleted( ROWS[0], ROWS[ROWS.length - 1] );
                        ( (Window)panel.getTopLevelAncestor() ).pack();
                }
            }
        };
        REMOVE_ACTION.setEnabled( !DIAGRAM.PARS.isEmpty() ); // check it right away

        final JButton OPEN_BUTTON = new JButton( OPEN_ACTION );
        OPEN_BUTTON.setDefaultCapable( true );
        OPEN_BUTTON.requestFocusInWindow();

        final JPanel OPEN_NAME_PANEL = new JPanel();
        OPEN_NAME_PANEL.setOpaque( false );
        OPEN_NAME_PANEL.add( OPEN_BUTTON );
        OPEN_NAME_PANEL.add( new JLabel( "name" ) ); // NOI18N
        OPEN_NAME_PANEL.add( NAME_TEXT_FIELD );

        final JPanel ADD_REMOVE_PANEL = new JPanel();
        ADD_REMOVE_PANEL.setOpaque( false );
        ADD_REMOVE_PANEL.add( new JButton( new AbstractAction( "Add" )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The new row's index is the old count; it starts with an empty name and NaN
                // value, and its name cell is opened for editing once the table has focus.
                final int ROW = MODEL.getRowCount();
                DIAGRAM.PARS.add( new BlockDiagram.Parameter( "", Double.NaN ) ); // NOI18N
                REMOVE_ACTION.setEnabled( true );
                MODEL.fireTableRowsInserted( ROW, ROW );
                ( (Window)panel.getTopLevelAncestor() ).pack();

                if( TABLE.requestFocusInWindow() )
                {
                    TABLE.editCellAt( ROW, 0, null );
                }
            }
        } ) );
        ADD_REMOVE_PANEL.add( new JButton( REMOVE_ACTION ) );

        final JPanel PAR_NORTH_PANEL = new JPanel( new BorderLayout() );
        PAR_NORTH_PANEL.setBorder( Skin.getBorder( "Parameters" ) ); // NOI18N
        PAR_NORTH_PANEL.setOpaque( false );
        PAR_NORTH_PANEL.add( TABLE.getTableHeader(), BorderLayout.PAGE_START );
        PAR_NORTH_PANEL.add( TABLE, BorderLayout.CENTER );
        PAR_NORTH_PANEL.add( ADD_REMOVE_PANEL, BorderLayout.PAGE_END );

        panel.setBorder( Skin.getBorder( "Subsystem" ) ); // NOI18N
        panel.setLayout( new BorderLayout() );
        panel.add( OPEN_NAME_PANEL, BorderLayout.PAGE_START );
        panel.add( PAR_NORTH_PANEL, BorderLayout.CENTER );

        final ActionMap ACTION_MAP = panel.getActionMap();
        ACTION_MAP.put( "openAction", OPEN_ACTION );

        // WHEN_IN_FOCUSED_WINDOW lets Page Down open the subsystem from any component in the edit
        // window.
        final InputMap INPUT_MAP = panel.getInputMap( JPanel.WHEN_IN_FOCUSED_WINDOW );
        INPUT_MAP.put( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, 0 ), "openAction" );
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#process(java.util.List)
     */
    @Override
    Data process( List<Data> input )
    {
        if( DIAGRAM.SIGNAL_EVENT_LISTENERS.isEmpty() )
        {
        }

        for( Block block : DIAGRAM.BLOCKS.values() )
        {
            if( block instanceof InputBlock )
            {
                final InputBlock INPUT_BLOCK = (InputBlock)block;

                // InputBlock ports are 1-based. With two inputs, an InputBlock on port 3 ends
                // processing with null before the inner run, while InputBlocks already visited
                // keep the data set on them.
                if( INPUT_BLOCK.port > input.size() )
                {
                    return null;
                }

                INPUT_BLOCK.setData( input.get( INPUT_BLOCK.port - 1 ) );
            }
        }

        // Runs only after every InputBlock has received its data, and in this thread, so the
        // OutputBlock below holds this run's result.
        DIAGRAM.new ProcessTask().run();

        // Only the first OutputBlock found in BLOCKS iteration order supplies the result.
        for( Block block : DIAGRAM.BLOCKS.values() )
        {
            if( block instanceof OutputBlock )
            {
                return block.process( null );
            }
        }

        // Null when the inner diagram has no OutputBlock.
        return null;
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException
    {
        super.readExternal( input );

        // Mirrors writeExternal: name, parameters, blocks, then connections.
        DIAGRAM.name = input.readUTF();
        // The casts rely on writeExternal having written plain lists in this order.
        DIAGRAM.PARS.addAll( (List<BlockDiagram.Parameter>)input.readObject() );
        ( (List<Block>)input.readObject() ).forEach( block -> DIAGRAM.addBlock( block ) );
        ( (List<Connection>)input.readObject() ).forEach( conn -> DIAGRAM.addConnection( conn ) );
    }

    /* (non-Javadoc)
     * @see com.zenvitix.signal.blocks.Block#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal( ObjectOutput output ) throws IOException
    {
        super.writeExternal( output );

        // The order here must match readExternal. Each collection is copied into an ArrayList,
        // which readExternal casts back to List.
        output.writeUTF( DIAGRAM.name );
        output.writeObject( new ArrayList<>( DIAGRAM.PARS ) );
        output.writeObject( new ArrayList<>( DIAGRAM.BLOCKS.values() ) );
        output.writeObject( new ArrayList<>( DIAGRAM.CONNS ) );
    }

    /**
     * Update subsystem number of ports.
     *
     * @param numberOfPorts number of block ports.
     */
    final void updatePorts( int numberOfPorts )
    {
        LOGGER.fine( "Updating " + this + " number of ports: " + numberOfPorts );

        // dispose surplus ports
        final Set<Port> REMOVALS = new HashSet<>();
        // Unlike StoreBlock there is no clamp, so zero InputBlocks removes every port and their
        // outer connections.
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

        // Returning here for zero ports also avoids dividing by zero below.
        if( numberOfPorts < 1 )
        {
            return;
        }

        // No early return on an unchanged count, so ports are re-laid each call. A 60 px icon with
        // 2 ports gives DELTA 30 and y0 15, so the ports sit at 15 and 45.
        final int DELTA = getIconHeight() / numberOfPorts;
        int y0 = DELTA / 2;

        // position existing ports and add new ones
        for( int i = 0; i < numberOfPorts; i++ )
        {
            // align entry ports
            final Point P = new Point( 0, y0 + DELTA * i );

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
}
