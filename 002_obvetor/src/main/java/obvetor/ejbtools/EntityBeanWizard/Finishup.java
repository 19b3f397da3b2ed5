/*
 * Ends the entity bean wizard: asks for the bean class name, its package and an output folder,
 * which defaults to the working directory. It checks these, calls the table frame's generator for
 * the table given by setTableName and lists the files written. setPrev and setTableName must be
 * called before the buttons are used, because Previous shows prev and Finish passes tableName.
 * Errors in the input or while writing are shown as a message and leave the step open.
 */
package obvetor.ejbtools.EntityBeanWizard;

import obvetor.ejbtools.Message;

import java.awt.Button;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.lang.model.SourceVersion;

/**
 * Last step of the entity bean wizard: asks for the bean name, its package and the output
 * folder, then has the table frame's Generator write the bean's files there.
 */
public class Finishup extends WizardStep
{
    TableFrame tableFrame;
    Frame prev;
    String tableName;
    TextField beanName = new TextField( 30 );
    TextField packageName = new TextField( 30 );
    TextField folder = new TextField( System.getProperty( "user.dir" ), 30 );
    Button prevButton, finishButton;

    public Finishup( TableFrame tableFrame )
    {
        super( "Entity Bean Generation" );
        this.tableFrame = tableFrame;
        addRow( "Bean name", beanName );
        addRow( "Package", packageName );
        addRow( "Output folder", folder );
        prevButton = addButton( "<< Previous" );
        finishButton = addButton( "Finish" );
        EvtListener lsnr = new EvtListener();
        prevButton.addActionListener( lsnr );
        finishButton.addActionListener( lsnr );
    }

    public void setPrev( Frame prev )
    {
        this.prev = prev;
    }

    public void setTableName( String tableName )
    {
        this.tableName = tableName;
    }

    class EvtListener implements ActionListener
    {
        public void actionPerformed( ActionEvent event )
        {
            // Previous hides this step and shows the earlier one; every other source is Finish.
            if ( event.getSource() == prevButton )
            {
                prev.setVisible( true );
                setVisible( false );
            }
            else
                finish();
        }
    }

    void finish()
    {
        String bean = beanName.getText().trim();
        String pkg = packageName.getText().trim();
        String error = null;
        // SourceVersion.isName also accepts qualified names and rejects keywords, so the dot test
        // is needed: "my.Bean" passes isName but fails here, "Order-Item" fails isName, and an
        // empty package is allowed. Only the first failed check is reported.
        if ( !SourceVersion.isName( bean ) || bean.indexOf( '.' ) >= 0 )
            error = "Please enter the bean name, a Java class name without package";
        else if ( !pkg.equals( "" ) && !SourceVersion.isName( pkg ) )
            error = "Please enter a Java package name, or none";
        else if ( tableFrame.getPrimaryKeyCount() == 0 )
            error = "Please mark at least one column as primary key";
        if ( error != null )
        {
            new Message( this, "Bean information missing", error ).setVisible( true );
            return;
        }
        Vector files;
        try {
            // The generator returns the files it wrote as a Vector of File objects; an IOException
            // leaves the step open so the folder can be changed and Finish tried again.
            files = tableFrame.generator.generate( tableName, bean, pkg, new File( folder.getText().trim() ) );
        }
        catch( IOException e )
        {
            new Message( this, "Error writing files", "Could not write the bean: " + e ).setVisible( true );
            return;
        }
        StringBuffer sb = new StringBuffer( "Entity bean " + bean + " for table " + tableName + " written:" );
        for ( int i = 0; i < files.size(); i++ )
            sb.append( "\n\t" ).append( ((File)files.elementAt( i )).getPath() );
        new Message( this, "Entity bean generated", sb.toString() ).setVisible( true );
    }
}
