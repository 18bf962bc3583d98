package cl.solnoria.core.util;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSourceFactory;

/**
 * Entrega fuentes de datos JDBC por nombre.
 */
public class JDBCUtils {

    /**
     * Keyed by the full name, '@' included; only read and written inside the synchronized
     * getDataSource.
     */
    private static Map dataSources = new HashMap();

    /**
     * A name that starts with '@' is the path of a properties file with the
     * connection settings (driverClassName, url, username, password). The
     * data source of a name is created once and then handed out again.
     */
    public static synchronized DataSource getDataSource(String name)
        throws SQLException {
        DataSource dataSource = (DataSource) dataSources.get(name);
        if(dataSource != null) {
            return dataSource;
        }
        // A name that is neither cached nor starts with '@' can never be created here.
        if(!name.startsWith("@")) {
            throw new SQLException(
                new StringBuffer()
                .append("Unknown data source '")
                .append(name)
                .append("'")
                .toString()
            );
        }
        try {
            // The '@' is stripped, so "@/pdn/db.properties" reads "/pdn/db.properties".
            Properties properties = new PropertiesLoader().load(name.substring(1));
            dataSource = BasicDataSourceFactory.createDataSource(properties);
        } catch(Exception e) {
            throw new SQLException(
                new StringBuffer()
                .append("Cannot create data source '")
                .append(name)
                .append("'")
                .toString(),
                e
            );
        }
        // Stored only after creation succeeded, so a failed name is tried again on the next call.
        dataSources.put(name, dataSource);
        return dataSource;
    }
}
