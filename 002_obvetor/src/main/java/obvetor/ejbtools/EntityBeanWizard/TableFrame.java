/*
 * An AWT wizard step that lets the user pick the database table an entity bean is built from.
 * setDataSource must run first: it keeps the data source and credentials and fills the drop-down
 * list with table names read from database metadata. On Next, the typed or selected table is
 * queried and each of its columns becomes a TableColumn page. Those pages are chained by prev/next
 * links between this frame and the shared Finishup step, and then the first column page is shown.
 * Previous returns to the frame given at construction, while Exit and closing the window both open
 * a QuitDialog.
 */
package obvetor.ejbtools.EntityBeanWizard;

import obvetor.ejbtools.Message;
import obvetor.ejbtools.QuitDialog;
import obvetor.ejbtools.blizzard.AboutDialog;
import obvetor.utils.Images;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

public class TableFrame extends java.awt.Frame
{
    /**
     * Frame that Previous shows again.
     */
    Frame prevFrame;
    /**
     * Saved by setDataSource so next_ActionPerformed can open its own connection; a null or empty
     * username selects the no-argument getConnection.
     */
    DataSource ds;
    String username, pwd;

    /**
     * Number of valid entries in columns, set from the result set's column count on Next; before
     * that it is 0, so getPrimaryKeyCount returns 0 without touching the null array.
     */
    public int  nColumns = 0;
    public TableColumn[] columns;
    /**
     * Final page, linked after the last column page on Next.
     */
    public Finishup finishup = new Finishup( this );
    public Generator generator = new Generator( this );

    public TableFrame( Frame prevFrame )
    {
        this.prevFrame = prevFrame;

        //{{INIT_CONTROLS
        setLayout(null);
        setBackground(java.awt.Color.lightGray);
        // Sizes and bounds here are in content coordinates; addNotify later widens the frame and
        // shifts every component by the window insets.
        setSize(384,250);
        setVisible(false);
        prev.setLabel("<< Previous");
        add(prev);
        prev.setBounds(96,204,82,24);
        next.setLabel("Next >>");
        add(next);
        next.setBounds(204,204,82,24);
        label1.setText("Select Table");
        add(label1);
        label1.setBounds(36,24,84,24);
        add(table);
        table.setBounds(156,24,192,25);
        label2.setText("If table name does not appear in list, enter it below.");
        add(label2);
        label2.setBounds(36,72,336,36);
        add(tableText);
        tableText.setBounds(84,132,220,24);
        //}}

        //{{INIT_MENUS
        setTitle("Entity Bean Table Selection");
        menu1.setLabel("File");
        menu1.add(exitMenuItem);
        exitMenuItem.setLabel("Exit");
        mainMenuBar.add(menu1);
        menu3.setLabel("Help");
        menu3.add(aboutMenuItem);
        aboutMenuItem.setLabel("About...");
        mainMenuBar.add(menu3);
        setMenuBar(mainMenuBar);
        //}}

        //{{REGISTER_LISTENERS
        addWindowListener( new WinAdapter( this ) );
		//}}

        EvtListener actListener = new EvtListener();
        // One listener serves both buttons and both menu items and dispatches by event source.
        next.addActionListener(actListener);
        prev.addActionListener(actListener);
        exitMenuItem.addActionListener(actListener);
        aboutMenuItem.addActionListener(actListener);
        
        Images.setFrameIconImage( this );
    }

    public TableFrame( Frame parent, String title )
    {
        this( parent );
        setTitle( title );
    }
    
    // get number of primary key columns
    public int getPrimaryKeyCount()
    {
        int count = 0;
        
        for( int i = 0; i < nColumns; i++ )
            if ( columns[ i ].isPrimaryKey() ) count++;
        return count;
    }

    // view data source. Populate "Table Name" field
    public boolean setDataSource( DataSource ds, String username, String pwd )
        throws SQLException
    {
        this.ds = ds;
        this.username = username;
        this.pwd = pwd;

        Connection conn = null;
        // An empty username is handled the same as null.
        if ( username != null && !username.equals( ""))
            conn = ds.getConnection( username, pwd );
        else            
            conn = ds.getConnection();

        // assemble list of table names
        DatabaseMetaData meta = conn.getMetaData();
        ResultSet rs;

        try {
            // If listing tables fails, the connection is closed and true returned with the list
            // left as it was, since the name can still be typed.
            rs = meta.getTables( null, null, null, null );
        }
        catch( Exception e )
        {
            conn.close();
            return true;        // we can still manually say table name
        }

        // Clears earlier entries so calling again does not duplicate names.
        table.removeAll();
        
        while ( rs.next() )
        {
            String tab;
            
            try {
                // In the JDBC getTables result, column 3 is the table name and column 4 the table
                // type.
                tab = rs.getString( 3 );  // table name
            }
            catch( Exception e )
            {
                continue;
            }
            
            if ( tab == null || tab.equals("") ) continue;

            try
            {
                String text = rs.getString( 4 );
                if ( text != null )
                {
                    text = text.toLowerCase();
                    // Case-insensitive substring test: "SYSTEM TABLE" lowercases to a string
                    // containing "sys" and is skipped, "VIEW" is skipped, and "TABLE" is kept; a
                    // null or unreadable type keeps the row.
                    if ( text.indexOf( "sys" ) != -1 ) continue;  // system table
                    if ( text.indexOf( "view" ) != -1 ) continue;   // a view
                }
            }
            catch( Exception e ){}

            table.addItem( tab );
        }

        rs.close();
        conn.close();
        // Returns true whenever no SQLException escapes.
        return true;
    }

    public void setVisible(boolean b)
    {
        // Every time the frame is shown it is moved to screen position 50,50.
        if(b)
            setLocation(50, 50);

        super.setVisible(b);
    }

    public void addNotify()
    {
        // Record the size of the window prior to calling parents addNotify.
        Dimension d = getSize();

        super.addNotify();

        // The flag stops a second addNotify from shifting components again.
        if (fComponentsAdjusted)
            return;

        // Adjust components according to the insets
        Insets ins = getInsets();
        // Example: with insets left 4, top 23, right 4, bottom 4, the frame becomes 392 by 277 and
        // the Previous button moves from 96,204 to 100,227.
        setSize(ins.left + ins.right + d.width, ins.top + ins.bottom + d.height);
        Component components[] = getComponents();
        for (int i = 0; i < components.length; i++)
        {
            Point p = components[i].getLocation();
            p.translate(ins.left, ins.top);
            components[i].setLocation(p);
        }
        fComponentsAdjusted = true;
    }

    // Used for addNotify check.
    boolean fComponentsAdjusted = false;

    //{{DECLARE_CONTROLS
    Button prev = new Button();
    Button next = new Button();
    Label label1 = new Label();
    Choice table = new Choice();
    Label label2 = new Label();
    TextField tableText = new TextField();
    //}}

    //{{DECLARE_MENUS
    MenuBar mainMenuBar = new MenuBar();
    Menu menu1 = new Menu();
    MenuItem exitMenuItem = new MenuItem();
    Menu menu3 = new Menu();
    MenuItem aboutMenuItem = new MenuItem();
    //}}


    static class WinAdapter extends java.awt.event.WindowAdapter
    {
        private final TableFrame tableFrame;

        WinAdapter( TableFrame adaptee )
        {
            tableFrame = adaptee;
        }

        public void windowClosing( java.awt.event.WindowEvent event )
        {
            // Only closing events from this frame reach the handler.
            if( event.getSource() == tableFrame )
                tableFrame.TableFrame_WindowClosing( event );
        }

        public void windowClosed( java.awt.event.WindowEvent event )
        {
            if( event.getSource() == tableFrame )
            {}
        }
    }

    void TableFrame_WindowClosing( WindowEvent event )
    {
        TableFrame_WindowClosing_Interaction1( event );
    }

    class EvtListener implements ActionListener
    {
        public void actionPerformed( ActionEvent event )
        {

            Object source = event.getSource();

            if (source == next )
                next_ActionPerformed( event );
            else if (source == prev )
                prev_ActionPerformed( event );
            else if (source == exitMenuItem )
                exitMenuItem_ActionPerformed( event );
            else if (source == aboutMenuItem )
                aboutMenuItem_ActionPerformed( event );

        }
    }

    void next_ActionPerformed(ActionEvent event)
    {
        // The text field takes precedence, so with "orders" typed, the list selection is ignored.
        String tab = tableText.getText();
        if ( tab == null || tab.equals( "" ) )
            tab = table.getSelectedItem();
        if ( tab == null || tab.equals( "" ) )
        {
            Message msg = new Message( this, "No table name", 
                                            "Please enter a table name" );
            msg.setVisible(true);
            return;
        }
            
        Connection conn = null;
        try{
        // get connection
        if ( username != null && !username.equals( ""))
            conn = ds.getConnection( username, pwd );
        else            
            conn = ds.getConnection();
        
        Statement stmt = conn.createStatement();

        ResultSet rs;

        try
        {
            // Only metadata is read from this result; no rows are fetched. On failure the
            // statement and connection are closed and the driver's message is shown, leaving this
            // frame open.
            rs = stmt.executeQuery( "SELECT * FROM " + tab );
        }
        catch( SQLException se )
        {
            try {
                stmt.close();
                conn.close();
            }
            catch( Throwable t ) {}
            Message msg = new Message( this, "Table access error", 
                                            "Could not access table " + tab + ": " + se.toString() );
            msg.setVisible(true);
            return;
        }

        ResultSetMetaData rsmd = rs.getMetaData();
  
        // A new columns array replaces any from an earlier Next.
        nColumns = rsmd.getColumnCount(); 
        columns = new TableColumn[ nColumns ];

        String colName;

        for( int i = 1; i <= nColumns; i++ )
        {
            // JDBC columns are numbered from 1, hence columns[i - 1].
            colName = rsmd.getColumnName( i );
                
            // all-uppercase column names are converted to lowercase
            boolean uppercase = true;

            // A name counts as uppercase when it has no lowercase letter: "ORDER_ID" becomes
            // "order_id", while "OrderId" is kept as it is.
            for( int j = 0; j < colName.length(); j++ )
            {
                if ( Character.isLowerCase( colName.charAt( j ) ) )
                {
                    uppercase = false;
                    break;
                }
            }
            if ( uppercase ) colName = colName.toLowerCase();


            int type = rsmd.getColumnType( i );
            // Only columnNullable counts; columnNullableUnknown is treated as not nullable.
            boolean nullable = rsmd.isNullable( i ) == ResultSetMetaData.columnNullable;
            columns[ i - 1 ] = new TableColumn( colName, type, nullable );
        }
   
        // add column prev / next 
        for (int i = 0; i < nColumns; i++)
        {
            // The first page goes back to this frame and the last goes forward to finishup; for a
            // one-column table both links are set on the same page.
            if( i == 0 ) columns[ i ].setPrev( this );
            else columns[ i ].setPrev( columns[ i - 1 ] );            
            if( i == nColumns - 1 ) columns[ i ].setNext( finishup ); 
            else columns[ i ].setNext( columns[ i + 1 ] ); 
        }

        // close resultset/connection
        rs.close();
        conn.close();
        
        // set up primary key
        finishup.setPrev( columns[ nColumns - 1 ] );
        // finishup's back link goes to the last column page, and it also receives the table name
        // that was queried.
        finishup.setTableName( tab );

		// go to first column
		columns[ 0 ].setVisible(true);
        // This frame is hidden only after the first column page has been shown.
        setVisible( false );
        
        }
        catch( SQLException se )
        {
          try {
                // conn is still null if getConnection itself failed.
                if ( conn != null ) conn.close();
            }
            catch( Throwable t ) {}
      
            Message msg = new Message( this, "Error Retrieving Columns", 
                                            "SQL Error: " + se.toString() );
            msg.setVisible(true);
        }
    }

    void prev_ActionPerformed( ActionEvent event )
    {
        // Shows the earlier frame before hiding this one.
        prevFrame.setVisible(true);
        setVisible( false );
    }

    void exitMenuItem_ActionPerformed(ActionEvent event)
    {
        // The Exit menu item and the window close action open the same QuitDialog.
        QuitDialog dlg = new QuitDialog( this, true );
        dlg.setVisible(true);
    }

    void TableFrame_WindowClosing_Interaction1( WindowEvent event )
    {
        QuitDialog dlg = new QuitDialog( this, true );
        dlg.setVisible( true );
    }

    void aboutMenuItem_ActionPerformed(ActionEvent event)
    {
        AboutDialog b = new AboutDialog(this, true);
        // Opened with this frame as its parent.
        b.setVisible(true);
    }

}
