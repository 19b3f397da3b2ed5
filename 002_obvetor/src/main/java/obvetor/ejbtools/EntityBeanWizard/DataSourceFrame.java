/*
 * Starts the entity bean wizard with a window that asks for the JDBC driver class, URL, user and
 * password. Next builds a connection pool from the driver and the URL and hands it, together with
 * the credentials, to the table selection step. Only if that succeeds does the table step replace
 * this window; otherwise an error message is shown and this step stays open.
 */
package obvetor.ejbtools.EntityBeanWizard;

import obvetor.ejbtools.Message;
import obvetor.jdbc.DsConnectionPool;

import java.awt.Button;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * First step and start of the entity bean wizard: connects to the database through a JDBC driver
 * and shows the table selection step for it.
 *
 * Usage: java obvetor.ejbtools.EntityBeanWizard.DataSourceFrame
 */
public class DataSourceFrame extends WizardStep
{
    TextField driver = new TextField( 40 );
    TextField url = new TextField( 40 );
    TextField username = new TextField( 20 );
    TextField password = new TextField( 20 );
    Button next;
    /**
     * The table step is built once, when this frame is constructed, and the same instance is shown
     * every time Next succeeds.
     */
    TableFrame tableFrame = new TableFrame( this );

    public DataSourceFrame()
    {
        super( "Entity Bean Data Source" );
        password.setEchoChar( '*' );
        addRow( "JDBC driver class", driver );
        addRow( "JDBC URL", url );
        addRow( "User", username );
        addRow( "Password", password );
        next = addButton( "Next >>" );
        next.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent event )
            {
                next_ActionPerformed();
            }
        } );
    }

    void next_ActionPerformed()
    {
        try {
            // The driver and URL are trimmed; the user and password are passed exactly as typed.
            DsConnectionPool pool = new DsConnectionPool( driver.getText().trim(), url.getText().trim() );
            tableFrame.setDataSource( pool, username.getText(), password.getText() );
        }
        catch( Exception e )
        {
            // Any exception from building the pool or from setDataSource lands here, and the
            // wizard stays on this step.
            new Message( this, "Connection error", "Could not connect to the database: " + e ).setVisible( true );
            return;
        }
        tableFrame.setVisible( true );
        setVisible( false );
    }

    public static void main( String args[] )
    {
        new DataSourceFrame().setVisible( true );
    }
}
