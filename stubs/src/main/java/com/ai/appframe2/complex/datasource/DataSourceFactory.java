// Stand-in for the data source factory of AppFrame, the maker's framework: see the class comment and the README.
package com.ai.appframe2.complex.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Stand-in for the data source factory of AppFrame, the maker's application framework, which is not to be had here.
 * It builds a commons-dbcp {@link BasicDataSource} for each data source that the class-path resource
 * {@code datasource.properties} names:
 * <pre>
 * datasource.names=base,crm
 * datasource.base.driverClassName=org.h2.Driver
 * datasource.base.url=jdbc:h2:mem:base
 * datasource.base.username=sa
 * datasource.base.password=
 * </pre>
 */
public class DataSourceFactory {

    public static final String CONFIG_RESOURCE = "datasource.properties";

    private static DataSourceFactory instance;

    private final Map<String, String> urlMap = new LinkedHashMap<String, String>();

    private final Map<String, BasicDataSource> dataSources = new LinkedHashMap<String, BasicDataSource>();

    private DataSourceFactory(Properties props) {
        for (String name : props.getProperty("datasource.names", "").split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            String prefix = "datasource." + name + ".";
            BasicDataSource dataSource = new BasicDataSource();
            dataSource.setDriverClassName(props.getProperty(prefix + "driverClassName"));
            dataSource.setUrl(props.getProperty(prefix + "url"));
            dataSource.setUsername(props.getProperty(prefix + "username"));
            dataSource.setPassword(props.getProperty(prefix + "password"));
            urlMap.put(name, dataSource.getUrl());
            dataSources.put(name, dataSource);
        }
    }

    /**
     * @return the factory of the data sources that datasource.properties names.
     */
    public static synchronized DataSourceFactory getDataSource() throws IOException {
        if (instance == null) {
            Properties props = new Properties();
            InputStream in = DataSourceFactory.class.getClassLoader().getResourceAsStream(CONFIG_RESOURCE);
            if (in != null) {
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
            }
            instance = new DataSourceFactory(props);
        }
        return instance;
    }

    /**
     * @return each data source's name and its JDBC URL.
     */
    public Map getURLMap() {
        return urlMap;
    }

    public DataSource getDataSource(String name) {
        return dataSources.get(name);
    }
}
