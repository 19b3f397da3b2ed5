package obvetor.ejbtools.EntityBeanWizard;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.JDBCType;
import java.sql.Types;

import javax.lang.model.SourceVersion;

/**
 * Wizard step for one column of the table: shows the column, the public field of the bean that
 * it maps to and that field's type, and lets the user mark it as part of the primary key.
 */
public class TableColumn extends WizardStep
{
    /**
     * SQL type, Java type of a column that cannot be null, Java type of a nullable one. Other SQL
     * types map to String.
     */
    static final Object[][] javaTypes = {
        { Types.BIT, "boolean", "Boolean" },
        { Types.BOOLEAN, "boolean", "Boolean" },
        { Types.TINYINT, "byte", "Byte" },
        { Types.SMALLINT, "short", "Short" },
        { Types.INTEGER, "int", "Integer" },
        { Types.BIGINT, "long", "Long" },
        { Types.REAL, "float", "Float" },
        { Types.FLOAT, "double", "Double" },
        { Types.DOUBLE, "double", "Double" },
        { Types.NUMERIC, "java.math.BigDecimal", "java.math.BigDecimal" },
        { Types.DECIMAL, "java.math.BigDecimal", "java.math.BigDecimal" },
        { Types.DATE, "java.sql.Date", "java.sql.Date" },
        { Types.TIME, "java.sql.Time", "java.sql.Time" },
        { Types.TIMESTAMP, "java.sql.Timestamp", "java.sql.Timestamp" },
    };

    String columnName;
    String fieldName;
    /** The field's type, and the class that holds it as an object (the wrapper of a primitive) */
    String javaType = "String", objectType = "String";
    Frame prev, next;
    Checkbox primaryKey = new Checkbox( "Primary key" );

    public TableColumn( String name, int sqlType, boolean nullable )
    {
        super( "Entity Bean Column " + name );
        columnName = name;
        fieldName = toFieldName( name );
        for ( int i = 0; i < javaTypes.length; i++ )
        {
            if ( ((Integer)javaTypes[ i ][ 0 ]).intValue() == sqlType )
            {
                javaType = (String)javaTypes[ i ][ nullable ? 2 : 1 ];
                objectType = (String)javaTypes[ i ][ 2 ];
            }
        }
        String typeName;
        try {
            typeName = JDBCType.valueOf( sqlType ).getName();
        }
        catch( IllegalArgumentException e )
        {
            typeName = String.valueOf( sqlType );
        }

        addRow( "Column", new Label( name ) );
        addRow( "SQL type", new Label( typeName + (nullable ? ", nullable" : "") ) );
        addRow( "Bean field", new Label( fieldName ) );
        addRow( "Field type", new Label( javaType ) );
        addRow( "", primaryKey );
        Button prevButton = addButton( "<< Previous" );
        Button nextButton = addButton( "Next >>" );
        prevButton.addActionListener( new Mover( true ) );
        nextButton.addActionListener( new Mover( false ) );
    }

    /**
     * The column name where it is a Java identifier, else with each character that may not stand
     * in one replaced by '_', a leading '_' before a digit and a trailing one after a keyword.
     */
    static String toFieldName( String name )
    {
        if ( SourceVersion.isIdentifier( name ) && !SourceVersion.isKeyword( name ) )
            return name;
        StringBuffer sb = new StringBuffer();
        for ( int i = 0; i < name.length(); i++ )
        {
            char ch = name.charAt( i );
            sb.append( Character.isJavaIdentifierPart( ch ) ? ch : '_' );
        }
        if ( sb.length() == 0 || !Character.isJavaIdentifierStart( sb.charAt( 0 ) ) )
            sb.insert( 0, '_' );
        if ( SourceVersion.isKeyword( sb ) )
            sb.append( '_' );
        return sb.toString();
    }

    public boolean isPrimaryKey()
    {
        return primaryKey.getState();
    }

    public void setPrev( Frame prev )
    {
        this.prev = prev;
    }

    public void setNext( Frame next )
    {
        this.next = next;
    }

    class Mover implements ActionListener
    {
        boolean back;

        Mover( boolean back )
        {
            this.back = back;
        }

        public void actionPerformed( ActionEvent event )
        {
            (back ? prev : next).setVisible( true );
            setVisible( false );
        }
    }
}
