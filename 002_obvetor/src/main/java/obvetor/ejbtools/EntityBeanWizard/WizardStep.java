package obvetor.ejbtools.EntityBeanWizard;

import obvetor.ejbtools.QuitDialog;
import obvetor.utils.Images;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A step of the entity bean wizard other than the table selection: rows of a label and a
 * control, buttons at the bottom, shown at the place where TableFrame shows itself, and the quit
 * question when the window is closed.
 */
class WizardStep extends Frame
{
    Panel rows = new Panel( new GridLayout( 0, 2, 8, 6 ) );
    Panel buttons = new Panel( new FlowLayout( FlowLayout.CENTER, 24, 8 ) );

    WizardStep( String title )
    {
        super( title );
        setBackground( Color.lightGray );
        setLayout( new BorderLayout() );
        add( "Center", rows );
        add( "South", buttons );
        addWindowListener( new WindowAdapter()
        {
            public void windowClosing( WindowEvent event )
            {
                new QuitDialog( WizardStep.this, true ).setVisible( true );
            }
        } );
        Images.setFrameIconImage( this );
    }

    void addRow( String label, Component c )
    {
        rows.add( new Label( label ) );
        rows.add( c );
    }

    Button addButton( String label )
    {
        Button b = new Button( label );
        buttons.add( b );
        return b;
    }

    public void setVisible( boolean b )
    {
        if ( b )
        {
            pack();
            setLocation( 50, 50 );
        }
        super.setVisible( b );
    }
}
